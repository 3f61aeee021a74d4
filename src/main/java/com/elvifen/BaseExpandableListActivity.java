package com.elvifen;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velrevel.utils.android.LogUtils;

/**
 * Use this instead of SherlockExpandableListActivity so that there is 
 * consistent implementation of the actionbar menu throughout the application
 */
public class BaseExpandableListActivity extends SherlockExpandableListActivity {

	private static final String LOG_TAG = LogUtils.getLogTag(BaseExpandableListActivity.class);

    /**
     * Same delegation to Common as BaseActivity, applied to an expandable list activity.
     */
    Common mCommon = new Common(BaseExpandableListActivity.this);

	protected BaseExpandableListActivity() {}

	/**
	 * requestedClients is ignored; this behaves exactly like the no-argument constructor.
	 */
	protected BaseExpandableListActivity(int requestedClients) {
		this();
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Framework handling runs first, then Common, in every lifecycle hook below.
		super.onCreate(savedInstanceState);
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
	
	 /**
     * Common method called when the options menu is initialized. Subclasses may override this
     * method, call super.onCreateOptionsMenu(), and then customize the menu by adding and/or
     * removing items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass result is discarded; Common.configureMenu alone decides the return value.
        super.onCreateOptionsMenu(menu);
        Log.d(LOG_TAG, "onCreateOptionsMenu()");
        return Common.configureMenu(this, getSupportMenuInflater(), menu);
    }

    /**
     * Override this method in subclass to implement specific menu selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        Log.d(LOG_TAG, "onOptionsItemSelected() item" + item);
        // Items Common handles never reach the superclass.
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
		// Null means the id is not a shared dialog.
		Dialog dialog = Common.onCreateDialog(this, id);
		if (dialog == null) {
			dialog =  super.onCreateDialog(id);
		}
		return dialog;
	}
}
