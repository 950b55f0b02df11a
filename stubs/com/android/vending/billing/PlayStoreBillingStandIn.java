package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's billing service. It sells nothing by itself: its catalog comes
 * from addSku, and a purchase flow ends only when its caller calls approvePendingPurchase or
 * cancelPendingPurchase, which give the Intent that the Play Store's screen would return.
 */
public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private String pendingSku;
    private String pendingPayload;

    public PlayStoreBillingStandIn(Context context) {
        this.context = context;
    }

    public synchronized void addSku(String sku, String price, long priceMicros, String currency) throws JSONException {
        JSONObject details = new JSONObject();
        details.put("productId", sku);
        details.put("type", "inapp");
        details.put("price", price);
        details.put("price_amount_micros", priceMicros);
        details.put("price_currency_code", currency);
        catalog.put(sku, details);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> list = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalog.containsKey(sku)) {
                list.add(catalog.get(sku).toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", list);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        int response = !catalog.containsKey(sku) ? 4 : owned.containsKey(sku) ? 7 : 0;
        answer.putInt("RESPONSE_CODE", response);
        if (response == 0) {
            pendingSku = sku;
            pendingPayload = developerPayload;
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    /**
     * The buyer pays for the pending item: it becomes owned, and the returned Intent is the
     * purchase screen's RESULT_OK data.
     */
    public synchronized Intent approvePendingPurchase() throws JSONException {
        JSONObject purchase = new JSONObject();
        purchase.put("orderId", "GPA." + UUID.randomUUID());
        purchase.put("packageName", context.getPackageName());
        purchase.put("productId", pendingSku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", pendingPayload);
        purchase.put("purchaseToken", UUID.randomUUID().toString());
        owned.put(pendingSku, purchase.toString());
        pendingSku = null;
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
    }

    /**
     * The buyer leaves the purchase screen: the data of its RESULT_CANCELED.
     */
    public synchronized Intent cancelPendingPurchase() {
        pendingSku = null;
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }


    private static String sign(String data) {
        return Base64.encodeToString(Integer.toHexString(data.hashCode()).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>(owned.keySet());
        ArrayList<String> data = new ArrayList<String>(owned.values());
        ArrayList<String> signatures = new ArrayList<String>();
        for (String json : data) {
            signatures.add(sign(json));
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> entry : owned.entrySet()) {
            if (entry.getValue().contains("\"" + purchaseToken + "\"")) {
                owned.remove(entry.getKey());
                return 0;
            }
        }
        return 8;
    }
}
