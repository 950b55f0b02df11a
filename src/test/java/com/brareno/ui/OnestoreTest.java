/*
 * Runs one ONE store purchase end to end. The properties set the target market to ONESTORE, and
 * PPPurchaseActivity must hand off to PPPurchaseOnestoreInputV5Activity with the SKU as INAPP_ID.
 * PurchaseClient.approvePendingPurchase supplies the paid result, and the test then checks the
 * server record, recovery through recoverAndFinish, and that nothing stays owned. owned reads
 * owned purchases through PurchaseClient's listener, and error callbacks leave the list empty.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brareno.ui.activity.PPPurchaseActivity;
import com.brareno.ui.activity.PPPurchaseOnestoreInputV5Activity;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class OnestoreTest extends SdkTestBase {

    private List<PurchaseData> owned() {
        List<PurchaseData> owned = new ArrayList<>();
        new PurchaseClient(game, "key").queryPurchasesAsync(5, "inapp", new PurchaseClient.QueryPurchaseListener() {
            @Override
            public void onSuccess(List<PurchaseData> list, String type) {
                owned.addAll(list);
            }

            @Override
            public void onError(IapResult result) {
            }

            @Override
            public void onErrorRemoteException() {
            }

            @Override
            public void onErrorSecurityException() {
            }

            @Override
            public void onErrorNeedUpdateException() {
            }
        });
        return owned;
    }

    @Test
    public void aOnestorePurchaseIsVerifiedRecoveredAndConsumed() throws Exception {
        pp.setProperties(properties("\"android_target_market\":\"ONESTORE\",\"android_onestore_application_id\":\"OA001\","
                + "\"android_onestore_license_key\":\"license\""));
        loginGuest();
        pp.purchase(game, "gold_10", "my_payload");
        Intent purchase = shadowOf(game).getNextStartedActivity();
        // setup runs the purchase screen's full start, which is what makes it start the ONE store
        // screen.
        Activity first = Robolectric.buildActivity(PPPurchaseActivity.class, purchase).setup().get();
        Intent onestore = shadowOf(first).getNextStartedActivity();
        assertEquals(PPPurchaseOnestoreInputV5Activity.class.getName(), onestore.getComponent().getClassName());
        assertEquals("gold_10", onestore.getStringExtra("INAPP_ID"));
        Activity screen = Robolectric.buildActivity(PPPurchaseOnestoreInputV5Activity.class, onestore).setup().get();

        Intent[] paid = new Intent[1];
        // Polls until the payment screen has put a purchase in front of the store; an exception
        // means it is not ready yet.
        waitUntil(() -> {
            try {
                return (paid[0] = PurchaseClient.approvePendingPurchase(game.getPackageName())) != null;
            } catch (Exception e) {
                return false;
            }
        });
        // The paid result goes back to the ONE store screen as request code 2001.
        deliverResult(screen, 2001, Activity.RESULT_OK, paid[0]);
        JSONObject bought = event("OnPurchase").getJSONObject("value");
        String payId = bought.getString("pay_id");
        assertEquals("gold_10", server.getPurchase(payId).get("productId").getAsString());

        recoverAndFinish(bought);
        assertTrue(owned().isEmpty());
    }
}
