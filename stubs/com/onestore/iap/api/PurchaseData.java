package com.onestore.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for ONE store's purchase data, kept as its JSON.
 */
public class PurchaseData {
    private final JSONObject json;

    public PurchaseData(String purchaseJson) throws JSONException {
        json = new JSONObject(purchaseJson);
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseId() {
        return json.optString("purchaseId");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
