/*
 * Collects, per SKU, the product details and owned purchases that one query fills in through the
 * package-private add methods; callers read them back by SKU or as a list.
 */
package com.brareno.ui.internal.googleplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details that one inventory query found.
 */
public class Inventory {
    /**
     * Both maps are keyed by SKU, so adding a second entry for the same SKU replaces the first one
     * rather than keeping both.
     */
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    /**
     * Null when the SKU was not found.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a fresh copy on every call, so callers can change the list freely; its order
        // follows the HashMap and is not fixed.
        return new ArrayList<Purchase>(purchaseMap.values());
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
