/*
 * Keeps purchases and SKU details in two maps keyed by SKU and saves the whole object to
 * preferences as Gson JSON. createFromPrefs reads it back and falls back to an empty inventory.
 * Changes to the maps reach storage only after saveToPrefs is called.
 */
package com.elvifen;

import android.content.Context;

import com.google.gson.Gson;
import com.velrevel.utils.android.SharedPrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases and SKU details known for the user, by SKU. Kept across restarts as JSON in the
 * default preferences.
 */
public class Inventory {
    private static final String PREF_INVENTORY = "IAB_INVENTORY";

    /**
     * Gson writes and reads these fields by name, so renaming them leaves stored JSON unreadable
     * into them.
     */
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

    /** Never null: an empty inventory when nothing is stored. */
    public static Inventory createFromPrefs(Context ctxt) {
        String json = SharedPrefUtils.getString(ctxt, PREF_INVENTORY, null);
        // Both a missing preference and a null result from fromJson end up as an empty inventory
        // below.
        Inventory inventory = json == null ? null : new Gson().fromJson(json, Inventory.class);
        return inventory == null ? createEmptyInventory() : inventory;
    }

    public static Inventory createEmptyInventory() {
        return new Inventory();
    }

    public void saveToPrefs(Context ctxt) {
        SharedPrefUtils.setString(ctxt, PREF_INVENTORY, toJson());
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /** Null when the SKU was not bought. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    public void addPurchase(Purchase p) {
        // Keyed by SKU, so a second purchase of the same SKU replaces the first.
        mPurchaseMap.put(p.getSku(), p);
    }

    public List<Purchase> getAllPurchases() {
        // A new list each call: changing it does not touch the map, and its order follows the
        // HashMap.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    /** Null when the store has not described the SKU. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }
}
