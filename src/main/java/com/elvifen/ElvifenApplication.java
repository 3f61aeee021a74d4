/*
 * Sets up process-wide services when the application process starts. A billing helper, a user
 * whose inventory is refreshed through that helper, and a currency helper are bundled into a
 * production factory, which is installed as the global factory. The database manager singleton is
 * then initialized from the shared database helper. The class also empties the bitmap cache when
 * the system reports low memory, and holds a list of selected users that callers set and read.
 */
package com.elvifen;

import android.app.Application;
import android.util.Log;

import com.androidquery.callback.BitmapAjaxCallback;
import com.facebook.model.GraphUser;
import com.velrevel.utils.android.CurrencyHelper;
import com.velrevel.utils.android.LogUtils;

import java.util.List;

public class ElvifenApplication extends Application {

    private static final String LOG_TAG = LogUtils.getLogTag(ElvifenApplication.class);

    private List<GraphUser> mSelectedUsers;

    @Override
	public void onCreate() {
        Log.d(LOG_TAG, "onCreate() starting");
		super.onCreate();
        // The billing helper's key is built by joining a literal prefix to a string resource.
        final IabHelper iabHelper = new IabHelper(this, "YOUR_BILLING_PUBLIC_KEY_FIRST_PART" + getString(R.string.key_second_part));
        iabHelper.enableDebugLogging(false);
        final User user = new User(this);
        user.updateInventory(iabHelper);
        final CurrencyHelper currencyHelper = new CurrencyHelper(this, getString(R.string.PREF_CURRENCY_LOCALE));
        final IFactory factory = new ProductionFactory(user, iabHelper, currencyHelper);
        Factory.setFactory(factory);

        DatabaseManager.initializeInstance(DbHelper.getDbHelper(this));

        Log.d(LOG_TAG, "onCreate() finished");
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops cached bitmaps so that their memory can be reclaimed.
        BitmapAjaxCallback.clearCache();
    }

    public List<GraphUser> getSelectedUsers() {
        return mSelectedUsers;
    }

    public void setSelectedUsers(List<GraphUser> users) {
        mSelectedUsers = users;
    }
}
