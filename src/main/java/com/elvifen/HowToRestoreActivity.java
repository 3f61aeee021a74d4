/*
 * Explains how to restore a backup, with up navigation and an OK button that closes the screen.
 */
package com.elvifen;

import android.app.Dialog;

import com.actionbarsherlock.app.ActionBar;
import com.velrevel.utils.android.DialogUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.how_to_restore_activity)
public class HowToRestoreActivity extends BaseActivity {

	@AfterViews
	void afterViews() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Managed dialog keyed by a resource id; only the unwritable-storage case is built here, and
	 * other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case R.id.dialog_backup_impossible_cant_write_sdcard:
			return DialogUtils.createOkDialog(this, R.string.backup_error, R.string.sd_card_not_available);
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Click(R.id.mOkButton)
	public void onOkClick() {
		finish();
	}	
}
