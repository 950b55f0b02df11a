/*
 * Reconciles Google Play in-app purchases with the server through a freshly created Backing
 * billing helper per call. Each retryUnfinishedTransaction variant sets up the helper and queries
 * owned purchases. It sends every purchase's original JSON and signature in one
 * registerProductOfGooglePlayMarketV3 request and reports each result the server did not mark as
 * effected. Verified results store their Google purchase token in purchaseTokenMap keyed by payId.
 * finishPurchase later tells the server that payId is finished, looks up the owned purchase by
 * order id or by that stored token, removes the map entry and consumes the purchase. Every step
 * runs in asynchronous listeners, so nothing is complete when these methods return.
 */
package com.brareno.ui.internal;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.PayErrorCode;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.ui.internal.googleplay.Backing;
import com.brareno.ui.internal.googleplay.IabResult;
import com.brareno.ui.internal.googleplay.Inventory;
import com.brareno.ui.internal.googleplay.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleplayUtil {
	private final String TAG = "pplus_gg_payment";
	private final static String TAG_FINISH = "pplus_gg_finish";
	private final static String TAG_RETRY = "pplus_gg_retry";

	private final int REQ_PURCHASE = 100;
	private final int REQ_INCOMPLETE = 101;

	private final String PRODUCT_SUBS = "SUBSCRIPTION";
	private final String PRODUCT_CUNS = "CONSUMABLE";
	private final String PRODUCT_NONCUNS = "NONCONSUMABLE";

	private Backing mHelper;
	private ProgressBar mProgressBar;
	private String mProductType;

	private boolean taskResult;
	private boolean timeResult;
	private int count;

	private ArrayList<String> inputSkuList;
	private ArrayList<String> additionalSkuList;
	private String storeInAppId;
	private String userPayload;
	private ArrayList productList;// no use
	private String currency_code;
	private Handler messageHandler;
	private int currentApiVersion;

	/**
	 * <payId, purchaseToken> - purchase tokens of unfinished purchases received through
	 * registerProductOfGooglePlayMarketV3, kept until the purchase is consumed
	 */
	public static final Map<String, String> purchaseTokenMap = new HashMap<String, String>();


	/**
	 * Runs two independent branches: the server finish call, sent only when payId is non-null, and
	 * the local consume. The consume does not wait for the server's answer. A purchase matches
	 * when its order id equals purchaseId, or when its token equals the one stored for payId. For
	 * example, with purchaseId null, getOrderId().equals(null) is false, so only the stored token
	 * can match.
	 */
	public static void finishPurchase(final String purchaseId, final String payId) {
		PPLog.d(TAG_FINISH, "[finishPurchase] purchaseId:" + purchaseId + ",payId:" + payId);

		PPCore ppCore = PPCore.getInstance();

		if (ppCore == null){
			PPLog.e(TAG_FINISH, "ppCore is null");
			return;
		}


		// When payId is null the server call is skipped, and purchaseTokenMap.get(null) returns
		// null, so only the order id can identify the purchase.
		if(payId!=null)
			PPCore.getInstance().finishPurchase(payId, new ApiCallbackAdapter<Boolean>() {
				@Override
				public void onSuccess(Boolean aBoolean) {
					super.onSuccess(aBoolean);
					PPLog.d(TAG_FINISH, "finishPurchase success! pay_id:"+payId);
				}

				@Override
				public void onError(Throwable throwable) {
					super.onError(throwable);
					PPLog.d(TAG_FINISH, "finishPurchase error! pay_id:"+payId);
				}
			});

		// startSetup connects asynchronously, so the inventory query and the consume must be
		// chained inside its listener rather than called afterwards.
		final Backing mHelperUtil = new Backing(ppCore.getCtx());
		PPLog.d(TAG_FINISH, "IabHelper :::::::::: " + mHelperUtil);
		// start service
		mHelperUtil.startSetup(new Backing.OnIabSetupFinishedListener() {

			public void onIabSetupFinished(IabResult result) {
				PPLog.d(TAG_FINISH, "startSetup onIabSetupFinished : " + result);

				if (!result.isSuccess()) {
					PPLog.e(TAG_FINISH, "startSetup error : " + result);

				} else {
					// query inventory
					mHelperUtil.queryInventoryAsync(false, new Backing.QueryInventoryFinishedListener() {

						@Override
						public void onQueryInventoryFinished(IabResult result, final Inventory inv) {
							if (result.isSuccess()) {
								PPLog.d(TAG_FINISH, "queryInventoryAsync size : " + inv.getAllPurchases().size());

								boolean isFind = false;
								for (final Purchase purchase : inv.getAllPurchases()) {
									// Purchases whose item type is not "inapp" are passed over and
									// never consumed here.
									if (!purchase.getItemType().equals("inapp")) {

									} else {

										String purchaseToken = purchaseTokenMap.get(payId);

										if(purchase.getOrderId().equals(purchaseId) || (!TextUtils.isEmpty(purchaseToken) && purchaseToken.equals(purchase.getToken()))){

												// The entry is removed before the consume result
												// arrives. A purchase whose consume then fails can
												// only be matched again by its order id.
												purchaseTokenMap.remove(payId);

												//consume
												mHelperUtil.consumeAsync(purchase, new Backing.OnConsumeFinishedListener() {

													@Override
													public void onConsumeFinished(Purchase purchase, IabResult result) {

														if (!result.isSuccess()) {
															PPLog.d(TAG_FINISH, "consumeAsync error : " + result);

														} else {
															PPLog.d(TAG_FINISH, "consumeAsync success. purchase process termination.");
														}
													}
												});

												// Stops at the first match, so at most one purchase
												// is consumed per call.
												isFind = true;
												break;
										}

									}
								}

								if (!isFind) {
									PPLog.d(TAG_FINISH, "queryInventoryAsync not find.");
								}

							} else {
								PPLog.e(TAG_FINISH, "queryInventoryAsync error : " + result);
							}

						}
					});
				}
			}
		});
	}


	/**
	 * Every exit path calls Utility.callDelegateOnRetryUnfinishedPurchaseEnd exactly once. Those
	 * paths are: missing core, setup failure, query failure, empty inventory, JSON error, server
	 * error, and server success after all results are reported. Callers can rely on it as the end
	 * signal.
	 */
	public static void retryUnfinishedTransaction() {

		PPLog.d(TAG_RETRY, "[retryUnfinishedTransaction]");

		PPCore ppCore = PPCore.getInstance();

		if (ppCore == null){
			PPLog.e(TAG_RETRY, "ppCore or ppImpl is null");

			Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
			return;
		}

		final Backing mHelperUtil = new Backing(ppCore.getCtx());
		// start service
		mHelperUtil.startSetup(new Backing.OnIabSetupFinishedListener() {

			public void onIabSetupFinished(IabResult result) {
				PPLog.d(TAG_RETRY, "startSetup onIabSetupFinished : " + result);

				if (!result.isSuccess()) {
					PPLog.e(TAG_RETRY, "startSetup error : " + result);
					Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
				} else {

					// query inventory
					mHelperUtil.queryInventoryAsync(false, new Backing.QueryInventoryFinishedListener() {

						@Override
						public void onQueryInventoryFinished(IabResult result, final Inventory inv) {
							if (!result.isSuccess()) {
								PPLog.e(TAG_RETRY, "queryInventoryAsync error : " + result);
								Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
							} else {


								// Unlike finishPurchase, no item-type filter is applied, so all
								// owned purchases are sent to the server.
								final List<Purchase> listPurchase = inv.getAllPurchases();


								PPLog.d(TAG_RETRY, "Purchase count : " + listPurchase.size());

								if (listPurchase.isEmpty()) {
									Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
								} else {
									JSONArray orderArray = null;

									for (Purchase purchase : listPurchase) {
										PPLog.d("google purchase order id:" + purchase.getOrderId() + ", item type:" + purchase.getItemType());
										// The accumulated array is passed back in on every
										// iteration, so orderArray holds one entry per purchase
										// after the loop.
										orderArray = Utility.getAccArrayParamsOne(orderArray, purchase.getOriginalJson(), purchase.getSignature());
									}

									JSONObject ordersJSONObject = new JSONObject();
									try {
										ordersJSONObject.put("orders", orderArray);
									} catch (JSONException e) {
										PPLog.e(TAG_RETRY, "JSONException error : " + e.toString());
										Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
										return;
									}

									String orders = ordersJSONObject.toString();
									// All purchases go in a single request; the server answers
									// with one GoogleIAPResult per purchase.
									PPCore.getInstance().registerProductOfGooglePlayMarketV3("notelk", orders, new ApiCallbackAdapter<List<GoogleIAPResult>>() {
										@Override
										public void onError(Throwable e) {
											super.onError(e);
											if (!(e instanceof TimeoutException) && e instanceof RequestFailException) {
											}
											Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
										}

										@Override
										public void onSuccess(List<GoogleIAPResult> registerResultList) {
											super.onSuccess(registerResultList);

											for (GoogleIAPResult result : registerResultList) {
												PPLog.d(TAG_RETRY, "pp registerMarketV3 result:" + result.toString());

												// Results marked as effected produce neither a map
												// entry nor an invokeOnRetryPurchase call.
												if (result.getIsEffected()) {
													// 이미 처리된 건
												} else {
													if (result.getResult()) {
														// Storing the token under payId is what lets a later
														// finishPurchase(purchaseId, payId) find this
														// purchase by token.
														purchaseTokenMap.put(result.getPayId(), result.getGooglePurchaseToken());

														JSONManager.invokeOnRetryPurchase(result.getProductId(), result.getOrderId(), result.getProductType(), result.getPayId(), result.getDeveloperPayload(), result.getUserPayload(), result.getPurchaseToken(), result.getTime(), false, "", "");
													} else {
														PPLog.d(TAG_RETRY, "pp registerMarketV3 result error! productId:" + result.getProductId());

														// A nonzero wrong-member value is reported with the
														// wrong-member code and the number as the message;
														// for example, 3 gives "3". Any other failure gets
														// the verify code and an empty message.
														if (result.getWrongMember() != 0) {
															JSONManager.invokeOnRetryPurchase(result.getProductId(), result.getOrderId(), result.getProductType(), result.getPayId(), result.getDeveloperPayload(), result.getUserPayload(), result.getPurchaseToken(), result.getTime(),
																	false, PayErrorCode.API_ERR_PAY_WRONG_MEMBER.code, String.valueOf(result.getWrongMember()));
														} else {
															JSONManager.invokeOnRetryPurchase(result.getProductId(), result.getOrderId(), result.getProductType(), result.getPayId(), result.getDeveloperPayload(), result.getUserPayload(), result.getPurchaseToken(), result.getTime(),
																	false, PayErrorCode.API_ERR_PAY_VERIFY.code, "");
														}
													}
												}
											}

											Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
										}
									});
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Follows the same flow as the no-argument variant but calls invokeOnRetryPurchase once with a
	 * list. The list is null on every failure path and when nothing is owned. It is empty when
	 * every server result was marked as effected.
	 */
	public static void retryUnfinishedTransaction(PPCallback callback) {

		PPLog.d(TAG_RETRY, "[retryUnfinishedTransaction]");

		PPCore ppCore = PPCore.getInstance();

		if (ppCore == null){
			PPLog.e(TAG_RETRY, "ppCore or ppImpl is null");

			JSONManager.invokeOnRetryPurchase(null, callback);
			return;
		}

		final Backing mHelperUtil = new Backing(ppCore.getCtx());
		// start service
		mHelperUtil.startSetup(new Backing.OnIabSetupFinishedListener() {

			public void onIabSetupFinished(IabResult result) {
				PPLog.d(TAG_RETRY, "startSetup onIabSetupFinished : " + result);

				if (!result.isSuccess()) {
					PPLog.e(TAG_RETRY, "startSetup error : " + result);

					JSONManager.invokeOnRetryPurchase(null, callback);
				} else {

					// query inventory
					mHelperUtil.queryInventoryAsync(false, new Backing.QueryInventoryFinishedListener() {

						@Override
						public void onQueryInventoryFinished(IabResult result, final Inventory inv) {
							if (!result.isSuccess()) {
								PPLog.e(TAG_RETRY, "queryInventoryAsync error : " + result);

								JSONManager.invokeOnRetryPurchase(null, callback);
							} else {

								final List<Purchase> listPurchase = inv.getAllPurchases();


								PPLog.d(TAG_RETRY, "Purchase count : " + listPurchase.size());

								if (listPurchase.isEmpty()) {

									JSONManager.invokeOnRetryPurchase(null, callback);
								} else {
									JSONArray orderArray = null;

									for (Purchase purchase : listPurchase) {
										PPLog.d("google purchase order id:" + purchase.getOrderId() + ", item type:" + purchase.getItemType());
										orderArray = Utility.getAccArrayParamsOne(orderArray, purchase.getOriginalJson(), purchase.getSignature());
									}

									JSONObject ordersJSONObject = new JSONObject();
									try {
										ordersJSONObject.put("orders", orderArray);
									} catch (JSONException e) {
										PPLog.e(TAG_RETRY, "JSONException error : " + e.toString());

										JSONManager.invokeOnRetryPurchase(null, callback);
										return;
									}

									String orders = ordersJSONObject.toString();
									PPCore.getInstance().registerProductOfGooglePlayMarketV3("notelk", orders, new ApiCallbackAdapter<List<GoogleIAPResult>>() {
										@Override
										public void onError(Throwable e) {
											super.onError(e);
											if (!(e instanceof TimeoutException) && e instanceof RequestFailException) {
											}
											JSONManager.invokeOnRetryPurchase(null, callback);
										}

										@Override
										public void onSuccess(List<GoogleIAPResult> registerResultList) {
											super.onSuccess(registerResultList);

											// Collects one item per non-effected result, in server
											// order, using the same codes and messages as the
											// per-item variant.
											List<Map<String, Object>> verifyList = new ArrayList<>();
											for (GoogleIAPResult result : registerResultList) {
												PPLog.d(TAG_RETRY, "pp registerMarketV3 result:" + result.toString());

												if (result.getIsEffected()) {
													// 이미 처리된 건

												}else {
													if (result.getResult()) {
														purchaseTokenMap.put(result.getPayId(), result.getGooglePurchaseToken());
														verifyList.add(JSONManager.makePurchaseItem(result.getProductId(), result.getOrderId(), result.getProductType(), result.getPayId(), result.getDeveloperPayload(), result.getUserPayload(), result.getPurchaseToken(), result.getTime(), false, "", ""));
													} else {
														PPLog.d(TAG_RETRY, "pp registerMarketV3 result error! productId:" + result.getProductId());

														if (result.getWrongMember() != 0) {
															verifyList.add(JSONManager.makePurchaseItem(result.getProductId(), result.getOrderId(), result.getProductType(), result.getPayId(), result.getDeveloperPayload(), result.getUserPayload(), result.getPurchaseToken(), result.getTime(),
																	false, PayErrorCode.API_ERR_PAY_WRONG_MEMBER.code, String.valueOf(result.getWrongMember())));
														} else {
															verifyList.add(JSONManager.makePurchaseItem(result.getProductId(), result.getOrderId(), result.getProductType(), result.getPayId(), result.getDeveloperPayload(), result.getUserPayload(), result.getPurchaseToken(), result.getTime(),
																	false, PayErrorCode.API_ERR_PAY_VERIFY.code, ""));
														}
													}
												}
											}

											// Called even when verifyList is empty, so the
											// callback always receives exactly one answer per
											// call.
											JSONManager.invokeOnRetryPurchase(verifyList, callback);
										}
									});
								}

							}
						}
					});
				}
			}
		});
	}
}
