/*
 * Starts with the tasting id in an intent extra and hosts the share fragment in one container.
 * showLogoutFragment swaps in the SDK's login and settings screen. That swap is put on the back
 * stack, so back returns to the share screen.
 */
package com.elvifen.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvifen.BaseActivity;
import com.elvifen.R;
import com.facebook.widget.UserSettingsFragment;

/**
 * Hosts the share screen of one tasting and, on request, the login screen in its place.
 */
public class FbShareActivity extends BaseActivity {

    /**
     * Extra key written by start and read by getTastingId; both must use this constant.
     */
    private static final String TASTING_ID = "tastingId";

    /**
     * Called with a non-activity context, the platform requires FLAG_ACTIVITY_NEW_TASK, which this
     * intent does not set.
     */
    public static void start(Context ctxt, String tastingId) {
        Intent intent = new Intent(ctxt, FbShareActivity.class);
        intent.putExtra(TASTING_ID, tastingId);
        ctxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_share_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fb_share_container, new FbSelectionFragment())
                    .commit();
        }
    }

    public String getTastingId() {
        // Null when the activity was started without the extra.
        return getIntent().getStringExtra(TASTING_ID);
    }

    /**
     * Shows the login and logout screen; back returns to the share screen.
     */
    public void showLogoutFragment() {
        // replace removes the share fragment from view, and addToBackStack lets back bring it
        // back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fb_share_container, new UserSettingsFragment())
                .addToBackStack(null)
                .commit();
    }
}
