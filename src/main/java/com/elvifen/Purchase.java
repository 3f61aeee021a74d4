/*
 * Value holder for one purchase, filled from its constructor and read through getters.
 */
package com.elvifen;

/**
 * One in-app purchase: its SKU, its state (0 = purchased) and the developer payload given when it
 * was bought.
 */
public class Purchase {
    private String mSku;
    private int mPurchaseState;
    private String mDeveloperPayload;

    /**
     * Stores the payload as given, null included; only the getter turns null into an empty string.
     */
    public Purchase(String sku, int purchaseState, String developerPayload) {
        mSku = sku;
        mPurchaseState = purchaseState;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() { return mSku; }
    public int getPurchaseState() { return mPurchaseState; }
    /** Never null: an empty string when the purchase carries no payload. */
    public String getDeveloperPayload() { return mDeveloperPayload == null ? "" : mDeveloperPayload; }

    @Override
    public String toString() {
        // Prints the raw payload, so a missing payload shows as "null" here while
        // getDeveloperPayload gives "".
        return "Purchase [sku=" + mSku + ", state=" + mPurchaseState + ", payload=" + mDeveloperPayload + "]";
    }
}
