package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for ONE store's purchase client (IAP API v5). The store is shared by every client of
 * the process and holds nothing paid by itself: a purchase flow ends only when its caller calls
 * approvePendingPurchase (the returned Intent is what ONE store's screen would return), and only
 * purchases approved so far are owned until consumed.
 */
public class PurchaseClient {
    private static final List<PurchaseData> owned = new ArrayList<PurchaseData>();
    private static String pendingProductId;
    private static String pendingPayload;
    private static PurchaseFlowListener pendingListener;

    private final Context context;

    /**
     * The public key is ignored, so no purchase signature is checked here, unlike ONE store's
     * client.
     */
    public PurchaseClient(Context context, String base64PublicKey) {
        this.context = context;
    }

    /**
     * Calls onConnected at once, without binding to ONE store's service.
     */
    public void connect(ServiceConnectionListener listener) {
        listener.onConnected();
    }

    public void terminate() {
    }

    /**
     * Answers from the version number alone, without asking ONE store.
     */
    public void isBillingSupportedAsync(int apiVersion, BillingSupportedListener listener) {
        if (apiVersion == 5) {
            listener.onSuccess();
        } else {
            listener.onError(new IapResult(3, "billing unavailable for API " + apiVersion));
        }
    }

    public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
        synchronized (owned) {
            listener.onSuccess(new ArrayList<PurchaseData>(owned), productType);
        }
    }

    public void consumeAsync(int apiVersion, PurchaseData purchase, ConsumeListener listener) {
        synchronized (owned) {
            for (PurchaseData data : owned) {
                if (data.getOrderId().equals(purchase.getOrderId())) {
                    owned.remove(data);
                    listener.onSuccess(data);
                    return;
                }
            }
        }
        listener.onError(new IapResult(8, "item not owned"));
    }

    /**
     * Opens no purchase screen and ignores the activity and request code; the flow waits for
     * approvePendingPurchase.
     */
    public boolean launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId, String productName,
                                           String productType, String devPayload, String gameUserId, boolean promotionApplicable,
                                           PurchaseFlowListener listener) {
        synchronized (owned) {
            pendingProductId = productId;
            pendingPayload = devPayload;
            pendingListener = listener;
        }
        return true;
    }

    /**
     * The buyer pays for the pending product: it becomes owned, and the returned Intent is the
     * purchase screen's RESULT_OK data; null while no purchase flow waits.
     */
    public static Intent approvePendingPurchase(String packageName) throws JSONException {
        synchronized (owned) {
            if (pendingListener == null) {
                return null;
            }
        }
        JSONObject json = new JSONObject();
        json.put("orderId", "ONESTORE" + UUID.randomUUID());
        json.put("purchaseId", UUID.randomUUID().toString());
        json.put("packageName", packageName);
        synchronized (owned) {
            json.put("productId", pendingProductId);
            json.put("developerPayload", pendingPayload);
            owned.add(new PurchaseData(json.toString()));
        }
        return new Intent().putExtra("purchaseData", json.toString());
    }

    public boolean handlePurchaseData(Intent data) {
        PurchaseFlowListener listener;
        synchronized (owned) {
            listener = pendingListener;
            pendingListener = null;
        }
        if (listener == null || data == null || data.getStringExtra("purchaseData") == null) {
            return false;
        }
        try {
            listener.onSuccess(new PurchaseData(data.getStringExtra("purchaseData")));
        } catch (JSONException e) {
            listener.onError(new IapResult(1001, "data parsing error"));
        }
        return true;
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface ErrorListener {
        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }
}
