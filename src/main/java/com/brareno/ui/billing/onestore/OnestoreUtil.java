/*
 * Runs Onestore in-app billing work through a fixed chain of asynchronous steps: connect the
 * PurchaseClient, check billing support, query owned IN_APP purchases, then act on what the query
 * returns. The two retryUnfinishedTransaction overloads gather every returned purchase into one
 * {"orders":[...]} body and send it to PPCore for server verification. The no-argument overload
 * reports each verified or rejected item through JSONManager and then Utility's end hook; the
 * callback overload gathers the items into one list for a PPCallback. finishPurchase separately
 * tells the server that a pay id is finished and consumes the store purchase whose order id
 * matches. Each call builds its own PurchaseClient from the license key in PPImpl's purchase init
 * map, so calls share only the PPCore and PPImpl singletons.
 */
package com.brareno.ui.billing.onestore;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.PayErrorCode;
import com.brareno.core.model.purchase.IAPResult;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static entry points and no fields; each method starts its own store connection and
 * returns before any store work completes, so results arrive later through listeners, JSONManager,
 * Utility's end hook or the log.
 */
public class OnestoreUtil {
    /**
     * Re-sends every owned in-app purchase that the store query returns for server verification
     * and reports each result through JSONManager.invokeOnRetryPurchase_onestore. Every failure
     * branch in the listeners below also calls Utility.callDelegateOnRetryUnfinishedPurchaseEnd,
     * so whoever waits on that hook hears back whether the pass verified items, found nothing or
     * failed part way.
     */
    public static void retryUnfinishedTransaction() {
        PPLog.e("[Onestore_retryUnfinishedTransaction()]");
        final PPCore ppCore = PPCore.getInstance();
        // Without PPCore there is no Context to build the client from, so the pass ends at once
        // with only the end hook and no store call is made.
        if (ppCore == null) {
            PPLog.e("[onestore_retryUnfinishedTransaction()] ppCore or ppImpl is null");
            Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
            return;
        }

        // The init map must hold the license key under android_onestore_license_key; it is read
        // here only to build the client, while the application id is read again for each order
        // inside the query listener.
        final Map<String, Object> initExtraInfos = ((PPImpl) PPImpl.getInstanceIfValid()).getPurchaseInitMap();
        final PurchaseClient mPurchaseClient;
        // A new client is made for every call; because the local is final, the nested listeners
        // can still reach it after this method has returned.
        mPurchaseClient= new PurchaseClient(ppCore.getCtx(), (String) initExtraInfos.get("android_onestore_license_key"));

        //원스토어 서비스와 연결한다.
        mPurchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {
            // Runs after the service binds; all store work for this pass starts from here, so
            // nothing is queried before the connection exists.
            @Override
            public void onConnected() {
                PPLog.e("[onestore_retryUnfinishedTransaction()_connect] Service connected");

                // Each step is started from the previous step's success listener, which is what
                // enforces the order connect, billing support, purchase query, server
                // verification; a failure at any step stops the chain there.
                mPurchaseClient.isBillingSupportedAsync(5, new PurchaseClient.BillingSupportedListener() {
                    @Override
                    public void onSuccess() {
                        PPLog.e("[onestore_retryUnfinishedTransaction()_SupportAsync] success");
                        // Only the IN_APP product type is queried, so purchases of other product
                        // types are never retried by this pass.
                        mPurchaseClient.queryPurchasesAsync(5, IapEnum.ProductType.IN_APP.getType(), new PurchaseClient.QueryPurchaseListener() {


                            @Override
                            public void onSuccess(List<PurchaseData> list, String s) {
                                PPLog.e("[onestore_retryUnfinishedTransaction()_QueryAsync] onLoadPurchaseInApp() :: purchaseDataList - " + list.toString());
                                // objdata stays null until the first order has been added; it is
                                // dereferenced only after the non-empty check below, and any early
                                // return inside the loop leaves before that point.
                                JSONObject objdata = null;
                                JSONArray orderArray = new JSONArray();
                                if (!list.isEmpty()) { //미지급한 상품이 있다면(list가 비어있지 않다면)
                                    // Each purchase becomes one JSON entry appended to orderArray,
                                    // and objdata is rebuilt around that same array on every pass,
                                    // so after the loop it holds every order, e.g. two purchases
                                    // give {"orders":[{...},{...}]}.
                                    for (final PurchaseData purchasedata : list) {
                                        String orderId = purchasedata.getOrderId();
                                        String purchaseId = purchasedata.getPurchaseId();
                                        final String productId = purchasedata.getProductId();
                                        String packageName = purchasedata.getPackageName();
                                        try {
                                            JSONObject json = new JSONObject();
                                            try {
                                                // Read again for each order; both onestore_app_id
                                                // and storeInAppId are filled from the same
                                                // android_onestore_application_id entry, while appId
                                                // comes from PPCore's config.
                                                Map<String, Object> initExtraInfos = ((PPImpl) PPImpl.getInstanceIfValid()).getPurchaseInitMap();
                                                json.put("appId", PPCore.getInstance().getConfig().appId);
                                                json.put("onestore_app_id", (String) initExtraInfos.get("android_onestore_application_id"));
                                                json.put("storeId", productId);
                                                json.put("orderId", orderId);
                                                json.put("purchaseId", purchaseId);
                                                json.put("packageName", packageName);
                                                json.put("storeInAppId", (String) initExtraInfos.get("android_onestore_application_id"));
                                            }catch (Exception e) {
                                                e.printStackTrace();
                                                PPLog.e("[onestore_retryUnfinishedTransaction()_QueryAsync] JSON put fail1"+e.toString());
                                                Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                                                // This return leaves the whole onSuccess, not just
                                                // the loop, so a failure on any single order ends
                                                // the pass before anything is sent for verification,
                                                // even for orders that were built correctly.
                                                return;
                                            }

                                            // Added only after every field was put, so a
                                            // half-filled entry never reaches the array.
                                            orderArray.put(json);
                                            objdata = new JSONObject();
                                            objdata.put("orders", orderArray);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            PPLog.e("[onestore_retryUnfinishedTransaction()_QueryAsync] JSON put fail2"+e.toString());
                                            Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                                            return;
                                        }
                                    }
                                    // onestore verify


                                    PPCore.getInstance().requestOnestoreVerifyAfterPaymentV5(objdata.toString(), new ApiCallbackAdapter<List<IAPResult>>() {
                                        @Override
                                        public void onSuccess(List<IAPResult> iapResults) {
                                            PPLog.e("[onestore_retryUnfinishedTransaction()_NeonVerify] success");

                                            // An empty answer leaves nothing to report, so only
                                            // the end hook fires.
                                            if(iapResults.isEmpty()){
                                                PPLog.e("[onestore_retryUnfinishedTransaction()_NeonVerify] result is null");
                                                Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                                            }
                                            else{
                                                // Each result maps to exactly one
                                                // invokeOnRetryPurchase_onestore call in server
                                                // order; the last two arguments carry an error code
                                                // and its detail, both empty when getResult is true.
                                                for(IAPResult iapResult : iapResults){
                                                    PPLog.e("[onestore_retryUnfinishedTransaction()_NeonVerify] : " + iapResults.toString());
                                                    if(iapResult.getResult()){
                                                        JSONManager.invokeOnRetryPurchase_onestore(iapResult.getProductId(), "", iapResult.getProductType(), iapResult.getPayId(), iapResult.getDeveloperPayload(), iapResult.getUserPayload(), iapResult.getPurchaseToken(), iapResult.getTime(), false, iapResult.getOrderId(), iapResult.getPurchaseId(),"","");
                                                    }
                                                    else{
                                                        PPLog.e("NEON RetryUnfinishedregisterOnestoreMarketV5 result error! productId:"+ iapResult.getProductId());
                                                        // A non-zero wrong-member value selects
                                                        // API_ERR_PAY_WRONG_MEMBER and passes that value as
                                                        // text, e.g. 3 is sent as "3"; zero falls through to
                                                        // API_ERR_PAY_VERIFY with an empty detail.
                                                        if(iapResult.getWrongMember()!=0){
                                                            JSONManager.invokeOnRetryPurchase_onestore(iapResult.getProductId(), "", iapResult.getProductType(), iapResult.getPayId(), iapResult.getDeveloperPayload(), iapResult.getUserPayload(), iapResult.getPurchaseToken(), iapResult.getTime(), false, iapResult.getOrderId(), iapResult.getPurchaseId(),PayErrorCode.API_ERR_PAY_WRONG_MEMBER.code,String.valueOf(iapResult.getWrongMember()));
                                                        }
                                                        else{
                                                            JSONManager.invokeOnRetryPurchase_onestore(iapResult.getProductId(), "", iapResult.getProductType(), iapResult.getPayId(), iapResult.getDeveloperPayload(), iapResult.getUserPayload(), iapResult.getPurchaseToken(), iapResult.getTime(), false, iapResult.getOrderId(), iapResult.getPurchaseId(),PayErrorCode.API_ERR_PAY_VERIFY.code,"");
                                                        }
                                                    }

                                                }

                                                // Called once, after every item has been reported,
                                                // so the end hook follows all per-item calls of this
                                                // pass.
                                                Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                                            }

                                        }


                                        @Override
                                        public void onError(Throwable e) {
                                            // A failed verification request reports no items at
                                            // all, only that the pass has ended.
                                            PPLog.e("[onestore_retryUnfinishedTransaction()_NeonVerify] fail "+e.toString());
                                            Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                                        }
                                    });

                                } else { //미지급된 상품이 없다면
                                    // The store holds no owned in-app purchase, so there is
                                    // nothing to verify and only the end hook is called.
                                    Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                                    return;

                                }
                            }

                            //미지급 상품 조회에 실패했을 때
                            @Override
                            public void onError(IapResult iapResult) {
                                PPLog.e("[onestore_retryUnfinishedTransaction()_QueryAsync] 원스토어 미지급 상품 조회에 실패하였습니다. " + iapResult.toString());
                                // A failed purchase query ends the pass without reporting any
                                // item; the three special failure kinds below end it the same way.
                                Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                            }

                            @Override
                            public void onErrorRemoteException() {
                                PPLog.e("[onestore_retryUnfinishedTransaction()_QueryAsync] 원스토어 통신에 실패하였습니다.");
                                Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                            }

                            //비정상 앱에서 결제가 요청됐을 경우
                            @Override
                            public void onErrorSecurityException() {
                                PPLog.e("[onestore_retryUnfinishedTransaction()_QueryAsync] 비정상 앱에서 결제가 요청되었습니다");
                                Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                            }

                            //원스토어 인앱 서비스 앱이 업데이트가 필요한 경우
                            @Override
                            public void onErrorNeedUpdateException() {
                                PPLog.e("[onestore_retryUnfinishedTransaction()_QueryAsync] 원스토어 앱 업데이트가 필요합니다.");
                                Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                            }

                        });
                    }



                    @Override
                    public void onError(IapResult iapResult) {
                        // Billing not supported means no query is made; this and the other support
                        // failures below only end the pass.
                        PPLog.e("[onestore_retryUnfinishedTransaction()_SupportAsync] 원스토어 서비스 지원에 실패하였습니다. " + iapResult.toString());
                        Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                    }

                    @Override
                    public void onErrorRemoteException() {
                        PPLog.e("[onestore_retryUnfinishedTransaction()_SupportAsync] 원스토어 서비스와 연결을 할 수 없습니다");
                        Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                    }

                    @Override
                    public void onErrorSecurityException() {
                        PPLog.e("[onestore_retryUnfinishedTransaction()_SupportAsync] 비정상 앱에서 결제가 요청되었습니다");
                        Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                    }

                    @Override
                    public void onErrorNeedUpdateException() {
                        PPLog.e("[onestore_retryUnfinishedTransaction()_SupportAsync] 원스토어 앱 업데이트가 필요합니다.");
                        Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                    }

                });

            }

            @Override
            public void onDisconnected() {
                // Losing the connection ends the pass through the same end hook as every other
                // failure.
                PPLog.e("[Onestore_retryUnfinishedTransaction()_connect] Service disconnected");
                Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
            }

            @Override
            public void onErrorNeedUpdateException() {
                // A need-update reported at connect time also ends the pass before billing support
                // is checked.
                PPLog.e("[Onestore_retryUnfinishedTransaction()_connect] connect onError, 원스토어 서비스앱의 업데이트가 필요합니다.");
                Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
            }
        });
    }

    /**
     * Follows the same connect, support, query and verification chain as the no-argument overload.
     * Results are gathered into one list and handed once to JSONManager.invokeOnRetryPurchase
     * together with callback, and store or server failures after the client has been built pass
     * null instead of a list.
     */
    public static void retryUnfinishedTransaction(final PPCallback callback) {
        PPLog.e("[Onestore_retryUnfinishedTransaction(callback)]");

        final PPCore ppCore = PPCore.getInstance();
        if (ppCore == null) {
            PPLog.e("[onestore_retryUnfinishedTransaction(callback)] ppCore or ppImpl is null");
            Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
            return;
        }

        final Map<String, Object> initExtraInfos = ((PPImpl) PPImpl.getInstanceIfValid()).getPurchaseInitMap();

        final PurchaseClient mPurchaseClient;
        // Built from the same android_onestore_license_key entry as in the other overload; a new
        // client is connected for each call.
        mPurchaseClient= new PurchaseClient(ppCore.getCtx(), (String) initExtraInfos.get("android_onestore_license_key"));

        //원스토어 서비스와 연결한다.
        mPurchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {
            @Override
            public void onConnected() {
                PPLog.e("[onestore_retryUnfinishedTransaction(callback)_connect] Service connected");
                mPurchaseClient.isBillingSupportedAsync(5, new PurchaseClient.BillingSupportedListener() {
                    @Override
                    public void onSuccess() {
                        PPLog.e("[onestore_retryUnfinishedTransaction(callback)_support] SupportedAsync success");
                        // Only IN_APP purchases are queried, matching the other overload, so both
                        // report the same set of orders.
                        mPurchaseClient.queryPurchasesAsync(5, IapEnum.ProductType.IN_APP.getType(),  new PurchaseClient.QueryPurchaseListener() {


                            @Override
                            public void onSuccess(List<PurchaseData> list, String s) {
                                PPLog.e("[onestore_retryUnfinishedTransaction(callback)_queryAsync] onLoadPurchaseInApp() :: purchaseDataList - " + list.toString());
                                JSONObject objdata = null;
                                JSONArray orderArray = new JSONArray();
                                if (!list.isEmpty()) { //미지급한 상품이 있다면(list가 비어있지 않다면)
                                    // Builds one entry per owned purchase into a shared array, so
                                    // objdata after the loop carries every order in a single
                                    // {"orders":[...]} body.
                                    for (final PurchaseData purchasedata : list) {
                                        String orderId = purchasedata.getOrderId();
                                        String purchaseId = purchasedata.getPurchaseId();
                                        final String productId = purchasedata.getProductId();
                                        String packageName = purchasedata.getPackageName();

                                        try {
                                            JSONObject json = new JSONObject();
                                            try {
                                                // Re-read for each order; onestore_app_id and
                                                // storeInAppId both take the
                                                // android_onestore_application_id entry.
                                                Map<String, Object> initExtraInfos = ((PPImpl) PPImpl.getInstanceIfValid()).getPurchaseInitMap();
                                                json.put("appId", PPCore.getInstance().getConfig().appId);
                                                json.put("onestore_app_id", (String) initExtraInfos.get("android_onestore_application_id"));
                                                json.put("storeId", productId);
                                                json.put("orderId", orderId);
                                                json.put("purchaseId", purchaseId);
                                                json.put("packageName", packageName);
                                                json.put("storeInAppId", (String) initExtraInfos.get("android_onestore_application_id"));//appId
                                            }catch (Exception e) {
                                                e.printStackTrace();
                                                PPLog.e("[onestore_retryUnfinishedTransaction(callback)_queryAsync] JSONObject put catch1 "+e.toString());
                                                // A null list tells the callback that the pass
                                                // produced nothing; returning here also skips every
                                                // later order, so no verification request is sent.
                                                JSONManager.invokeOnRetryPurchase(null, callback);
                                                return;
                                            }

                                            orderArray.put(json);
                                            objdata = new JSONObject();
                                            // Wrapping the same growing array each time means only
                                            // the last objdata matters, and it holds all orders
                                            // appended so far.
                                            objdata.put("orders", orderArray);
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                            PPLog.e("[onestore_retryUnfinishedTransaction(callback)_queryAsync] JSONObject put catch2 "+e1.toString());
                                            JSONManager.invokeOnRetryPurchase(null, callback);
                                            return;
                                        }
                                    }
                                    // onestore verify

                                    PPCore.getInstance().requestOnestoreVerifyAfterPaymentV5(objdata.toString(), new ApiCallbackAdapter<List<IAPResult>>() {
                                        @Override
                                        public void onSuccess(List<IAPResult> iapResults) {
                                            PPLog.e("[onestore_retryUnfinishedTransaction(callback)_NeonVerify] success");
                                            if(iapResults.isEmpty()){
                                                PPLog.e("[onestore_retryUnfinishedTransaction(callback)_NeonVerify] result is null");
                                                // An empty server answer is reported to the callback
                                                // as null, the same value used for failures.
                                                JSONManager.invokeOnRetryPurchase(null, callback);
                                            }
                                            else{
                                                // Collects one map per verification result in server
                                                // order, so the callback receives successes and
                                                // rejections together in a single call.
                                                List<Map<String, Object>> listVerify = new ArrayList<Map<String, Object>>();

                                                for(IAPResult iapResult : iapResults){
                                                    PPLog.e("[onestore_retryUnfinishedTransaction(callback)_NeonVerify] : " + iapResults.toString());
                                                    if(iapResult.getResult()){
                                                        // Successful results get empty error code and
                                                        // detail, so a receiver can tell them from
                                                        // rejections by those two fields.
                                                        listVerify.add(JSONManager.makePurchaseItem_onestore(iapResult.getProductId(), "", iapResult.getProductType(), iapResult.getPayId(), iapResult.getDeveloperPayload(), iapResult.getUserPayload(), iapResult.getPurchaseToken(), iapResult.getTime(), false, iapResult.getOrderId(), iapResult.getPurchaseId(), "",""));
                                                    }
                                                    else{
                                                        PPLog.d("RetryUnfinishedRegisterMarketV3 result false! " + "productId:" + iapResult.getProductId());
                                                        if(iapResult.getWrongMember()!=0){
                                                            // Same rule as the no-argument overload: a non-zero
                                                            // wrong-member value gives API_ERR_PAY_WRONG_MEMBER
                                                            // with the value as text, e.g. 2 becomes "2";
                                                            // otherwise API_ERR_PAY_VERIFY with an empty detail.
                                                            listVerify.add(JSONManager.makePurchaseItem_onestore(iapResult.getProductId(), "", iapResult.getProductType(), iapResult.getPayId(), iapResult.getDeveloperPayload(), iapResult.getUserPayload(), iapResult.getPurchaseToken(), iapResult.getTime(), false, iapResult.getOrderId(), iapResult.getPurchaseId(),PayErrorCode.API_ERR_PAY_WRONG_MEMBER.code,String.valueOf(iapResult.getWrongMember())));
                                                        }
                                                        else{
                                                            listVerify.add(JSONManager.makePurchaseItem_onestore(iapResult.getProductId(), "", iapResult.getProductType(), iapResult.getPayId(), iapResult.getDeveloperPayload(), iapResult.getUserPayload(), iapResult.getPurchaseToken(), iapResult.getTime(), false, iapResult.getOrderId(), iapResult.getPurchaseId(),PayErrorCode.API_ERR_PAY_VERIFY.code,""));

                                                        }
                                                    }

                                                }

                                                // Delivered once after the loop; this overload does
                                                // not call Utility's end hook on this path.
                                                JSONManager.invokeOnRetryPurchase(listVerify, callback);
                                            }

                                        }


                                        @Override
                                        public void onError(Throwable e) {
                                            PPLog.e(e.toString());
                                            PPLog.e("[onestore_retryUnfinishedTransaction(callback)_NeonVerify] fail "+e.toString());
                                            // A failed verification request reports null, so the
                                            // callback gets no items even when orders were sent.
                                            JSONManager.invokeOnRetryPurchase(null, callback);
                                        }
                                    });
                                } else { //미지급된 상품이 없다면
                                    Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                                    return;

                                }
                            }

                            //미지급 상품 조회에 실패했을 때
                            @Override
                            public void onError(IapResult iapResult) {
                                PPLog.e("[onestore_retryUnfinishedTransaction(callback)_queryAsync] 원스토어 미지급 상품 조회에 실패하였습니다. " + iapResult.toString());
                                // Each query failure, including the three special kinds below,
                                // hands null to the callback and stops the chain.
                                JSONManager.invokeOnRetryPurchase(null, callback);
                            }

                            @Override
                            public void onErrorRemoteException() {
                                PPLog.e("[onestore_retryUnfinishedTransaction(callback)_queryAsync] 원스토어 통신에 실패하였습니다.");
                                JSONManager.invokeOnRetryPurchase(null, callback);
                            }

                            //비정상 앱에서 결제가 요청됐을 경우
                            @Override
                            public void onErrorSecurityException() {
                                PPLog.e("[onestore_retryUnfinishedTransaction(callback)_queryAsync] 비정상 앱결제가 요청되었습니다.");
                                JSONManager.invokeOnRetryPurchase(null, callback);
                            }

                            //원스토어 인앱 서비스 앱이 업데이트가 필요한 경우
                            @Override
                            public void onErrorNeedUpdateException() {
                                PPLog.e("[onestore_retryUnfinishedTransaction(callback)_queryAsync] 원스토어 앱 업데이트가 필요합니다.");
                                JSONManager.invokeOnRetryPurchase(null, callback);
                            }

                        });
                    }

                    @Override
                    public void onError(IapResult iapResult) {
                        PPLog.e("[onestore_retryUnfinishedTransaction(callback)_support] 원스토어 서비스 지원에 실패하였습니다. " + iapResult.toString());
                        // Without billing support no purchases are queried; this and the other
                        // support failures report null.
                        JSONManager.invokeOnRetryPurchase(null, callback);
                    }

                    @Override
                    public void onErrorRemoteException() {
                        PPLog.e("[onestore_retryUnfinishedTransaction(callback)_support] 원스토어 서비스와 연결을 할 수 없습니다");
                        JSONManager.invokeOnRetryPurchase(null, callback);
                    }

                    @Override
                    public void onErrorSecurityException() {
                        PPLog.e("[onestore_retryUnfinishedTransaction(callback)_support] 비정상 앱에서 결제가 요청되었습니다");
                        JSONManager.invokeOnRetryPurchase(null, callback);
                    }

                    @Override
                    public void onErrorNeedUpdateException() {
                        PPLog.e("[onestore_retryUnfinishedTransaction(callback)_support] 원스토어 앱 업데이트가 필요합니다.");
                        JSONManager.invokeOnRetryPurchase(null, callback);
                    }
                });

            }

            @Override
            public void onDisconnected() {
                PPLog.e("[onestore_retryUnfinishedTransaction(callback)_connect] Service disconnected");
                // A lost connection reports null in the same way as the other failures.
                JSONManager.invokeOnRetryPurchase(null, callback);
            }

            @Override
            public void onErrorNeedUpdateException() {
                PPLog.e("[onestore_retryUnfinishedTransaction(callback)_connect] connect onError, 원스토어 서비스앱의 업데이트가 필요합니다.");
                // A need-update at connect time reports null before any billing check runs.
                JSONManager.invokeOnRetryPurchase(null, callback);
            }
        });
    }

    /**
     * Closes one purchase on two independent fronts: a server finish for payId through PPCore, and
     * a store consume of the owned purchase whose order id equals orderId. Neither waits for the
     * other, and both outcomes are only logged, so the caller receives no success or failure
     * signal.
     */
    public static void finishPurchase(final String orderId, final String payId) { //원스토어 finishTransaction()
        PPLog.e("[onestore_finish]");
        PPLog.e("[onestore_finish_consumeAsync] 인자로 들어온 "+orderId);


        final PPCore ppCore = PPCore.getInstance();
        // Without PPCore neither the server finish nor the store consume is attempted.
        if (ppCore == null) {
            PPLog.e("[onestore_finish] ppCore or ppImpl is null");
            Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
            return;
        }

        // A null payId skips only the server finish; the store consume below still runs on orderId
        // alone.
        if(payId!=null) {
            PPCore.getInstance().finishPurchase(payId,new ApiCallbackAdapter<Boolean>(){
                @Override
                public void onError(Throwable e) {
                    // Calls through to ApiCallbackAdapter's own handling before logging the failed
                    // pay id.
                    super.onError(e);
                    PPLog.e("[onestore_finish_neonserver] Onestore finishPurchase error! pay_id:" + payId);
                }

                @Override
                public void onSuccess(Boolean object) {
                    // Calls through to the adapter's handling as well; the returned Boolean is not
                    // inspected.
                    super.onSuccess(object);
                    PPLog.e("[onestore_finish_neonserver] Onestore finishPurchase success! pay_id:" + payId);
                }
            });
        }

        // The try covers reading the init map, building the client and starting connect;
        // exceptions thrown by listeners that run after connect has returned are not caught here.
        try {
            PPLog.e("[onestore_finish_line_1]");
            final Map<String, Object> initExtraInfos = ((PPImpl) PPImpl.getInstanceIfValid()).getPurchaseInitMap();
            PPLog.e("[onestore_finish_line_2]");

            final PurchaseClient mPurchaseClient;
            // Built from the same license key entry as the retry paths; a new client is connected
            // for each finish call.
            mPurchaseClient= new PurchaseClient(ppCore.getCtx(), (String) initExtraInfos.get("android_onestore_license_key"));
            PPLog.e("[onestore_finish_line_3]");

            //원스토어 서비스와 연결한다.
            mPurchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {
                @Override
                public void onConnected() {
                    PPLog.e("[onestore_finish_line_4]");

                    // Consuming follows the same connect, support, query chain as the retries,
                    // because the PurchaseData handed to consumeAsync is taken from the query
                    // result rather than built from orderId.
                    mPurchaseClient.isBillingSupportedAsync(5, new PurchaseClient.BillingSupportedListener() {
                        @Override
                        public void onSuccess() {

                            PPLog.e("[onestore_finish_line_5]");

                            if ( mPurchaseClient == null ) {
                                PPLog.e("[onestore_finish_support] PurchaseClient is not initialized");
                                return;
                            }

                            // Only IN_APP purchases are searched, so an orderId belonging to
                            // another product type finds no match.
                            mPurchaseClient.queryPurchasesAsync(5, IapEnum.ProductType.IN_APP.getType(), new PurchaseClient.QueryPurchaseListener() {
                                @Override
                                public void onSuccess(List<PurchaseData> list, String s) {
                                    PPLog.e("[onestore_finish_line_6]");
                                    // Every owned purchase is compared, e.g. a list of three with
                                    // one match starts one consume and logs the no-match message
                                    // for the other two; an empty list starts nothing and logs
                                    // nothing further.
                                    for(PurchaseData purchase : list) {
                                        // Matching is exact string equality on the order id, so a
                                        // null orderId argument matches no purchase.
                                        if (purchase.getOrderId().equals(orderId)) {
                                            // we find the orderId. call consume


                                            mPurchaseClient.consumeAsync(5,
                                                    purchase,
                                                    new PurchaseClient.ConsumeListener() {
                                                        // Consume success and each failure kind below are
                                                        // only logged; nothing reaches the caller or the
                                                        // server.
                                                        @Override
                                                        public void onSuccess(PurchaseData purchaseData) {
                                                            PPLog.e( "[onestore_finish_consumeAsync] Consume success!!!~" );
                                                        }

                                                        @Override
                                                        public void onError(IapResult iapResult) {
                                                            PPLog.e( "[onestore_finish_consumeAsync] " + iapResult.toString() );
                                                        }

                                                        @Override
                                                        public void onErrorRemoteException() {
                                                            PPLog.e( "[onestore_finish_consumeAsync] 원스토어 원격 통신 실패" );
                                                        }

                                                        @Override
                                                        public void onErrorSecurityException() {
                                                            PPLog.e( "[onestore_finish_consumeAsync] 원스토어 보안 검증 실패" );
                                                        }

                                                        @Override
                                                        public void onErrorNeedUpdateException() {
                                                            PPLog.e( "[onestore_finish_consumeAsync] 원스토어 업데이트 요망" );
                                                        }
                                                    });
                                        } // if orderId matches
                                        else{
                                            PPLog.e("[onestore_finish_consumeAsync] "+orderId);
                                            PPLog.e("[onestore_finish_consumeAsync] 일치하는 orderId가 없다");
                                        }
                                    } // for
                                } // onSuccess

                                @Override
                                public void onError(IapResult iapResult) {
                                    // Query failures are logged only, so no consume is attempted
                                    // and the purchase stays in the store's owned list.
                                    PPLog.e("[onestore_finish_queryPurchase] "+iapResult.toString());
                                }

                                @Override
                                public void onErrorRemoteException() {
                                    PPLog.e("[onestore_finish_queryPurchase] 원스토어 원격 통신 실패");
                                }

                                @Override
                                public void onErrorSecurityException() {
                                    PPLog.e("[onestore_finish_queryPurchase] 원스토어 보안 검증 실패");
                                }

                                @Override
                                public void onErrorNeedUpdateException() {
                                    PPLog.e("[onestore_finish_queryPurchase] 원스토어 업데이트 요망");
                                }

                            });
                        }

                        @Override
                        public void onError(IapResult iapResult) {
                            // Without billing support the purchase query is never made; this and
                            // the failures below are only logged.
                            PPLog.e("[onestore_finish_support] onError, " + iapResult.toString());
                        }

                        @Override
                        public void onErrorRemoteException() {
                            PPLog.e("[onestore_finish_support] 원스토어 서비스와 연결을 할 수 없습니다");
                        }

                        @Override
                        public void onErrorSecurityException() {
                            PPLog.e("[onestore_finish_support] 비정상 앱에서 결제가 요청되었습니다");
                        }

                        @Override
                        public void onErrorNeedUpdateException() {
                            PPLog.e("[onestore_finish_support] 원스토어앱 업데이트가 필요합니다.");
                        }

                    });

                }

                @Override
                public void onDisconnected() {
                    // A lost connection is logged only; unlike the retry paths, no delegate or
                    // callback is told.
                    PPLog.e("[onestore_finish_connect] 바인딩 실패");
                }

                @Override
                public void onErrorNeedUpdateException() {
                    // A need-update at connect time is logged only and stops the chain before the
                    // billing check.
                    PPLog.e("[onestore_finish_connect] 원스토어앱 업데이트가 필요합니다.");
                }
            });
        }
        catch(Exception e){
            // Logs the setup exception; the server finish requested above may already be under way
            // and is not affected.
            e.printStackTrace();
            PPLog.e(e.toString());
            PPLog.e("[Onestore finish] Exception");
        }

    }
}
