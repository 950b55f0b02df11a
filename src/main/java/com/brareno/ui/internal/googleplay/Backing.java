/*
 * Talks to the Play Store's in-app billing service through the IInAppBillingService binder, always
 * with API version 3 and the "inapp" item type. startSetup binds the service and must have
 * connected before any query, consume or purchase, since they all use the service field it sets.
 * Queries and consumption run on new threads and post their listener call to the main looper. The
 * purchase flow instead hands a buy intent to an activity and ends when the caller forwards the
 * activity result to handleActivityResult. dispose unbinds, and inventory results arriving after
 * it are dropped.
 */
package com.brareno.ui.internal.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.brareno.core.internal.util.PPLog;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The Google Play in-app billing helper over the Play Store's billing service (API 3): setup,
 * inventory and price queries, the purchase flow and consumption. Listeners are called on the
 * main thread.
 */
public class Backing {
    /**
     * Response codes returned by the billing service itself.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Helper-side codes are negative so they never collide with the service's codes;
     * getResponseDesc picks its table by sign.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Each entry is "code:text", and getResponseDesc matches on the prefix.
     */
    private static final String[] RESPONSE_DESC = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
            + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    private static final String[] HELPER_DESC = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
            + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
            + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/"
            + "-1010:Invalid consumption attempt").split("/");

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Holds the application context, so the binding does not depend on any single activity.
     */
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private IInAppBillingService service;
    private ServiceConnection serviceConn;
    /**
     * Set only once a buy intent is obtained; handleActivityResult compares purchaseRequestCode
     * against the incoming request code and clears purchaseListener.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;
    /**
     * Once true, inventory results are no longer delivered; nothing shown sets it back to false.
     */
    private boolean disposed;

    public Backing(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    private void logDebug(String msg) {
        if (debugLog) {
            PPLog.d("Backing", msg);
        }
    }

    public static String getResponseDesc(int code) {
        // The sign picks the table and code + ":" picks the entry. For example, -1005 gives "User
        // cancelled" and 9, which is not listed, gives "9:Unknown". The colon in the prefix keeps
        // -1 from matching -1001.
        String[] table = code < 0 ? HELPER_DESC : RESPONSE_DESC;
        for (String entry : table) {
            if (entry.startsWith(code + ":")) {
                return entry.substring(entry.indexOf(':') + 1);
            }
        }
        return code + ":Unknown";
    }

    /**
     * Binds the Play Store's billing service and checks in-app billing support. Without the
     * service the listener gets BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package limits the bind to the Play Store app.
        serviceIntent.setPackage("com.android.vending");
        List<?> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        // When no service answers the intent, the listener is answered at once, on the calling
        // thread.
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        // The listener is answered from onServiceConnected once the bind succeeds; a later
        // disconnect only clears service, so later calls that need service no longer reach the
        // billing service.
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // A non-OK answer is passed on as the result code together with the error
                    // message.
                    int response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                service = null;
            }
        };
        // bindService returning false means no connection will come, so the listener is answered
        // here; on true it is answered later from onServiceConnected.
        if (!context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the billing service; the results of queries still running are then dropped.
     */
    public void dispose() {
        // disposed is set before unbinding, so results already queued on the main handler see it.
        disposed = true;
        if (serviceConn != null) {
            context.unbindService(serviceConn);
            // Cleared so a second dispose does not unbind again.
            serviceConn = null;
        }
        service = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * Owned in-app purchases, and with querySkuDetails the details of skus and the owned items.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener) {
        // skus is copied before the thread starts, so changes the caller makes afterwards do not
        // reach the query.
        final List<String> moreSkus = skus == null ? new ArrayList<String>() : new ArrayList<String>(skus);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inv);
                    // Sku details are requested only when the purchase query returned OK and
                    // querySkuDetails is set; otherwise the purchase result alone decides the
                    // code.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, moreSkus);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                } catch (NullPointerException e) {
                    // A NullPointerException here means service is null, because setup has not
                    // connected or dispose has run.
                    result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Billing service is not set up.");
                }
                // The inventory is posted on failure too, holding whatever pages were read before
                // the error.
                post(listener, result, inv);
            }
        }).start();
    }

    private void post(final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inv) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread when the result runs, so a dispose between query and
                // delivery drops it without calling the listener.
                if (!disposed) {
                    listener.onQueryInventoryFinished(result, inv);
                }
            }
        });
    }

    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        // Pages through owned purchases. Each call returns a batch and a continuation token, and
        // the loop ends when the token is null or empty. A non-OK page stops with that code, and
        // purchases from earlier pages stay in inv.
        do {
            Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Missing lists count as a bad response even when the code says OK.
            if (data == null || signatures == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < data.size(); i++) {
                // A JSONException from Purchase leaves this loop and ends the query as
                // IABHELPER_BAD_RESPONSE.
                inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String>(skus);
        // Adds each owned sku that is not already requested; for example, skus [a] with owned a
        // and b give [a, b].
        for (Purchase purchase : inv.getAllPurchases()) {
            if (!skuList.contains(purchase.getSku())) {
                skuList.add(purchase.getSku());
            }
        }
        // With nothing to ask for, the service is not called and the query counts as OK.
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle details = service.getSkuDetails(3, context.getPackageName(), ITEM_TYPE_INAPP, query);
        ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        // A missing details list reports the service's code when that is an error, and
        // IABHELPER_BAD_RESPONSE when the code claims OK without data.
        if (list == null) {
            int response = getResponseCodeFromBundle(details);
            return response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response;
        }
        for (String json : list) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // Only inapp items with a non-empty token are sent to the service; the others fail
                // locally with a helper code.
                if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                    result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                } else if (purchase.getToken() == null || purchase.getToken().isEmpty()) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku()
                                : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                    }
                }
                final IabResult finalResult = result;
                // The listener always runs on the main thread, with the same purchase object
                // passed back.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the Play Store's purchase screen for sku; handleActivityResult finishes the flow.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            // A non-OK response, such as ITEM_ALREADY_OWNED (7), goes straight to the listener and
            // no flow is started.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The code and listener are recorded before the intent is sent, so
            // handleActivityResult can recognise the answer.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            PPLog.e("launchPurchaseFlow failed", e);
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Hands the Play Store's purchase result to the purchase listener; false when requestCode is
     * not the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no flow waiting, leaves the result to the caller.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so the same result arriving twice reaches the listener
        // only once.
        purchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK.
        int responseCode = getResponseCodeFromIntent(data);
        // RESULT_OK with an OK response builds the purchase. RESULT_OK with any other response
        // reports that code, RESULT_CANCELED is a user cancel, and any other result code is an
        // unknown response.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
            } catch (JSONException | NullPointerException e) {
                // A JSONException or NullPointerException while building the Purchase becomes
                // IABHELPER_BAD_RESPONSE with no purchase.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    private static int getResponseCodeFromBundle(Bundle b) {
        Object o = b.get(RESPONSE_CODE);
        // A missing RESPONSE_CODE means OK; the value is read as any Number, so Integer and Long
        // both work.
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    private static int getResponseCodeFromIntent(Intent i) {
        // An intent without extras is treated like one without RESPONSE_CODE, so it counts as OK.
        Object o = i.getExtras() == null ? null : i.getExtras().get(RESPONSE_CODE);
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }
}
