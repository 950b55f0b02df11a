package com.brareno.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.GoogleplayUtil;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.internal.googleplay.Backing;
import com.brareno.ui.internal.googleplay.IabResult;
import com.brareno.ui.internal.googleplay.Purchase;

import org.json.JSONObject;

import java.util.List;

/**
 * Buys one item. Extras INAPP_ID, FIRST_PAY_YN, USER_PAYLOAD, ci, ci_issue_date. On ONE store the
 * purchase goes on in PPPurchaseOnestoreInputV5Activity; on Google Play it is bought through
 * Backing, registered with the platform server and reported through JSONManager. The game then
 * calls finishPurchase to consume it.
 */
public class PPPurchaseActivity extends PPBaseActivity {
    private static final String TAG = "pplus_gg_payment";
    private static final int REQ_PURCHASE = 100;

    private Backing mHelper;
    private String storeInAppId;
    private String userPayload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        storeInAppId = extras.getString("INAPP_ID");
        userPayload = extras.getString("USER_PAYLOAD");

        if (PPCore.getInstance().getConfig().optionalConfig.pg == PPConfig.PG.ONESTORE) {
            Intent onestore = new Intent(this, PPPurchaseOnestoreInputV5Activity.class);
            onestore.putExtra("INAPP_ID", storeInAppId);
            onestore.putExtra("USER_PAYLOAD", userPayload);
            startActivity(onestore);
            finish();
            return;
        }

        mHelper = new Backing(this);
        mHelper.enableDebugLogging(PPCore.isLoggable(LogLevel.DEBUG));
        mHelper.startSetup(new Backing.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                PPLog.d(TAG, "startSetup onIabSetupFinished : " + result);
                if (!result.isSuccess()) {
                    fail(createMarketException(result.getResponse()));
                    return;
                }
                mHelper.launchPurchaseFlow(PPPurchaseActivity.this, storeInAppId, REQ_PURCHASE, new Backing.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        PPLog.d(TAG, "onIabPurchaseFinished : " + result);
                        if (!result.isSuccess()) {
                            fail(createMarketException(result.getResponse()));
                        } else {
                            register(info);
                        }
                    }
                }, userPayload);
            }
        });
    }

    /**
     * Registers the bought item with the platform server, with the purchase's extras.
     */
    private void register(Purchase purchase) {
        Bundle extras = getIntent().getExtras();
        JSONObject orders = new JSONObject();
        try {
            orders.put("orders", Utility.getAccArrayParamsOne(null, purchase.getOriginalJson(), purchase.getSignature()));
            orders.put("firstPayYn", extras.getBoolean("FIRST_PAY_YN", false));
            orders.put("userPayload", userPayload);
            orders.put("ci", extras.getString("ci"));
            orders.put("ciIssueDate", extras.getString("ci_issue_date"));
        } catch (Exception e) {
            fail(new MarketFailException(ErrorCode.API_ERR_PAY_NEED_VERIFY, Util.newMap("description", e.toString())));
            return;
        }
        String threadName = ((PPImpl) PPImpl.getInstanceIfValid()).generateTransactionID();
        PPCore.getInstance().registerProductOfGooglePlayMarketV3(threadName, orders.toString(), new ApiCallbackAdapter<List<GoogleIAPResult>>() {
            @Override
            public void onSuccess(List<GoogleIAPResult> results) {
                for (GoogleIAPResult result : results) {
                    if (result.getResult()) {
                        GoogleplayUtil.purchaseTokenMap.put(result.getPayId(), result.getGooglePurchaseToken());
                        JSONManager.invokeOnPurchase(result.getProductId(), result.getOrderId(), result.getProductType(), result.getPayId(),
                                result.getDeveloperPayload(), result.getUserPayload(), result.getPurchaseToken(), result.getTime(), false);
                    } else {
                        JSONManager.invokeOnPurchaseFail(result.getProductId(), result.getTime(),
                                new MarketFailException(ErrorCode.API_ERR_PAY_NEED_VERIFY));
                    }
                }
                finish();
            }

            @Override
            public void onError(Throwable e) {
                fail(new MarketFailException(ErrorCode.API_ERR_PAY_NEED_VERIFY, Util.newMap("description", e.toString())));
            }
        });
    }

    private void fail(MarketFailException e) {
        JSONManager.invokeOnPurchaseFail(storeInAppId, System.currentTimeMillis(), e);
        finish();
    }

    /**
     * Maps a billing response code to an error code; a cancel on either side is the user's.
     */
    private MarketFailException createMarketException(int response) {
        switch (response) {
            case Backing.IABHELPER_USER_CANCELLED:
            case Backing.BILLING_RESPONSE_RESULT_USER_CANCELED:
                return new MarketFailException(ErrorCode.API_ERR_PAY_USER_CANCEL);
            case Backing.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED);
            case Backing.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE);
            case Backing.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_DEVELOPER);
            case Backing.BILLING_RESPONSE_RESULT_ERROR:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ERROR);
            case Backing.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED);
            case Backing.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED);
            default:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
