/*
 * Parses one purchase's JSON once, in the constructor, into read-only fields, and keeps the raw
 * JSON and signature unchanged beside them. A malformed string throws JSONException, so no
 * half-built Purchase exists.
 */
package com.brareno.ui.internal.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned in-app purchase, as the billing service describes it in INAPP_PURCHASE_DATA.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String token;

    /**
     * itemType and signature are stored as given; only jsonPurchaseInfo is parsed.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // optString returns "" for a missing key, so absent fields become empty strings, never
        // null.
        orderId = json.optString("orderId");
        sku = json.optString("productId");
        developerPayload = json.optString("developerPayload");
        // Prefers "token". It falls back to "purchaseToken" only when "token" is missing, and
        // gives "" when both are absent.
        token = json.optString("token", json.optString("purchaseToken"));
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
