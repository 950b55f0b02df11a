/*
 * Runs a single ONE store in-app purchase for the product named in the launching intent and
 * reports the outcome through JSONManager. The steps run as a chain of callbacks: connect the
 * PurchaseClient, check billing support, fetch a payload from the server, launch the store
 * purchase flow, pass the activity result back through handlePurchaseData, then send the purchase
 * data to the server for verification. Each failure branch shown reports through
 * invokeOnPurchaseFail before calling finish, except a failed payload request and a purchase flow
 * that will not start, which only finish. The listeners share product_id, user_payload,
 * mPurchaseClient and error.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.purchase.IAPRequest;
import com.brareno.core.model.purchase.IAPResult;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.JSONManager;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity which runs a ONE store (IAP API v5) in-app purchase and sends the purchase data
 * to the server for verification.
 */
public class PPPurchaseOnestoreInputV5Activity extends Activity {
	/**
	 * Read from the "INAPP_ID" extra in onCreate; every failure reported before the server
	 * verifies the purchase is keyed to this id.
	 */
	private String product_id;
	/**
	 * Read from the "USER_PAYLOAD" extra and passed to the server payload request in buyProduct.
	 */
	private String user_payload;
	/**
	 * Holds the failure being reported; each branch writes a new exception here before calling
	 * invokeOnPurchaseFail, so it only ever holds the most recent one.
	 */
	MarketFailException error;

	// ONE store purchase client
	private PurchaseClient mPurchaseClient;

	// client 와 IAP 간에 연결을 맺은후 결제 가능 여부를 확인한다.
	PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
		// Connecting is the only route to the billing check, so nothing else in the purchase runs
		// until the service is bound.
		@Override
		public void onConnected() {
			PPLog.e("[onestore_inputActivity_connect] Service connected");

			checkBillingSupportedAndLoadPurchases();
		}

		// 클라이언트와 서비스가 끊어진 경우
		@Override // ServiceConnectionListener
		public void onDisconnected() {
			PPLog.e("[onestore_inputActivity_connect] Service disconnected");

			// A disconnect can arrive at any stage after connect, and it ends the whole purchase
			// with a binding failure.
			error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_BINDING_FAIL_V5);
			JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);
			finish();
		}

		// 원스토어 결제 서비스 앱의 업데이트가 필요한 경우 (ServiceConnectionListener)
		@Override // ServiceConnectionListener
		public void onErrorNeedUpdateException() {
			PPLog.e("[onestore_inputActivity_connect] onError, 원스토어 서비스앱의 업데이트가 필요합니다.");

			error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_NEED_UPDATE_V5);
			JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);
			finish();
		}

	};

	/**
	 * The success branch moves on to buyProduct, and each error branch reports a failure for
	 * product_id and finishes the activity.
	 */
	PurchaseClient.BillingSupportedListener mBillingSupportedListener = new PurchaseClient.BillingSupportedListener() {
		// 결제 가능 여부 확인 성공 시 구매를 진행한다.
		@Override // BillingSupportedListener
		public void onSuccess() {
			PPLog.e("[onestore_inputActivity_support] success");
			buyProduct(product_id);
		}

		// 결제 가능 여부 확인 중 에러가 발생한 경우 (BillingSupportedListener)
		@Override // BillingSupportedListener
		public void onError(IapResult result) {
			PPLog.e("[onestore_inputActivity_support] onError, " + result.toString());
			PPLog.e(result.getDescription());

			// The numeric IapResult code is mapped by createMarketException, so a code of 3, for
			// example, is reported as API_ERR_PAY_ONESTORE_BILLING_UNAVAILABLE_V5.
			JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), createMarketException(result.getCode()));
			finish();
		}

		// 원스토어 서비스와 연결할 수 없는 경우 (BillingSupportedListener)
		@Override // BillingSupportedListener
		public void onErrorRemoteException() {
			PPLog.e("[onestore_inputActivity_support] 원스토어 서비스와 연결을 할 수 없습니다");

			error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_SERVICE_UNAVAILABLEL_V5);
			JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);
			finish();
		}

		// 비정상 앱에서 결제가 요청된 경우 (BillingSupportedListener)
		@Override // BillingSupportedListener
		public void onErrorSecurityException() {
			PPLog.e("[onestore_inputActivity_support] 비정상 앱에서 결제가 요청되었습니다");

			error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_SECURITY_ERR_V5);
			JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);
			finish();
		}

		// 원스토어 결제 서비스 앱의 업데이트가 필요한 경우 (BillingSupportedListener)
		@Override // BillingSupportedListener
		public void onErrorNeedUpdateException() {
			PPLog.e("[onestore_inputActivity_support] 원스토어 앱 업데이트가 필요합니다.");

			error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_NEED_UPDATE_V5);
			JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);
			finish();
		}
	};

	private static final int LOGIN_REQUEST_CODE = 1001;
	/**
	 * Passed to launchPurchaseFlowAsync and matched in onActivityResult, so the store's result is
	 * routed back to handlePurchaseData.
	 */
	private static final int PURCHASE_REQUEST_CODE = 2001;
	/**
	 * The same API version is used for both isBillingSupportedAsync and launchPurchaseFlowAsync.
	 */
	private static final int IAP_API_VERSION = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both extras are expected on the launching intent; a missing key leaves the matching
		// field null, and that value travels on into the server and store calls.
		Bundle extras = getIntent().getExtras();
		product_id = extras.getString("INAPP_ID");
		user_payload = extras.getString("USER_PAYLOAD");

		// onCreate only starts the connection; every later step runs from a listener callback.
		initHelper();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		PPLog.e("onDestroy()");

		// mPurchaseClient stays null if onCreate never reached initHelper; otherwise terminate
		// releases the client's connection when the activity is destroyed.
		if (mPurchaseClient == null) {
			PPLog.e("PurchaseClient is not initialized");
		} else {
			mPurchaseClient.terminate();
		}
	}

	// 원스토어와 연결 처리
	private void initHelper() {
		// The license key and, later, the ONE store application id both come from the purchase
		// init map held by the PPImpl instance.
		Map<String, Object> initExtraInfos = ((PPImpl)PPImpl.getInstanceIfValid()).getPurchaseInitMap();

		mPurchaseClient = new PurchaseClient(PPPurchaseOnestoreInputV5Activity.this, (String)initExtraInfos.get("android_onestore_license_key"));

		// service 연결
		mPurchaseClient.connect(mServiceConnectionListener);
	}

	// 원스토어 결제 서비스의 가용 여부 확인
	private void checkBillingSupportedAndLoadPurchases() {
		// This guard reports CLIENT_NULL_FAIL and finishes rather than calling into a client that
		// does not exist.
		if (mPurchaseClient == null) {
			// onestore connection error
			error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_CLIENT_NULL_FAIL_V5);
			JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);
			finish();
			return;
		}

		// 원스토어 결제 서비스의 가용 여부를 확인 BillingSupportedListener 에서 IapResult 상세 result 처리
		mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, mBillingSupportedListener);
	}

	/**
	 * Asks the server for a payload, keyed by product id, the user payload and a fresh transaction
	 * id, then starts the store purchase flow with the payload the server returns.
	 */
	private void buyProduct(final String productId) {
		PPLog.e("buyProduct() - productId:" + productId + " productType: " + IapEnum.ProductType.IN_APP.getType());

		if (mPurchaseClient == null) {
			// onestore connection error
			PPLog.e("PurchaseClient is not initialized");

			error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_CLIENT_NULL_FAIL_V5);
			JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);
			finish();
			return;
		}

		// A new transaction id is generated for each purchase attempt and sent only with the
		// payload request.
		String tid = ((PPImpl)PPImpl.getInstanceIfValid()).generateTransactionID();
		PPLog.e("[onestore_inputActivity_NeonPayload] start");
		PPCore.getInstance().requestOnestoreIapPayload(productId, user_payload, tid, new ApiCallbackAdapter<IAPRequest>() {
			@Override
			public void onSuccess(final IAPRequest result) {
				PPLog.e("[onestore_inputActivity_NeonPayload] success " + result.toString());

				// If launchPurchaseFlowAsync returns false the activity finishes with no purchase
				// callback at all; if it returns true, the result arrives later through
				// onActivityResult and the listener below.
				if (!mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, PPPurchaseOnestoreInputV5Activity.this,
						PURCHASE_REQUEST_CODE, // onActivityResult 구분값으로 사용
						productId,
						"",
						IapEnum.ProductType.IN_APP.getType(),
						result.getPayload(), // 서버에서 받은 payload
						"",
						false,
						// 구매 진행 시 호출될 콜백을 아래와 같이 생성하여 전달합니다.
						new PurchaseClient.PurchaseFlowListener() {
							@Override // launchPurchaseFlow
							public void onSuccess(PurchaseData purchaseData) {
								PPLog.e("[onestore_inputActivity_PurchaseAsync] success " + purchaseData.toString());

								// The verification body carries the app id, the ONE store
								// application id under both onestore_app_id and storeInAppId, the
								// product id as storeId, and the order id, purchase id and package
								// name from the store.
								JSONObject json = new JSONObject();
								try {
									Map<String, Object> initExtraInfos = ((PPImpl)PPImpl.getInstanceIfValid()).getPurchaseInitMap();

									json.put("appId", PPCore.getInstance().getConfig().appId);
									json.put("onestore_app_id", (String)initExtraInfos.get("android_onestore_application_id"));

									json.put("storeId", purchaseData.getProductId());// storeID = productId 임!!
									json.put("orderId", purchaseData.getOrderId());
									json.put("purchaseId", purchaseData.getPurchaseId());
									json.put("packageName", purchaseData.getPackageName());
									json.put("storeInAppId", (String)initExtraInfos.get("android_onestore_application_id"));
								} catch (Exception e) {
									e.printStackTrace();
									PPLog.e("[onestore_inputActivity_PurchaseAsync] json put fail " + e.toString());

									error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_FAIL_V5);
									JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);
									finish();
									return;
								}

								// 서버에 구매 검증 요청
								PPLog.e("[onestore_inputActivity_NeonVerify] start");
								// The server's response is a list of results, so one verification
								// call can report on several purchases.
								PPCore.getInstance().requestOnestoreVerifyAfterPaymentV5(json.toString(),
									new ApiCallbackAdapter<List<IAPResult>>() {

									@Override
									public void onSuccess(List<IAPResult> iapResultList) {
										PPLog.e("[onestore_inputActivity_NeonVerify] success : " + iapResultList.toString());

										// Each entry is reported on its own: a true result becomes
										// a purchase success carrying the server's fields, and a
										// false one becomes a VERIFY_ERROR failure keyed to the
										// server's product id and time. An empty list reports
										// nothing, and the activity still finishes.
										for (IAPResult purchaseFromServer : iapResultList) {

											PPLog.e("[onestore_inputActivity_NeonVerify] IAPResult : " + iapResultList.toString());
											if(purchaseFromServer.getResult())
											{
												JSONManager.invokeOnPurchase_onestore(
														purchaseFromServer.getProductId(),
														"",
														purchaseFromServer.getProductType(),
														purchaseFromServer.getPayId(),
														purchaseFromServer.getDeveloperPayload(),
														purchaseFromServer.getUserPayload(),
														purchaseFromServer.getPurchaseToken(),
														purchaseFromServer.getTime(),
														false,
														purchaseFromServer.getOrderId(),
														purchaseFromServer.getPurchaseId());
											}
											else
											{
												PPLog.e("pp registerOnestoreMarketV5 result false");
												JSONManager.invokeOnPurchaseFail(purchaseFromServer.getProductId(), purchaseFromServer.getTime(),
														new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_VERIFY_ERROR));
											}
										}

										// finish runs once, after every entry in the list has been
										// reported.
										finish();
									}

									@Override
									public void onError(Throwable e) {
										PPLog.e("[onestore_inputActivity_NeonVerify] fail " + e.toString());

										// The error is given a description map holding the
										// exception's text, so the failure callback can see why
										// verification failed.
										error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_FAIL_V5, Util.newMap("description",
												"purchase verifyStore onError: " + e.toString()));

										JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);
										finish();
									}
								});
							}

							// 원스토어 IAP 결제 진행 중에 발생하는 에러
							@Override // launchPurchaseFlow
							public void onError(IapResult result) {
								// Errors from the store during the purchase take the same code
								// mapping as the billing check, through createMarketException.
								PPLog.e("[onestore_inputActivity_PurchaseAsync] fail " + result.toString());
								PPLog.e(result.getDescription());

								JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), createMarketException(result.getCode()));
								finish();
							}

							// 원스토어 서비스와 연결할 수 없는 경우 (launchPurchaseFlow)
							@Override // launchPurchaseFlow
							public void onErrorRemoteException() {
								PPLog.e("[onestore_inputActivity_PurchaseAsync] 원스토어 서비스와 연결을 할 수 없습니다");

								error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_SERVICE_UNAVAILABLEL_V5);
								JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);
								finish();
							}

							// 비정상 앱에서 결제가 요청된 경우 (launchPurchaseFlow)
							@Override // launchPurchaseFlow
							public void onErrorSecurityException() {
								PPLog.e("[onestore_inputActivity_PurchaseAsync]  비정상 앱에서 결제가 요청되었습니다");

								error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_SECURITY_ERR_V5);
								JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);
								finish();
							}

							// 원스토어 결제 서비스 앱의 업데이트가 필요한 경우 (launchPurchaseFlow)
							@Override // launchPurchaseFlow
							public void onErrorNeedUpdateException() {
								PPLog.e("[onestore_inputActivity_PurchaseAsync]  원스토어 서비스앱의 업데이트가 필요합니다");

								error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_NEED_UPDATE_V5);
								JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);
								finish();
							}
						})) {
					// 구매 진행 실패시 에러 메세지
					PPLog.e("Listener is null");
					finish();
				} else {
					PPLog.e("listener is existed");
				}
			}

			@Override
			public void onError(Throwable e) {
				// A failed payload request ends the activity without calling invokeOnPurchaseFail,
				// and the store purchase flow is never started.
				PPLog.e("[onestore_inputActivity_NeonPayload] fail");
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PPLog.e("onActivityResult resultCode " + resultCode);

		switch (requestCode) {
			case PURCHASE_REQUEST_CODE:
				// Any result other than RESULT_OK returns here without calling handlePurchaseData,
				// so PurchaseFlowListener is never called for this attempt.
				if (resultCode != Activity.RESULT_OK) { // Activity.RESULT_OK is -1
					PPLog.e("onActivityResult user canceled");
					return;
				}

				// 구매 인증 과정 이후에는 handlePurchaseData 함수를 호출하여 인증 결과를 전달해야 한다.
				// 이 결과가 PurchaseFlowListener 에 전달된다.
				if (!mPurchaseClient.handlePurchaseData(data)) {
					// A false return from handlePurchaseData is only logged; no failure is
					// reported and the activity is not finished here.
					PPLog.e("onActivityResult handlePurchaseData false ");
				}
				break;
		}
	}

	private void savePayloadString(String payload) {
		SharedPreferences.Editor spe = getPreferences(MODE_PRIVATE).edit();
		spe.putString("ONESTORE_USER_PAYLOAD", payload);
		spe.commit();
	}

	private boolean isValidPayload(String payload) {
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		String savedPayload = sp.getString("ONESTORE_USER_PAYLOAD", "");

		PPLog.e("isValidPayload saved payload ::" + savedPayload);
		PPLog.e("isValidPayload server payload ::" + payload);

		return savedPayload.equals(payload);
	}

	/**
	 * 각각의 성공/실패 하는 SDK response code에 대한 code 번호와 해당 대응 되는
	 * MarketException ErrorCode 생성한다.
	 * @param response
	 * @return MarketFailException
	 */
	private MarketFailException createMarketException(int response) {
		// Codes 1 to 12 and 1001 to 1004 each map to their own ErrorCode, and every other value
		// falls to API_ERR_PAY_ONESTORE_UNKNOWN_V5; for example, 7 gives ALREADY_OWNED and 1002
		// gives SIGNATURE_VERIFICATION.
		MarketFailException e = null;

		switch (response) {
			case 1://USER CANCELED
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_USERCANCEL_V5);
				break;
			case 2:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_SERVICE_UNAVAILABLEL_V5);
				break;
			case 3:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_BILLING_UNAVAILABLE_V5);
				break;
			case 4:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_ITEM_UNAVAILABLE_V5);
				break;
			case 5:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_DEVLOPER_ERR_V5);
				break;
			case 6:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_ERR_V5);
				break;
			case 7:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_ALREADY_OWNED_V5);
				break;
			case 8:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_NOT_OWNED_V5);
				break;
			case 9:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_FAIL_V5);
				break;
			case 10:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_NEED_LOGIN_V5);
				break;
			case 11:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_NEED_UPDATE_V5);
				break;
			case 12:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_SECURITY_ERR_V5);
				break;
			case 1001:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_DATA_PARSING_V5);
				break;
			case 1002:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_SIGNATURE_VERIFICATION_V5);
				break;
			case 1003:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_ILLEGAL_ARGUMENT_V5);
				break;
			case 1004:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_UNDEFINED_CODE_V5);
				break;
			default:
				e = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_UNKNOWN_V5);
				break;
		}

		// Every branch, the default included, assigns e, so the method never returns null.
		return e;
	}
}
