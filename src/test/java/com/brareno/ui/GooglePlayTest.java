/*
 * Drives the SDK's Google Play billing paths. installPlayStore makes the billing BIND intent
 * resolve and bind to a PlayStoreBillingStandIn listing one KRW product. Each test then calls pp,
 * builds the screen the game started with startNext, feeds the store's answer back with
 * deliverResult, and reads the delegate event the SDK sends. owned lists the store's unconsumed
 * in-app purchases, so an empty list means a purchase was consumed. game, pp and server come fresh
 * for each test from SdkTestBase.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.brareno.ui.activity.PPPurchaseActivity;
import com.brareno.ui.activity.PPPurchaseGoogleLocalPrice;
import com.brareno.ui.activity.PPPurchaseGoogleLocalPrice_port;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class GooglePlayTest extends SdkTestBase {

    /**
     * Binds the Play Store billing stand-in, as the Play Store app would be installed.
     */
    private PlayStoreBillingStandIn installPlayStore() throws Exception {
        PlayStoreBillingStandIn store = new PlayStoreBillingStandIn(game);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Without this resolve entry the package manager finds no billing service, which is the
        // state purchaseNeedsALoginAndTheBillingService relies on to get
        // API_ERR_PAY_GOOGLE_NOT_SUPPORTED.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Any bindService to this component now hands back this store object as the binder.
        shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        // The price is given in micros: 1,200 × 1,000,000 = 1200000000, the micro_price the
        // portrait test expects.
        store.addSku("gem_100", "₩1,200", 1200000000L, "KRW");
        return store;
    }

    private ArrayList<String> owned(PlayStoreBillingStandIn store) throws Exception {
        // Version 3 and a null continuation token ask for the first page, read from the
        // INAPP_PURCHASE_DATA_LIST key of the returned Bundle.
        return store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    @Test
    public void purchaseNeedsALoginAndTheBillingService() throws Exception {
        // Before any login, purchase is refused outright and returns false.
        assertFalse(pp.purchase(game, "gem_100"));
        loginGuest();
        // Once logged in, the call is accepted even with no billing service, and the failure
        // arrives later as an OnPurchaseFail event from PPPurchaseActivity.
        assertTrue(pp.purchase(game, "gem_100"));
        startNext(PPPurchaseActivity.class);
        assertEquals("API_ERR_PAY_GOOGLE_NOT_SUPPORTED", event("OnPurchaseFail").getString("response_code"));
    }

    @Test
    public void aBoughtItemIsRegisteredRecoveredUntilFinishedAndConsumed() throws Exception {
        PlayStoreBillingStandIn store = installPlayStore();
        loginGuest();
        pp.purchase(game, "gem_100", true, "my_payload", "ci", "20200427");
        Activity screen = startNext(PPPurchaseActivity.class);
        // The purchase screen reaches billing asynchronously, so wait until it has either launched
        // the store's buy screen or finished on failure.
        waitUntil(() -> shadowOf(screen).getNextStartedActivityForResult() != null || screen.isFinishing());
        // The store's approved result is handed to the purchase screen as request code 100.
        deliverResult(screen, 100, Activity.RESULT_OK, store.approvePendingPurchase());
        JSONObject bought = event("OnPurchase").getJSONObject("value");
        String payId = bought.getString("pay_id");
        assertEquals("gem_100", server.getPurchase(payId).get("productId").getAsString());
        // The payload given to purchase must come back unchanged in user_payload.
        assertEquals("my_payload", bought.getString("user_payload"));

        recoverAndFinish(bought);
        // Consumption is asynchronous, so poll; an exception from owned counts as not yet
        // consumed.
        waitUntil(() -> { try { return owned(store).isEmpty(); } catch (Exception e) { return false; } });
        try {
            // Blank order and pay ids must be rejected with IllegalArgumentException rather than
            // sent.
            pp.finishPurchase("", "");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aCancelledPurchaseIsReported() throws Exception {
        PlayStoreBillingStandIn store = installPlayStore();
        loginGuest();
        pp.purchase(game, "gem_100", "payload");
        Activity screen = startNext(PPPurchaseActivity.class);
        waitUntil(() -> shadowOf(screen).getNextStartedActivityForResult() != null || screen.isFinishing());
        deliverResult(screen, 100, Activity.RESULT_CANCELED, store.cancelPendingPurchase());
        assertEquals("API_ERR_PAY_USER_CANCEL", event("OnPurchaseFail").getString("response_code"));
        // A cancelled purchase must leave nothing owned at the store.
        assertTrue(owned(store).isEmpty());
    }

    @Test
    public void pricesOfFortySkusComeInBatches() throws Exception {
        // Forty SKUs is more than one billing v3 details request may carry (20), so the answer
        // spans several requests.
        PlayStoreBillingStandIn store = installPlayStore();
        String[] skus = new String[40];
        for (int i = 0; i < 40; i++) {
            skus[i] = "sku_" + i;
            // sku_7 is left unregistered, so only 39 prices come back; every later product shifts
            // down one index, which puts sku_39 at index 38.
            if (i != 7) {
                // Micro price is i × 1,000,000, so sku_39 gives 39000000.
                store.addSku(skus[i], "$" + i, i * 1000000L, "USD");
            }
        }
        pp.getPriceLocalization(game, skus);
        startNext(PPPurchaseGoogleLocalPrice.class);
        JSONObject prices = event("OnLocalPrice").getJSONObject("value");
        JSONArray products = prices.getJSONArray("products");
        assertEquals(39, products.length());
        assertEquals("USD", prices.getString("currency"));
        assertEquals("sku_39", products.getJSONObject(38).getString("sku"));
        assertEquals("39000000", products.getJSONObject(38).getString("micro_price"));
    }

    @Test
    public void portraitPricesFailOnBlankListsAndTimeouts() throws Exception {
        installPlayStore();
        // The PORTRAIT orientation property makes the SDK start the _port price screen.
        pp.setProperties(properties("\"android_screen_orientation\":\"PORTRAIT\""));
        pp.getPriceLocalization(game, new String[]{"gem_100"});
        startNext(PPPurchaseGoogleLocalPrice_port.class);
        assertEquals("1200000000", event("OnLocalPrice").getJSONObject("value").getJSONArray("products").getJSONObject(0).getString("micro_price"));

        events.clear();
        // A list of only blank SKUs must fail with API_ERR_EMPTY_PARAMETER before anything is
        // queried.
        pp.getPriceLocalization(game, new String[]{"", ""});
        startNext(PPPurchaseGoogleLocalPrice_port.class);
        assertEquals("API_ERR_EMPTY_PARAMETER", event("OnLocalPriceFail").getString("response_code"));

        events.clear();
        // The third argument, 1L, is far below the 100 ms sleep that follows, so the request has
        // to end in API_ERR_TIMEOUT.
        pp.getPriceLocalization(game, new String[]{"gem_100"}, 1L);
        Intent intent = shadowOf(game).getNextStartedActivity();
        Robolectric.buildActivity(PPPurchaseGoogleLocalPrice_port.class, intent).create();
        Thread.sleep(100);
        assertEquals("API_ERR_TIMEOUT", event("OnLocalPriceFail").getString("response_code"));
        idle();
        // After idling the looper, still one event: the late price answer must not add a second
        // one.
        assertEquals(1, events.size());

        // Billing setup refused after the timeout fired: nothing is queried and nothing more sent.
        events.clear();
        // A one-element array so the anonymous class below can record that a query happened.
        final boolean[] queried = {false};
        shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), new PlayStoreBillingStandIn(game) {
                    @Override
                    public int isBillingSupported(int apiVersion, String packageName, String type) {
                        return 3;
                    }

                    @Override
                    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                        // Marks that purchases were queried; the test requires this to stay false.
                        queried[0] = true;
                        return super.getPurchases(apiVersion, packageName, type, continuationToken);
                    }
                });
        pp.getPriceLocalization(game, new String[]{"gem_100"}, 1L);
        Robolectric.buildActivity(PPPurchaseGoogleLocalPrice_port.class, shadowOf(game).getNextStartedActivity()).create();
        Thread.sleep(100);
        assertEquals("API_ERR_TIMEOUT", event("OnLocalPriceFail").getString("response_code"));
        // The second sleep gives the refused setup time to act after the timeout, so any late
        // query or event would show.
        Thread.sleep(100);
        idle();
        assertFalse(queried[0]);
        assertEquals(1, events.size());
    }
}
