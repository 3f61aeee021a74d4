/*
 * Serves as a base for preference-screen activities and gives them the same behaviour as the app's
 * other activities. It forwards lifecycle events, menu setup, menu selection, activity results and
 * dialog creation to a shared Common helper. Each lifecycle override calls the superclass first
 * and then the helper.
 */
package com.elvifen;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velrevel.utils.android.LogUtils;

public class BasePreferenceActivity extends SherlockPreferenceActivity {

    private static final String LOG_TAG = LogUtils.getLogTag(BasePreferenceActivity.class);

    Common mCommon = new Common(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the action bar's up affordance before the shared helper's own onCreate runs.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        mCommon.onCreate(this, savedInstanceState);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return Common.configureMenu(this, getSupportMenuInflater(), menu);
    }

    /**
     * Override this method in subclass to implement specific menu selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Common gets the first chance at the item; only when it returns false does the superclass
        // handle it, so overriding subclasses should call super to keep the shared items working.
        return Common.onGeneralOptionItemSelected(this, item) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCommon.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Common returns null for ids it does not build, and those fall through to the superclass.
        Dialog dialog = Common.onCreateDialog(this, id);
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
}
