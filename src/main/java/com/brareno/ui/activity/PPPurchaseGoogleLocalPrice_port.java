/*
 * Looks up localized Google Play prices for the in-app product IDs passed in the launching intent
 * and reports them through JSONManager, then closes itself. onCreate arms an optional timeout and
 * calls initExtraAndGoogleIAP, which filters the IDs and starts the billing helper. When setup
 * succeeds, queryNextBatch and queryInventory call each other, sending 19 IDs per inventory query
 * and appending the results to productList. Two flags coordinate the outcome: taskResult marks
 * that a result or exit was delivered, and timeResult marks that the timer fired. Each reporting
 * path checks the other flag, so the caller normally gets one success or failure callback.
 */
package com.brareno.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.brareno.core.LogLevel;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.googleplay.Backing;
import com.brareno.ui.internal.googleplay.IabResult;
import com.brareno.ui.internal.googleplay.Inventory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class PPPurchaseGoogleLocalPrice_port extends Activity {

    private final String TAG = "pplus_gg_payment";
    /**
     * Request codes routed by onActivityResult: REQ_PURCHASE results go to the billing helper, and
     * REQ_INCOMPLETE just closes the activity.
     */
    private final int REQ_PURCHASE = 100;
    private final int REQ_INCOMPLETE = 101;

    /**
     * Created only after the ID list passes validation; it stays null if the activity exits
     * earlier, which onActivityResult and onDestroy check for.
     */
    private Backing mHelper;

    private int currentApiVersion;
    /**
     * Index of the next 19-ID batch for queryNextBatch; it is reset to 0 when setup succeeds and
     * incremented before each inventory query.
     */
    private int count;
    /**
     * Currency of the last SKU read in queryInventory; each SKU overwrites it, so with mixed
     * currencies only the last one is reported.
     */
    private String currency_code;

    /**
     * Flat result list handed to invokeOnLocalPrice, with three entries per SKU read in the order
     * ID, micro-unit price, formatted price; two SKUs give six entries.
     */
    private ArrayList productList;

    private String storeInAppId;
    private String mProductType;
    /**
     * All requested product IDs from the INAPP_ID extra, with empty strings removed.
     */
    private ArrayList<String> additionalSkuList;
    /**
     * IDs of the batch currently being queried; queryNextBatch fills it and it is cleared after
     * each query finishes.
     */
    private ArrayList<String> inputSkuList;

    private ProgressBar mProgressBar;

    // for payload
    private String userPayload;
    /**
     * Set on the timer thread when the timeout fires; once it is true, the success and
     * setup-failure paths skip their callbacks so only the timeout failure is reported.
     */
    private boolean timeResult;
    /**
     * Set by each path that reports a result or closes the activity on its own; the timer checks
     * it so it does not report a timeout after that.
     */
    private boolean taskResult;

    private Handler messageHandler;
    private Timer timer;
    /**
     * Timeout delay in milliseconds taken from the "measure" extra; a value of 0 means no timer is
     * scheduled.
     */
    private long measureTime;

    private final String PRODUCT_SUBS = "SUBSCRIPTION";
    private final String PRODUCT_CUNS = "CONSUMABLE";
    private final String PRODUCT_NONCUNS = "NONCONSUMABLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PPLog.d(TAG, "onCreate");
        Util.fullScreenCall(this);

        currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
            final View decorView = getWindow().getDecorView();
            // Re-applies the same visibility flags whenever the system bars come back, keeping the
            // activity full screen.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(5894);
                    }
                }
            });

        }

        additionalSkuList = new ArrayList<String>();
        inputSkuList = new ArrayList<String>();

        timeResult = false;
        taskResult = false;
        messageHandler = new Handler();

        // Runs once on the Timer's background thread. It only marks the timeout there and posts
        // the report to messageHandler, which was created on this thread, so the callback and
        // finish() run on the activity's thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (!taskResult) {
                    timeResult = true;
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A result delivered on the main thread meanwhile wins.
                            if (!taskResult) {
                                JSONManager.invokeOnLocalPriceFail("", createMarketException(9));
                                PPLog.e("Timeout event occur");
                                finish();
                            }
                        }
                    });
                }
                PPLog.e("Timeout event terminate");
            }
        };
        try {
            // Bundle.getLong returns 0 when "measure" is missing, so no timer is set; a null
            // extras bundle throws here and is caught, with the same result.
            measureTime = this.getIntent().getExtras().getLong("measure");
            if (measureTime != 0) {
                timer = new Timer();
                timer.schedule(task, measureTime);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        initExtraAndGoogleIAP();
    }

    private void initExtraAndGoogleIAP() {
        Bundle extras = getIntent().getExtras();
        // Both the extras and a valid PPImpl instance are required; otherwise the activity closes
        // without any callback.
        PPImpl impl = (PPImpl) PPImpl.getInstanceIfValid();
        if (extras != null && impl != null) {

            additionalSkuList = (ArrayList<String>)this.getIntent().getSerializableExtra("INAPP_ID");

            // Iterator.remove lets entries be dropped during the scan without a
            // ConcurrentModificationException.
            Iterator<String> it = additionalSkuList.iterator();
            while (it.hasNext()) {
                String value = it.next();
                if (value.equals("")) {
                    it.remove();
                }
            }

            // With no usable IDs there is nothing to query, so the failure is reported before the
            // billing helper is created, and mHelper stays null.
            if (additionalSkuList.isEmpty()) {
                JSONManager.invokeOnLocalPriceFail("", createMarketException(-1003));
                taskResult = true;
                finish();
                return;
            }

            PPLog.d(TAG, "[initExtraAndGoogleIAP] storeInAppId:" + storeInAppId);

            mHelper = new Backing(this);
            mHelper.enableDebugLogging(PPCore.isLoggable(LogLevel.DEBUG));
            mHelper.startSetup(new Backing.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    PPLog.d(TAG, "startSetup onIabSetupFinished : " + result);

                    // A setup failure goes through callDelegateAndFinish with showDialog false,
                    // which reports the failure and closes; nothing is reported if the timer
                    // already did.
                    if (!result.isSuccess()) {
                        PPLog.e(TAG, "startSetup error : " + result);
                        if (!timeResult) {
                            callDelegateAndFinish(createMarketException(result.getResponse()), false);
                            taskResult = true;
                        }
                        return;
                    }

                    // Resets the batching state before the first queryNextBatch();
                    // queryNextBatch() and queryInventory() then call each other until every
                    // batch is done.
                    count = 0;
                    currency_code = "";
                    productList = new ArrayList();
                    queryNextBatch();
                }
            });
        } else if (!timeResult) {
            taskResult = true;
            finish();
        }
    }

    private void queryInventory(){
        PPLog.e("InputSkuList param : " + inputSkuList);

        mHelper.queryInventoryAsync(true, inputSkuList, new Backing.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                PPLog.e("onQueryInventoryFinished result : " + result.toString());
                // On failure the remaining batches are abandoned and a single failure carrying the
                // helper's message is reported.
                if (!result.isSuccess()) {
                    PPLog.e(TAG, "queryInventoryAsync error : " + result);
                    if (!timeResult) {
                        JSONManager.invokeOnLocalPriceFail(result.getMessage(), createMarketException(result.getResponse()));
                        taskResult = true;
                        finish();
                        return;
                    }
                }
                // Each ID read adds three entries to productList; if reading an ID's details
                // throws, the error is logged and the loop continues with the next ID.
                for (int i = 0; i < inputSkuList.size(); i++) {
                    try {
                        PPLog.e("인앱결제테스트 디테일 : ",inv.getSkuDetails(inputSkuList.get(i).toString()).toString());
                        PPLog.e("인앱결제테스트 price : ",inv.getSkuDetails(inputSkuList.get(i).toString()).getPrice());
                        PPLog.e("인앱결제테스트 productid : ",inv.getSkuDetails(inputSkuList.get(i).toString()).getSku());
                        PPLog.e("인앱결제테스트 currency : ",inv.getSkuDetails(inputSkuList.get(i).toString()).getPriceCurrencyCode());
                        PPLog.e("인앱결제테스트 micro_price : ",inv.getSkuDetails(inputSkuList.get(i).toString()).getPriceMicro());
                        currency_code = inv.getSkuDetails(inputSkuList.get(i).toString()).getPriceCurrencyCode();
                        productList.add(inv.getSkuDetails(inputSkuList.get(i).toString()).getSku());
                        productList.add(inv.getSkuDetails(inputSkuList.get(i).toString()).getPriceMicro());
                        productList.add(inv.getSkuDetails(inputSkuList.get(i).toString()).getPrice());
                    } catch (Exception e) {
                        PPLog.e("Wrong registered inapp_id : ", inputSkuList.get(i).toString());
                        e.printStackTrace();
                    }
                }
                // Emptied so queryNextBatch() can fill it with the next batch.
                inputSkuList.clear();
                queryNextBatch();
            }
        });
    }

    private void queryNextBatch() {
        // max is the exclusive end of the current batch, the smaller of (count + 1) * 19 and the
        // list size. With 40 IDs, count 0 copies indices 0 to 18, count 1 copies 19 to 37, and
        // count 2 copies 38 and 39.
        int max = (count + 1) * 19 < additionalSkuList.size() ? (count + 1) * 19 : additionalSkuList.size();
        for (int i = count * 19; i < max; i++) {
            inputSkuList.add(additionalSkuList.get(i).toString());
        }
        // The loop stops after size / 19 + 1 queries. With 40 IDs that limit is 3, so on the
        // fourth call count is 3, no IDs are copied, and the collected prices are reported.
        if (count < (additionalSkuList.size() / 19) + 1) {
            count++;
            queryInventory();
        } else if (!timeResult) {
            // productList and currency_code now hold everything gathered across all batches.
            JSONManager.invokeOnLocalPrice(productList, currency_code);
            taskResult = true;
            finish();
        }
    }

    /**
     * Maps a helper or billing response code to the MarketFailException passed to the failure
     * callback; any code not listed becomes API_ERR_PAY_GOOGLE_UNKNOWN.
     */
    public MarketFailException createMarketException(int val) {
        MarketFailException ret = null;
        switch (val) {
            case Backing.IABHELPER_USER_CANCELLED:
                ret = new MarketFailException(ErrorCode.API_ERR_PAY_USER_CANCEL);
                break;
            case Backing.IABHELPER_SEND_INTENT_FAILED:
                ret = new MarketFailException(ErrorCode.API_ERR_USING_NONCONSUMABLE);
                break;

            case Backing.IABHELPER_VERIFICATION_FAILED:
            case Backing.BILLING_RESPONSE_RESULT_USER_CANCELED:
                ret = new MarketFailException(ErrorCode.API_ERR_EMPTY_PARAMETER);
                break;

            case Backing.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                ret = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED);
                break;
            case Backing.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                ret = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE);
                break;
            case Backing.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                ret = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_DEVELOPER);
                break;
            case Backing.BILLING_RESPONSE_RESULT_ERROR:
                ret = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ERROR);
                break;
            case Backing.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                ret = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED);
                break;
            case Backing.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                ret = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED);
                break;
            // This is the value the timeout task in onCreate passes in.
            case 9:
                ret = new MarketFailException(ErrorCode.API_ERR_TIMEOUT);
                break;

            default:
                ret = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN);
                break;
        }
        return ret;
    }

    /**
     * Reports a failure tagged with storeInAppId and closes the activity. With showDialog true and
     * any code other than user cancellation, it also builds a localized message for the result
     * code and writes it to the error log.
     */
    private void callDelegateAndFinish(MarketFailException mfe, boolean showDialog) {
        if (showDialog) {
            if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_USER_CANCEL.code)) {
                JSONManager.invokeOnLocalPriceFail(storeInAppId, mfe);
                finish();
            } else {
                String errStr = null;

                if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED.code)) {
                    errStr = getString(R.string.pp_googleplay_iab_unsupported, mfe.resultCode);
                } else if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_NEED_VERIFY.code)) {
                    errStr = getString(R.string.pp_googleplay_iab_not_effectuate);
                } else if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED.code)) {
                    errStr = getString(R.string.pp_googleplay_iab_already_owned_subs_item);
                } else {
                    errStr = getString(R.string.pp_googleplay_iab_errcode, mfe.resultCode);
                }
                JSONManager.invokeOnLocalPriceFail(storeInAppId, mfe);
                PPLog.e(errStr);
                finish();
            }
        } else {
            // called before initiating.
            JSONManager.invokeOnLocalPriceFail(storeInAppId, mfe);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PPLog.d(TAG, "onDestroy");
        // Cancelling here keeps a pending timeout from firing for an activity that has already
        // closed.
        if (timer != null) {
            timer.cancel();
        }
        // mHelper is null when the activity closed before setup began, so dispose is only called
        // on a helper that was created.
        if (mHelper != null) {
            mHelper.dispose();
        }
    }

    @Override
    public void onBackPressed() {
        // Closes without setting taskResult or invoking any JSONManager callback; onDestroy then
        // cancels the timer, so the caller receives no result.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a helper there is nothing to route the result to, so the activity just closes.
        if (mHelper == null) {
            PPLog.e(TAG, "onActivityResult : helper is null.");
            finish();
            return;
        }
        switch (requestCode) {
            case REQ_PURCHASE:
                if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
                }
                break;
            case REQ_INCOMPLETE:
                finish();
                break;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        // The full-screen flags are restored each time the window regains focus, on the same API
        // levels as in onCreate.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            if (hasFocus) {
                getWindow().getDecorView().setSystemUiVisibility(5894);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations makes each finish() call in this class close without a
        // transition.
        overridePendingTransition(0, 0);
    }

}
