// Stand-in for the Play in-app billing client IabHelper: the billing service cannot be had here.
// It answers like a store where nothing was bought: setup succeeds, the inventory holds no
// purchases and no SKU details, and a purchase ends as cancelled by the user. Only a test can
// change that, through setTestPurchasable(true); no app code calls it.
package com.elvifen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velrevel.utils.android.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    private static final String LOG_TAG = LogUtils.getLogTag(IabHelper.class);

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private static boolean sTestPurchasable = false;
    /** What the store has sold while a test allowed it, by SKU. */
    private static final Map<String, Purchase> sTestPurchases = new LinkedHashMap<String, Purchase>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private int mPurchaseRequestCode;
    private String mPurchaseSku;
    private String mPurchasePayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(IabHelper helper, List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * For tests only: true makes purchases succeed (and the store then reports them in its
     * inventory); false, the default, makes them end as cancelled and forgets what was sold.
     */
    public static void setTestPurchasable(boolean purchasable) {
        sTestPurchasable = purchasable;
        if (!purchasable) {
            sTestPurchases.clear();
        }
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Succeeds at once; may be called again after dispose. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        logDebug("startSetup");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /** Keeps a pending purchase, so the result that follows is still handled. */
    public void dispose() {
        logDebug("dispose");
    }

    /**
     * There is no store activity to start, so the activity's onActivityResult is called from the
     * main looper with the answer a store would give for requestCode.
     */
    public void launchPurchaseFlow(final Activity act, String sku, final int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        Log.d(LOG_TAG, "launchPurchaseFlow " + sku + " purchasable=" + sTestPurchasable);
        mPurchaseRequestCode = requestCode;
        mPurchaseSku = sku;
        mPurchasePayload = extraData;
        mPurchaseListener = listener;
        final int resultCode = sTestPurchasable ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        final Intent data = new Intent().putExtra(RESPONSE_CODE,
                sTestPurchasable ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_USER_CANCELED);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Activity.onActivityResult is protected in android.app, so it is reached by
                // reflection; the call is virtual and lands in the caller's override.
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(act, requestCode, resultCode, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** True when requestCode is that of the pending purchase, whose listener then hears the result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_OK && getResponseCodeFromIntent(data) == BILLING_RESPONSE_RESULT_OK) {
            Purchase purchase = new Purchase(mPurchaseSku, 0, mPurchasePayload);
            sTestPurchases.put(mPurchaseSku, purchase);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }

    /** Answers from the main looper: no SKU details, and only what a test bought. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = Inventory.createEmptyInventory();
                for (Purchase p : sTestPurchases.values()) {
                    inventory.addPurchase(p);
                }
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void consume(Purchase purchase) throws IabException {
        logDebug("consume " + purchase);
        sTestPurchases.remove(purchase.getSku());
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase p : purchases) {
                    try {
                        consume(p);
                        results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + p.getSku()));
                    } catch (IabException e) {
                        results.add(e.getResult());
                    }
                }
                listener.onConsumeMultiFinished(IabHelper.this, purchases, results);
            }
        });
    }

    public int getResponseCodeFromIntent(Intent data) {
        return data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
    }

    public static String getResponseDesc(int code) {
        switch (code) {
        case BILLING_RESPONSE_RESULT_OK:
            return "OK";
        case BILLING_RESPONSE_RESULT_USER_CANCELED:
            return "User canceled";
        case IABHELPER_USER_CANCELLED:
            return "User cancelled";
        default:
            return "Unknown response code " + code;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(LOG_TAG, msg);
        }
    }
}
