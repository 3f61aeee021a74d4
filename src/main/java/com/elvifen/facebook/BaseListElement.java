/*
 * Base for one share list row: icon, two text lines and the request code of the screen it opens.
 * The adapter is attached after construction, and any change to the second line refreshes the list
 * through it. Subclasses supply the click handler and write their choice into the action. They can
 * also take activity results and save or restore state through the no-op hooks.
 */
package com.elvifen.facebook;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import com.facebook.model.OpenGraphAction;

/**
 * One row of the share list: an icon, two lines of text and the request code of the screen it
 * starts. Subclasses add their selection to the posted action.
 */
public abstract class BaseListElement {

    private Drawable mIcon;
    private String mText1;
    private String mText2;
    private int mRequestCode;
    /**
     * Null until setAdapter is called; notifyDataChanged checks for this.
     */
    private BaseAdapter mAdapter;

    public BaseListElement(Drawable icon, String text1, String text2, int requestCode) {
        mIcon = icon;
        mText1 = text1;
        mText2 = text2;
        mRequestCode = requestCode;
    }

    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getText1() {
        return mText1;
    }

    public String getText2() {
        return mText2;
    }

    /**
     * Every change to the second line refreshes the list when an adapter is attached.
     */
    public void setText2(String text2) {
        mText2 = text2;
        notifyDataChanged();
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    /**
     * Refreshes the list. State restored before the adapter exists has nothing to refresh yet.
     */
    public void notifyDataChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Subclasses return the handler run when their row is clicked.
     */
    protected abstract View.OnClickListener getOnClickListener();

    /**
     * Subclasses add their selection to the action before it is posted.
     */
    protected abstract void populateOGAction(OpenGraphAction action);

    /**
     * Called with the result of the screen started under this row's request code; empty by
     * default.
     */
    protected void onActivityResult(Intent data) {
    }

    /**
     * Default saves nothing, so rows without state need no override.
     */
    protected void onSaveInstanceState(Bundle bundle) {
    }

    /**
     * Returns true when the bundle held this element's state.
     */
    protected boolean restoreState(Bundle savedState) {
        // Default reports nothing restored.
        return false;
    }
}
