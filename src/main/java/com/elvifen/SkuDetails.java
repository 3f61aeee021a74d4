/*
 * Value holder for a SKU's title, price and description as given to its constructor.
 */
package com.elvifen;

/**
 * The store's description of one SKU.
 */
public class SkuDetails {
    private String mSku;
    private String mTitle;
    private String mPrice;
    private String mDescription;

    public SkuDetails(String sku, String title, String price, String description) {
        mSku = sku;
        mTitle = title;
        mPrice = price;
        mDescription = description;
    }

    /** The title without the " (app name)" suffix the store appends. */
    public String getShortTitle() {
        // "Pack (App)" gives i = 4 and ends with ")", so the result is "Pack". A " (" at index 0
        // or no closing ")" returns the title unchanged. A null title throws here.
        int i = mTitle.lastIndexOf(" (");
        return i > 0 && mTitle.endsWith(")") ? mTitle.substring(0, i) : mTitle;
    }

    public String getPrice() { return mPrice; }
    public String getDescription() { return mDescription; }

}
