/*
 * Decides which paid features the user owns by checking a locally cached billing inventory, and
 * drives In-App Billing setup, inventory refresh, purchase, consumption and expiry through the
 * IabHelper in mIabHelper. Every billing operation goes through startIab, which runs setup and
 * hands over to a follow-up listener only on success. The helper is disposed after each operation,
 * and updateInventory must supply a helper before any other billing call. A purchase counts as
 * owned only in state 0 with a developer payload that decodes to an expiration date. Shared
 * preferences also hold the free-trial start, the ad-supported flag and the launch-day counters
 * for engagement.
 */
package com.elvifen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.velrevel.utils.android.ErrorReport;
import com.velrevel.utils.android.LogUtils;
import com.velrevel.utils.android.SharedPrefUtils;
import com.elvifen.IabHelper.OnConsumeMultiFinishedListener;
import com.elvifen.IabHelper.OnIabPurchaseFinishedListener;
import com.elvifen.IabHelper.OnIabSetupFinishedListener;
import com.elvifen.IabHelper.QueryInventoryFinishedListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class User {
    private static final String LOG_TAG = LogUtils.getLogTag(User.class);

    public static final String SKU_TEST_PURCHASED = "android.test.purchased";
    public static final String SKU_TEST_CANCELED = "android.test.canceled";
    public static final String SKU_TEST_REFUNDED = "android.test.refunded";

    public static final String SKU_SILVER_ONE_TIME = "pro_non_expiring_level_2";
    public static final String SKU_GOLD_ONE_TIME = "pro_non_expiring_level_3";
    public static final String SKU_PLATINUM_ONE_TIME = "pro_non_expiring_level_4";

    public static final String SKU_BRONZE_ONE_TIME = "pro_non_expiring_level_1";

    public static final String SKU_BRONZE = "sponsorship_yearly_level_1";
    public static final String SKU_SILVER = "sponsorship_yearly_level_2";
    public static final String SKU_GOLD = "sponsorship_yearly_level_3";
    public static final String SKU_PLATINUM = "sponsorship_yearly_level_4";

    public static final String SKU_IMPORT_L1 = "import_level_1";
    public static final String SKU_IMPORT_L2 = "import_level_2";
    public static final String SKU_IMPORT_L3 = "import_level_3";
    public static final String SKU_IMPORT_L4 = "import_level_4";

    // The full-featured SKUs unlock both cellar and import ability
    private static final String[] GENEROUS_SKUS = {
            SKU_PLATINUM_ONE_TIME,
            SKU_GOLD_ONE_TIME,
            SKU_SILVER_ONE_TIME,

            SKU_PLATINUM,
            SKU_GOLD,
            SKU_SILVER,

            SKU_IMPORT_L2,
            SKU_IMPORT_L3,
            SKU_IMPORT_L4,
    };

    /**
     * Bronze SKUs, one-time and yearly, unlock the cellar only.
     */
    private static final String[] CELLAR_ONLY_SKUS = {
            SKU_BRONZE_ONE_TIME,
            SKU_BRONZE,
    };

    /**
     * Import level 1 unlocks import only.
     */
    private static final String[] IMPORT_ONLY_SKUS = {
            SKU_IMPORT_L1,
    };

    private static final String[] LIMITED_SKUS = JavaUtilities.concat(CELLAR_ONLY_SKUS, IMPORT_ONLY_SKUS);

    /**
     * Generous SKUs come first in each derived array, so ownsFeature reports a full-featured SKU
     * ahead of a limited one when both are owned.
     */
    private static final String[] HAS_IMPORT_SKUS = JavaUtilities.concat(GENEROUS_SKUS, IMPORT_ONLY_SKUS);

    private static final String[] CELLAR_SKUS = JavaUtilities.concat(GENEROUS_SKUS, CELLAR_ONLY_SKUS);

    /**
     * The twelve sellable SKUs that updateInventory queries; the android.test SKUs are not part of
     * it.
     */
    private static final String[] ALL_SKUS = JavaUtilities.concat(GENEROUS_SKUS, LIMITED_SKUS);



    private static final String AD_SUPPORTED = "AD_SUPPORTED";
    private static final String FREE_TRIAL_START = "FREE_TRIAL_START";
    /**
     * Fifteen days is 15*24*60*60*1000 = 1,296,000,000 ms, which still fits in an int.
     */
    private static final int FREE_TRIAL_DAYS = 15;


    public static final String BASE64_ENCODED_PUBLIC_KEY_1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2/MpHt8VrYSZcIWgXMwu2iABfVRL/rcdLo5S+Lak1QVyMZ0v+Ut0E05wHqaJDVCiF9kXAhnZ/KMrTMKHbQZP385w9Novt9rzDdIhS+ydlQc3B7G2cPdfirDrU49";

    /**
     * Assigned by updateInventory and then used by startIab and every billing call.
     */
    protected IabHelper mIabHelper;
    /**
     * Starts from the copy saved in preferences, so ownership checks work before the billing
     * service answers; it is replaced on a successful query.
     */
    private Inventory mInventory;
    private Context mContext;

    public User(Context ctxt) {
        // Keeps the application context, so the object does not hold on to an Activity.
        this.mContext = ctxt.getApplicationContext();
        this.mInventory = Inventory.createFromPrefs(mContext);
        Log.d(LOG_TAG, "Locally cached inventory: " + this.mInventory.mPurchaseMap);
    }

    public void updateInventory(IabHelper helper) {
        mIabHelper = helper;
        List<String> skus = new ArrayList<String>();
        for (int i = 0; i < ALL_SKUS.length; i++) {
            skus.add(ALL_SKUS[i]);
        }
        queryInventory(skus, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // On failure the cached inventory stays in use, and both inventories are attached
                // to the silent report.
                if (result.isFailure()) {
                    ErrorReport errorReport = new ErrorReport();
                    errorReport.addData("result", result.toString());
                    errorReport.addData("mInventory", mInventory == null ? "null" : mInventory.toJson());
                    errorReport.addData("inventory", inventory == null ? "null" : inventory.toJson());
                    errorReport.sendSilent(LOG_TAG, "IAB_INVENTORY_QUERY", new RuntimeException());
                } else {
                    mInventory = inventory;
                    // Saved so that the next User construction starts from this result.
                    inventory.saveToPrefs(mContext);
                    Log.d(LOG_TAG, "Inventory from Google Play: " + mInventory.mPurchaseMap);
                }
                // Disposed on both paths, so each refresh is a separate setup, query and dispose
                // session.
                mIabHelper.dispose();
            }
        });
    }


    public void setAdSupported(boolean adSupported) {
        SharedPrefUtils.setBool(mContext, AD_SUPPORTED, adSupported);
    }

    public boolean isAdSupported() {
        return SharedPrefUtils.getBool(mContext, AD_SUPPORTED, false);
    }


    /**
     * Returns the given SKU when the cached inventory holds a purchase for it in state 0 with a
     * decodable payload, otherwise null.
     */
    private String ownsPurchase(String ownedSku) {
        Inventory inv = getInventory();
        Purchase p = inv.getPurchase(ownedSku);
        if (p != null && p.getPurchaseState() == 0 && hasValidPayload(p)) {
            Log.i(LOG_TAG, "User owns: " + ownedSku);
        } else {
            ownedSku = null;
        }
        return ownedSku;
    }


    /**
     * Runs setup through startIab before opening the purchase screen; the outcome comes back
     * through handleActivityResult.
     */
    public void launchPurchaseFlow(final Activity activity, final String sku, final int rcRequest, final OnIabPurchaseFinishedListener purchaseFinishedListener, final String payload) {
        startIab(new OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    mIabHelper.launchPurchaseFlow(activity, sku, rcRequest, purchaseFinishedListener, payload);
                }
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper is disposed right after forwarding, so this ends the purchase session and a
        // later billing call sets up again through startIab.
        boolean result = mIabHelper.handleActivityResult(requestCode, resultCode, data);
        mIabHelper.dispose();
        return result;
    }



    /**
     * Purchases carry a developer payload holding the expiration date of the purchase. The payload is
     * hex encoded, XOR obfuscated and followed by a checksum, so that tampering can be detected.
     *
     * @param p the purchase to check
     * @return true if the payload could be decoded into an expiration date
     */
    public boolean hasValidPayload(Purchase p) {
        Calendar c = getExpirationDate(p);
        return c != null;
    }

    /**
     * The payload is read as hex, two characters per byte: 12 bytes of user data (the version "01"
     * followed by a yyyy-MM-dd date), then a checksum.
     */
    private Calendar getExpirationDate(Purchase p) {
        String expire = null;
        String expirePattern = "yyyy-MM-dd";
        Calendar expiration;

        // UD represents user data: a two-character version prefix followed by the date
        int lengthUD = expirePattern.length() + 2;
        // At least one checksum byte follows the user data
        int lengthChecksum = 1;
        int charsPerByte = 2; // since we are printing HEX, two chars per byte.
        // (12 + 1) * 2 = 26 hex characters minimum: 24 for the user data and at least 2 for the
        // checksum.
        int expectedDataLength = (lengthUD + lengthChecksum) * charsPerByte;
        String data = p.getDeveloperPayload();
        if (data.length() < expectedDataLength) {
            reportError(p);
            expiration = null;
        } else {
            // The amount we step through the byte array
            int increment = 1;
            int key = 0xd;

            int checksum = 0;
            byte[] message = new byte[lengthUD];

            // Walks 12 byte positions; position i reads characters 2i and 2i+1, so i = 3 reads
            // characters 6 and 7.
            for (int i = 0; i < lengthUD; i += increment) {
                int index1 = i * charsPerByte;
                int index2 = index1 + charsPerByte; // upper end is not inclusive
                String hexValue = data.substring(index1, index2);
                byte b = Byte.parseByte(hexValue, 16);
                // The checksum adds up the bytes before the XOR with 0xd, so it is compared
                // against the encoded values, not the decoded text.
                checksum += b;
                b ^= key; // undo the XOR obfuscation

                message[i] = b;
            }

            expire = new String(message, 0, message.length);


            // Everything after the first 24 characters is taken as the checksum, so a longer
            // checksum is accepted as long as it parses as a hex int.
            String checksumHex = data.substring(lengthUD * charsPerByte);
            int expectedChecksum = Integer.parseInt(checksumHex, 16);

            if (checksum != expectedChecksum) {
                reportError(p);
                expiration = null;
            } else {

                // Only version "01" is accepted; any other prefix is reported and gives null.
                if (!expire.substring(0, 2).equals("01")) {
                    reportError(p);
                    expiration = null;
                } else {

                    // Drops the two-character prefix, leaving the 10 date characters.
                    expire = expire.substring(2, lengthUD);

                    expiration = Calendar.getInstance(Locale.US);
                    SimpleDateFormat format = new SimpleDateFormat(expirePattern, Locale.US);
                    try {
                        // SimpleDateFormat is lenient by default, so only text that does not fit
                        // the pattern reaches the catch.
                        expiration.setTime(format.parse(expire));
                    } catch (ParseException e) {
                        reportError(p);
                        expiration = null;
                    }
                }
            }
        }

        return expiration;
    }

    /**
     * Each rejection sends the whole purchase string in a silent report and then returns normally,
     * so the caller decides what null means.
     */
    private static void reportError(Purchase p) {
        ErrorReport errorReport = new ErrorReport();
        errorReport.addData("purchase", p.toString());
        errorReport.sendSilent(LOG_TAG, "reportError", new RuntimeException());
    }


    private void startIab(final OnIabSetupFinishedListener listener) {
        Log.w(LOG_TAG, "startIab");
        IabHelper.OnIabSetupFinishedListener setupListener = new OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.w(LOG_TAG, "onIabSetupFinished");

                // On failure the follow-up listener is never called, so callers only ever see
                // successful setups.
                if (result.isFailure()) {
                    ErrorReport errorReport = new ErrorReport();
                    errorReport.addData("result", result.toString());
                    errorReport.sendSilent(LOG_TAG, "IAB_SETUP_FAIL", new RuntimeException("Failed to set up In App Billing"));

                    // An IllegalArgumentException from dispose is swallowed, so a dispose failure
                    // here does not propagate out of the setup callback.
                    try {
                        mIabHelper.dispose();
                    } catch (IllegalArgumentException e) {
                        // Ignored
                    }

                } else {
                    listener.onIabSetupFinished(result);
                }
            }
        };
        mIabHelper.startSetup(setupListener);
    }

    private void queryInventory(final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        Log.w(LOG_TAG, "queryInventory");
        startIab(new OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.w(LOG_TAG, "onIabSetupFinished");


                if (result.isSuccess()) {

                    Log.w(LOG_TAG, "invoking queryInventoryAsync moreSkus: " + TextUtils.join(",", moreSkus));
                    // The true argument asks for SKU details for moreSkus as well; getSkuDetails
                    // later reads them from the cached inventory.
                    mIabHelper.queryInventoryAsync(true, moreSkus, listener);

                } else {
                    ErrorReport errorReport = new ErrorReport();
                    errorReport.addData("result", result.toString());
                    errorReport.addData("moreSkus", moreSkus.toString());
                    errorReport.sendSilent(LOG_TAG, "IAB_SETUP_FAIL", new RuntimeException());
                }
            }
        });
    }


    /* BEGIN CONSUMPTION METHODS */

    public void consume(final String sku) {
        // Throws IllegalArgumentException when the SKU is not in the cached inventory.
        final Purchase purchase = getInventory().getPurchase(sku);

        if (purchase == null) {
            throw new IllegalArgumentException("Can't consume sku that isn't in inventory: " + sku);
        }

        // The purchase is removed and saved locally before setup runs, so ownership checks stop
        // counting it at once, even if the later server-side consumption fails.
        getInventory().erasePurchase(sku);
        getInventory().saveToPrefs(mContext);

        startIab(new OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {

                if (result.isSuccess()) {

                    try {
                        mIabHelper.consume(purchase);
                        mIabHelper.dispose();
                    } catch (IabException e) {
                        ErrorReport errorReport = new ErrorReport();
                        errorReport.addData("sku", sku);
                        errorReport.sendSilent(LOG_TAG, "IAB_SETUP_FAIL", new RuntimeException());
                    }
                }
            }
        });
    }


    /**
     * Stores the purchase in the cached inventory and saves it, so ownership survives a restart
     * before the next refresh.
     */
    public void add(Purchase purchase) {

        Log.d(LOG_TAG, "Adding purchase:" + purchase);
        getInventory().addPurchase(purchase);
        getInventory().saveToPrefs(mContext);
    }



    /* Getters */


    public int getResponseCodeFromIntent(Intent data) {
        // Uses the current helper, so updateInventory must already have set one.
        return mIabHelper.getResponseCodeFromIntent(data);
    }

    /**
     * Returns the latest expiration across all cached purchases and skips those whose payload does
     * not decode. It returns null when the inventory is empty or nothing decodes; for results
     * null, A and B with B after A, it returns B.
     */
    public Calendar getExpiration() {
        Calendar expiration = null;
        for (Purchase p : getInventory().getAllPurchases()) {
            // A null from an undecodable first purchase leaves expiration null, so the next
            // purchase is treated as if it came first.
            if (expiration == null) {
                expiration = getExpirationDate(p);
            } else {
                Calendar expiration2 = getExpirationDate(p);
                if (expiration2 != null && expiration2.after(expiration)) {
                    expiration = expiration2;
                }
            }
        }
        return expiration;
    }

    public SkuDetails getSkuDetails(String sku) {
        return getInventory().getSkuDetails(sku);
    }


    private Inventory getInventory() {
        return mInventory;
    }

    /* Free Trial Management */

    public void startFreeTrial(long now) {
        SharedPrefUtils.setLong(mContext, FREE_TRIAL_START, now);
    }

    /**
     * A stored 0 means no trial has started, so the first call records now as the start and
     * returns false. After that the trial ends only when now - start exceeds 1,296,000,000 ms, so
     * exactly fifteen days later still returns false.
     */
    public boolean freeTrialFinished(long now) {
        boolean finished;
        long freeTrialStart = SharedPrefUtils.getLong(mContext, FREE_TRIAL_START, 0);
        if (freeTrialStart == 0) {
            startFreeTrial(now);
            finished = false;
        } else {
            long difference = now - freeTrialStart;
            finished = (difference > FREE_TRIAL_DAYS*24*60*60*1000);
        }
        return finished;
    }

    public void endFreeTrial() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        // Backdates the start by fifteen days plus 1 ms, so the strict comparison in
        // freeTrialFinished already holds.
        editor.putLong(FREE_TRIAL_START, System.currentTimeMillis()
                - FREE_TRIAL_DAYS*24*60*60*1000 - 1);
        editor.commit();
    }


    /* Feature Detection */

    public boolean hasCellarAccess(long now) {
        // The trial check runs first and can start the trial as a side effect; ownership only
        // matters once the trial has ended.
        return !freeTrialFinished(now) || ownsCellar();
    }

    public boolean ownsCellar() {
        return getCellarSku() != null;
    }

    public String getCellarSku() {
        return ownsFeature(CELLAR_SKUS);
    }

    public boolean ownsImport() {
        return getImportSku() != null;
    }

    public String getImportSku() {
        return ownsFeature(HAS_IMPORT_SKUS);
    }

    /**
     * Returns the first SKU in array order that ownsPurchase accepts, or null when none is owned.
     */
    private String ownsFeature(String[] skus) {
        for (int i = 0; i < skus.length; i++) {
            String sku = ownsPurchase(skus[i]);
            if (sku != null) {
                return skus[i];
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "User [mInventory=" + mInventory.toJson() + "]";
    }

    public static final String ENGAGEMENT_LAUNCH_COUNT = "ENGAGEMENT_LAUNCH_COUNT";
    private static final String ENGAGEMENT_PREVIOUS_LAUNCH_DATE = "ENGAGEMENT_PREVIOUS_LAUNCH_DATE";
    private static final String ENGAGEMENT_FIRST_LAUNCH_DATE = "ENGAGEMENT_FIRST_LAUNCH_DATE";
    private static final int USAGE_DAYS_UNTIL_ENGAGED = 4;

    /**
     * Counts launch days: a day is counted only when more than 24 hours have passed since the last
     * counted launch, not per calendar day. Launches at 0h, 23h and 25h count at 0h and 25h. The
     * count after any increment is compared, so it returns true from the fourth counted day.
     */
    public boolean isEngaged(Activity a) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        long now = System.currentTimeMillis();

        Editor ed = prefs.edit();
        // Count the days on which the app was launched
        Long previousLaunchDate = prefs.getLong(ENGAGEMENT_PREVIOUS_LAUNCH_DATE, 0);
        long engagedDays = prefs.getLong(ENGAGEMENT_LAUNCH_COUNT, 0);

        if (now > (previousLaunchDate + DateUtils.DAY_IN_MILLIS)) {
            ed.putLong(ENGAGEMENT_PREVIOUS_LAUNCH_DATE, now);
            engagedDays = engagedDays + 1;
            ed.putLong(ENGAGEMENT_LAUNCH_COUNT, engagedDays);

            WSAnalytics.trackEvent(a, EventCategory.APP, EventName.ENGAGEMENT, EventLabel.ENGAGED_DAYS, engagedDays);
        }

        // Get date of first launch
        Long firstLaunchDate = prefs.getLong(ENGAGEMENT_FIRST_LAUNCH_DATE, 0);
        if (firstLaunchDate == 0) {
            // Written once on the first launch and not read by this method.
            ed.putLong(ENGAGEMENT_FIRST_LAUNCH_DATE, now);
        }

        ed.commit();

        return engagedDays >= USAGE_DAYS_UNTIL_ENGAGED;
    }

    public void setEngaged(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor ed = prefs.edit();
        // Sets the count to the threshold, so isEngaged returns true from then on.
        long daysEngaged = USAGE_DAYS_UNTIL_ENGAGED;
        ed.putLong(ENGAGEMENT_LAUNCH_COUNT, daysEngaged);
        ed.commit();
    }

    public String getExpirationString() {
        DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.LONG);
        // Relies on getExpiration finding a decodable purchase, and formats it in the default
        // locale's long date style.
        String str = df.format(getExpiration().getTime());
        return str;
    }

    // Consumes all purchases, which expires any sponsorship
    public void expireSponsorship() {

        // Consumes every purchase in the cached inventory; only when the asynchronous consumption
        // finishes is the in-memory inventory replaced by an empty one, and the copy saved in
        // preferences is left untouched here.
        OnIabSetupFinishedListener listener = new OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    OnConsumeMultiFinishedListener listener = new OnConsumeMultiFinishedListener() {

                        @Override
                        public void onConsumeMultiFinished(IabHelper iabHelper, List<Purchase> purchases, List<IabResult> results) {
                            // results is indexed in parallel with purchases, one result per
                            // consumed purchase.
                            for (int i = 0; i<purchases.size(); i++) {
                                Log.d(LOG_TAG, "purchase " + i + " purchase: "+ purchases.get(i) + "result: "+ results.get(i));
                            }
                            mIabHelper.dispose();
                            mInventory = Inventory.createEmptyInventory();
                        }
                    };
                    mIabHelper.consumeAsync(mInventory.getAllPurchases(), listener);
                } else {
                    mIabHelper.dispose();
                    ErrorReport errorReport = new ErrorReport();
                    errorReport.sendSilent(LOG_TAG, "IAB_SETUP_FAIL", new RuntimeException());
                }
            }
        };
        startIab(listener);
    }
}
