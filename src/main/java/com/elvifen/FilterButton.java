/*
 * Button that adds a custom drawable state, state_filter_active, so state-list drawables can style
 * active filters.
 */
package com.elvifen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FilterButton extends Button {
    // Custom state - is this filter active?
    private static final int[] STATE_FILTER_ACTIVE = { R.attr.state_filter_active };

    private boolean mIsActive = false;

    public FilterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the flag; the drawable changes when the drawable state is next rebuilt through
     * onCreateDrawableState.
     */
    public void setFilterActive(boolean isActive) {
        mIsActive = isActive;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Append our custom state if required
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mIsActive) {
            mergeDrawableStates(drawableState, STATE_FILTER_ACTIVE);
        }
        return drawableState;
    }
}
