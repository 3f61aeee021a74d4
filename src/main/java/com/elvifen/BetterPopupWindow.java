/*
 * Wraps a PopupWindow that sizes itself to its content and drops down under the view it was built
 * with. The constructor sets size, background, outside touch and focus once. Callers then set the
 * content and show it, and dismiss it from code or let an outside touch close it. Content must be
 * set before showLikePopDownMenu, since the window itself holds no view.
 */
package com.elvifen;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow shown just below its anchor view. A touch outside it dismisses it.
 */
public class BetterPopupWindow {

    /**
     * The anchor decides both the window's context and where it appears.
     */
    private final View mAnchor;
    private final PopupWindow mWindow;

    public BetterPopupWindow(View anchor) {
        mAnchor = anchor;
        mWindow = new PopupWindow(anchor.getContext());
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touches only reach the window when it has a background.
        mWindow.setBackgroundDrawable(new ColorDrawable());
        // Together with the background set just above, this lets a touch outside the window close
        // it.
        mWindow.setOutsideTouchable(true);
        // Focus lets the window take key events, so back closes it before the activity sees the
        // key.
        mWindow.setFocusable(true);
    }

    public void setContentView(View content) {
        mWindow.setContentView(content);
    }

    public void showLikePopDownMenu() {
        // Places the window's top left corner at the anchor's bottom left corner.
        mWindow.showAsDropDown(mAnchor);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
