/*
 * Looks up the local store prices of a list of in-app product IDs through Google Play billing,
 * reports them or a failure through JSONManager, and then closes the activity. onCreate may
 * schedule a timeout, then initExtraAndGoogleIAP cleans the ID list and starts billing setup. On
 * success, queryNextBatch and queryInventory call each other, querying the IDs 19 at a time and
 * adding results to productList until all batches are done. The flags taskResult and timeResult
 * are shared by the main thread and the timer thread, and they decide whether a result or a
 * timeout gets reported.
 */
package com.brareno.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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

public class PPPurchaseGoogleLocalPrice extends PPBaseActivity {

	private final String												TAG					= "pplus_gg_payment";
	private final int													REQ_PURCHASE		= 100;
	private final int													REQ_INCOMPLETE		= 101;
	private final String	PRODUCT_SUBS		= "SUBSCRIPTION";
	private final String	PRODUCT_CUNS		= "CONSUMABLE";
	private final String	PRODUCT_NONCUNS		= "NONCONSUMABLE";
	private String					storeInAppId;
	private Backing							mHelper;

	// Progress Bar
	private ProgressBar		mProgressBar;
	private String userPayload;
	private String mProductType;
	private String currency_code;
	/**
	 * Flat list of results with three entries per SKU found: the SKU, its micro price, then its
	 * formatted price.
	 */
	private ArrayList productList;
	private long							measureTime;
	/**
	 * Set on the timer thread when the timeout fires before any result; the result paths check it
	 * and then report nothing.
	 */
	private boolean				timeResult;
	/**
	 * Set on the main thread once a success or failure has been reported, so a later timeout
	 * neither reports nor finishes.
	 */
	private boolean				taskResult;

	/**
	 * Holds only the current batch of IDs and is cleared after each inventory query.
	 */
	private ArrayList<String>				inputSkuList;
	
	private Handler				messageHandler;
	private Timer				timer;
	/**
	 * All requested IDs in request order, with empty strings removed.
	 */
	private ArrayList<String>	additionalSkuList;
	/**
	 * Number of batches already sent; batch n covers indexes n*19 up to, but not including,
	 * (n+1)*19.
	 */
	private int					count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PPLog.d(TAG, "onCreate");
		Util.fullScreenCall(this);
		
		
		 additionalSkuList = new ArrayList<String>();
		 
		 inputSkuList = new ArrayList<String>();
		 timeResult = false;
		 taskResult = false;
		 messageHandler = new Handler();
		
		 // Reports a timeout failure if the lookup has not finished within the measured time
		 TimerTask task  = new TimerTask() {
			

			@Override
			public void run() {

				if(!taskResult){
					timeResult = true;
					messageHandler.post(new Runnable(){

						@Override
						public void run() {

							// A result delivered on the main thread meanwhile wins.
							if(!taskResult){
								// createMarketException maps response 9 to API_ERR_TIMEOUT.
								JSONManager.invokeOnLocalPriceFail("",createMarketException(9));
								 
								PPLog.e("Timeout event occur");
								finish();
							}
						}
						
					});
				}
				
				PPLog.e("Timeout event terminate");

			}
		 };

		 
		 try{
			 // A missing or zero "measure" extra leaves no timer, so the lookup has no time limit;
			 // a missing extras bundle throws here and is only logged.
			 measureTime = getIntent().getExtras().getLong("measure");
			 if(measureTime != 0){
					
					timer = new Timer();
					timer.schedule(task, measureTime);
					
			 }
			
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		
		 
		// Called after the timer is scheduled, so the timeout also covers billing setup.
		initExtraAndGoogleIAP();
		
	}

	private void initExtraAndGoogleIAP() {
		Bundle extra = getIntent().getExtras();

		PPImpl impl = (PPImpl) PPImpl.getInstanceIfValid();
		if(extra != null && impl != null){
			
			additionalSkuList = (ArrayList<String>) getIntent().getSerializableExtra("INAPP_ID");
			// Removing through the iterator lets the list shrink while it is walked; a list
			// holding only blanks ends in the failure below.
			for(Iterator<String> it = additionalSkuList.iterator(); it.hasNext();){
				
				String single_id = it.next();
				if(single_id.equals("")){
					it.remove();
				}
			}
			if(additionalSkuList.isEmpty()) {
				JSONManager.invokeOnLocalPriceFail("",createMarketException(-1003));
				taskResult = true;
				finish();
			}else {
				PPLog.d(TAG, "[initExtraAndGoogleIAP] storeInAppId:" + storeInAppId);

				mHelper = new Backing(this);
				mHelper.enableDebugLogging(PPCore.isLoggable(LogLevel.DEBUG));
				mHelper.startSetup(new Backing.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						PPLog.d(TAG, "startSetup onIabSetupFinished : " + result);
						if (!result.isSuccess()) {
							PPLog.e(TAG, "startSetup error : " + result);
							if(!timeResult){ 
								// A setup failure is reported only if the timeout has not already
								// reported.
								callDelegateAndFinish(createMarketException(result.getResponse()), false);
								taskResult = true;
							}
							return;
						}
						// Results are reset only after setup succeeds and before the first batch.
						count = 0;
						currency_code = "";
						productList = new ArrayList<String>();
						
						// Starts the batch chain; each inventory callback calls queryNextBatch
						// again.
						queryNextBatch();
					}
				});
			}
		}else {
			// Without extras or a valid PPImpl nothing is reported and the activity only closes,
			// unless the timeout has already fired.
			if(!timeResult){
				taskResult = true;
				
				finish();
			}
			

		}

	}
	private void queryInventory(){
		PPLog.e("InputSkuList param : " + inputSkuList);
		mHelper.queryInventoryAsync(true, inputSkuList, new Backing.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			PPLog.e("onQueryInventoryFinished result : " + result.toString());

			if (!result.isSuccess()) {
				PPLog.e(TAG, "queryInventoryAsync error : " + result);
				
				if(!timeResult){
					JSONManager.invokeOnLocalPriceFail(result.getMessage(), createMarketException(result.getResponse()));
					taskResult = true;
					
					finish();
					return; 
				}
			}
		
			// A SKU missing from the inventory throws on lookup and is logged and skipped, so
			// productList holds only found products, and currency_code ends as the currency of the
			// last one found.
			for(int i=0; i<inputSkuList.size(); i++){
				try{
					PPLog.e("인앱결제테스트 디테일 : ",inv.getSkuDetails(inputSkuList.get(i).toString()).toString());
					PPLog.e("인앱결제테스트 price : ",inv.getSkuDetails(inputSkuList.get(i).toString()).getPrice());
					PPLog.e("인앱결제테스트 productid : ",inv.getSkuDetails(inputSkuList.get(i).toString()).getSku());
					PPLog.e("인앱결제테스트 currency : ",inv.getSkuDetails(inputSkuList.get(i).toString()).getPriceCurrencyCode());
					PPLog.e("인앱결제테스트 micro_price : ",inv.getSkuDetails(inputSkuList.get(i).toString()).getPriceMicro());
					currency_code = inv.getSkuDetails(inputSkuList.get(i).toString()).getPriceCurrencyCode();
					productList.add(inv.getSkuDetails(inputSkuList.get(i).toString()).getSku());
					productList.add(inv.getSkuDetails(inputSkuList.get(i).toString()).getPriceMicro());
					productList.add(inv.getSkuDetails(inputSkuList.get(i).toString()).getPrice());
				}catch(Exception e){
					PPLog.e("Wrong registered inapp_id : ",inputSkuList.get(i).toString());
					e.printStackTrace();
				}
				
			}
			// Cleared before the next call so that queryNextBatch fills it with only the next
			// batch.
			inputSkuList.clear();
			queryNextBatch();

		}
	});
	}

	// Queries the SKUs in batches of 19 and reports the collected prices once all batches are done
	private void queryNextBatch(){
		int end;
		// With 25 IDs, count 0 takes indexes 0 to 18 and count 1 takes 19 to 24. At count 2 the
		// loop adds nothing and 2 < 25/19+1 is false, so the collected prices are reported.
		if((count+1)*19<additionalSkuList.size()){
			end = (count+1)*19;
		}else{
			end = additionalSkuList.size();
		}
		
		for(int i=count*19;i<end;i++){
			inputSkuList.add(additionalSkuList.get(i).toString());
		}
		// Each call adds one batch to inputSkuList, and queryInventory clears it before calling
		// back here. So every batch is queried on its own.
		if(count<(additionalSkuList.size()/19)+1){
			count++;
			queryInventory();
		} else {
			if(!timeResult){
				// Reports the flat productList with a single currency code, then marks the task
				// done so the timeout stays silent.
				JSONManager.invokeOnLocalPrice(productList,currency_code);
				
				
				taskResult = true;
				
				finish();
			}
			
		}
	}

	
	/**
	 * Maps a billing response to a MarketFailException with the matching ErrorCode; responses not
	 * listed become API_ERR_PAY_GOOGLE_UNKNOWN.
	 */
	private MarketFailException createMarketException(int response) {
		MarketFailException mfe = null;
		switch (response) {

			case Backing.IABHELPER_USER_CANCELLED:
				mfe = new MarketFailException(ErrorCode.API_ERR_PAY_USER_CANCEL);
				break;
			case Backing.IABHELPER_SEND_INTENT_FAILED:
			case Backing.BILLING_RESPONSE_RESULT_USER_CANCELED:
				mfe = new MarketFailException(ErrorCode.API_ERR_USING_NONCONSUMABLE);
				break;
			case Backing.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
				mfe = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED);
				break;
			case Backing.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
				mfe = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE);
				break;
			case Backing.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
				mfe = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_DEVELOPER);
				break;
			case Backing.BILLING_RESPONSE_RESULT_ERROR:
				mfe = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ERROR);
				break;
			case Backing.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				mfe = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED);
				break;
			case Backing.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
				mfe = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED);
				break;
			case 9:
				mfe = new MarketFailException(ErrorCode.API_ERR_TIMEOUT);
				break;
			default:
				mfe = new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN);
				break;
		}
		return mfe;
	}
	
	/**
	 * Every branch reports the failure with storeInAppId and finishes; verifyIsNeed only adds a
	 * localized message, chosen by result code, that goes to the log.
	 */
	private void callDelegateAndFinish(MarketFailException mfe, boolean verifyIsNeed) {

		if (verifyIsNeed) {
			String errorString = "";
			if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_USER_CANCEL.code)) {
				JSONManager.invokeOnLocalPriceFail(storeInAppId,mfe);
				finish();
			} else {
				if (mfe.resultCode.equals( ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED.code)) {
					errorString = getString(R.string.pp_googleplay_iab_unsupported, mfe.resultCode);
				} else if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_NEED_VERIFY.code)) {
					errorString = getString(R.string.pp_googleplay_iab_not_effectuate);
				} else if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED.code)) {
					errorString = getString(R.string.pp_googleplay_iab_already_owned_subs_item);
				} else {
					errorString = getString(R.string.pp_googleplay_iab_errcode, mfe.resultCode);
				}
				JSONManager.invokeOnLocalPriceFail(storeInAppId,mfe);
				PPLog.e(errorString);
				finish();
			}
		} else {
			JSONManager.invokeOnLocalPriceFail(storeInAppId,mfe);
			finish();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PPLog.d(TAG, "onDestroy");
		// Cancelling the timer keeps a pending timeout from firing after the activity is
		// destroyed; mHelper is non-null only if billing setup was started.
		if(timer != null){
			timer.cancel();
		}
		if(mHelper != null){
			mHelper.dispose();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the activity without reporting anything here.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without a helper there is no purchase flow to hand the result to, so the activity just
		// closes.
		if (mHelper == null) {
			PPLog.e(TAG, "onActivityResult : helper is null.");
			finish();
			return;
		}

		switch (requestCode) {
			case REQ_PURCHASE:

				// Pass on the activity result to the helper for handling
				if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
					// not handled by the helper, so pass it to the base class
					super.onActivityResult(requestCode, resultCode, data);
				} else {
					Log.d(TAG, "onActivityResult handled by IABUtil.");
				}
				break;
			// A result for the incomplete request closes the activity without reporting.
			case REQ_INCOMPLETE:
				finish();
		}
	}

	@Override
	public void finish() {
		super.finish();

	}
}
