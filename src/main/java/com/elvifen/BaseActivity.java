package com.elvifen;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velrevel.utils.android.LogUtils;

/**
 * A base class that implements menu options available throughout the application
 */
public class BaseActivity extends SherlockFragmentActivity {

    private static final String LOG_TAG = LogUtils.getLogTag(BaseActivity.class);
    Common mCommon = new Common(BaseActivity.this);

    protected BaseActivity() {}

    /**
     * Each lifecycle hook runs the framework's own handling first and then forwards to mCommon.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        mCommon.onCreate(this, b);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCommon.onDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mCommon.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCommon.onStop(this);
    }

    /**
     * Common method called when the options menu is initialized. Subclasses may override this
     * method, call super.onCreateOptionsMenu(), and then customize the menu by adding and/or
     * removing items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass result is discarded. Whether the menu is shown depends only on
        // Common.configureMenu.
        super.onCreateOptionsMenu(menu);
        Log.d(LOG_TAG, "onCreateOptionsMenu()");
        return Common.configureMenu(this, getSupportMenuInflater(), menu);
    }

    /**
     * Override this method in subclass to implement specific menu selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(LOG_TAG, "onOptionsItemSelected() item" + item);
        // Common gets the item first; only items it reports as unhandled reach the superclass.
        return Common.onGeneralOptionItemSelected(this, item) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCommon.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialogs shared by all activities are created by Common.onCreateDialog(); any other id is
     * passed on to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // A null result means id is not one of the shared dialogs.
        Dialog dialog = Common.onCreateDialog(this, id);
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
}
