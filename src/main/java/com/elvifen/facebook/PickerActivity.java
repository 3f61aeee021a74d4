/*
 * Shows the SDK friend picker when the intent data is the friend picker URI. It adds a new
 * fragment on first creation and looks up the restored one after recreation, then attaches error
 * and Done listeners. Done stores the selection on the application object for the caller to read
 * and finishes with RESULT_OK. Back finishes with the default RESULT_CANCELED. Each start reloads
 * the picker's data.
 */
package com.elvifen.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.elvifen.ElvifenApplication;
import com.elvifen.R;
import com.facebook.FacebookException;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.velrevel.utils.android.LogUtils;

/**
 * Lets the user pick friends. Done stores them in the application and returns RESULT_OK; back
 * returns RESULT_CANCELED.
 */
public class PickerActivity extends SherlockFragmentActivity {

    private static final String LOG_TAG = LogUtils.getLogTag(PickerActivity.class);

    /**
     * Callers put this URI in the intent data; any other data leaves the screen empty.
     */
    static final Uri FRIEND_PICKER = Uri.parse("picker://friend");

    private FriendPickerFragment mFriendPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_activity);

        // With other data mFriendPicker stays null, and onStart skips loading.
        if (FRIEND_PICKER.equals(getIntent().getData())) {
            FragmentManager manager = getSupportFragmentManager();
            if (savedInstanceState == null) {
                mFriendPicker = new FriendPickerFragment();
                manager.beginTransaction().add(R.id.picker_container, mFriendPicker).commit();
            } else {
                // After recreation the fragment manager has re-added the fragment, so it is looked
                // up rather than added again.
                mFriendPicker = (FriendPickerFragment) manager.findFragmentById(R.id.picker_container);
            }

            // Set in both branches, so the restored fragment also reports errors and Done.
            mFriendPicker.setOnErrorListener(new PickerFragment.OnErrorListener() {
                @Override
                public void onError(PickerFragment<?> fragment, FacebookException error) {
                    Log.e(LOG_TAG, "Friend picker error", error);
                    // Errors only show a toast; the screen stays open.
                    Toast.makeText(PickerActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            });
            mFriendPicker.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
                @Override
                public void onDoneButtonClicked(PickerFragment<?> fragment) {
                    ((ElvifenApplication) getApplication()).setSelectedUsers(mFriendPicker.getSelection());
                    // The selection travels through the application object, not the result intent.
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mFriendPicker != null) {
            // Runs on every start, including return from another screen.
            mFriendPicker.loadData(false);
        }
    }
}
