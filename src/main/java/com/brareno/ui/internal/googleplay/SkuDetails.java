/*
 * Parses a product's JSON in the constructor into read-only strings and keeps the raw text for
 * toString. A malformed string throws JSONException, and missing fields become "".
 */
package com.brareno.ui.internal.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details, as the billing service answers getSkuDetails.
 */
public class SkuDetails {
    private final String json;
    private final String sku;
    private final String price;
    private final String priceMicro;
    private final String priceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        price = o.optString("price");
        // Kept as the raw string, following the billing format's price times one million. For
        // example, "1500000" stands for 1.5 units of priceCurrencyCode.
        priceMicro = o.optString("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceMicro() {
        return priceMicro;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
