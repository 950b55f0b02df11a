/*
 * Turns SDK results and failures into JSON strings and hands them to the game. Successes take the
 * form {"response_code":0,"value":...} through composeDelegateMsgWithValue. Failures take the form
 * {"response_code":...,"message":...} through composeDelegateMsg, which picks the code from the
 * throwable's type. Login and logout go through answer, which prefers a callback registered in
 * CallbackManager under the call's key and otherwise uses deliver. Price, purchase and inspection
 * events always use deliver, while the export and request methods call the callback they are
 * given. deliver looks up the current PPImpl on every event, so a delegate set later takes effect
 * at the next event.
 */
package com.brareno.ui.internal;

import com.brareno.core.PPCallback;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the JSON that the game gets and delivers it: to the waiting callback when there is one,
 * else to the PPDelegate, else to Unity.
 */
public class JSONManager {

    /**
     * {"response_code":code,"value":value}; a value that is JSON is embedded as JSON.
     */
    public static String composeDelegateMsgWithValue(int code, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put("response_code", code);
            // toJsonValue decides whether value is embedded as parsed JSON or as a plain string.
            // For example, value {"a":1} gives {"response_code":0,"value":{"a":1}}, while "true"
            // stays the string "true".
            json.put("value", toJsonValue(value));
        } catch (JSONException e) {
            // On a JSONException the method still returns what was put so far, so the message may
            // lack the value key.
            PPLog.e("composeDelegateMsgWithValue", e);
        }
        return json.toString();
    }

    /**
     * {"response_code":<error code>,"message":...} plus the exception's and the caller's extras.
     */
    public static String composeDelegateMsg(Throwable e, Map<String, Object> extra) {
        JSONObject json = new JSONObject();
        try {
            // This is the code for a null or unlisted throwable; a plain RuntimeException, for
            // instance, ends up as API_ERR_UNKNOWN.
            Object code = ErrorCode.API_ERR_UNKNOWN.code;
            if (e instanceof RequestFailException) {
                code = ((RequestFailException) e).code;
            } else if (e instanceof MarketFailException) {
                code = ((MarketFailException) e).resultCode;
                // The market exception's extras go in before response_code and message, so keys
                // with those names from the exception are overwritten below.
                putAll(json, ((MarketFailException) e).extra);
            } else if (e instanceof TimeoutException) {
                code = ErrorCode.API_ERR_TIMEOUT.code;
            }
            json.put("response_code", code);
            // A null throwable gives an empty message, and a null getMessage() becomes the string
            // "null" through String.valueOf.
            json.put("message", e == null ? "" : String.valueOf(e.getMessage()));
            // The caller's extras go in last and replace any key already present, response_code
            // included; invokeOnRetryPurchase relies on this to add an empty "value" array.
            putAll(json, extra);
        } catch (JSONException ex) {
            PPLog.e("composeDelegateMsg", ex);
        }
        return json.toString();
    }

    /**
     * Copies each entry into json, replacing keys that already exist; a null map adds nothing.
     */
    private static void putAll(JSONObject json, Map<String, Object> map) throws JSONException {
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Parses value only when its trimmed text starts with { or [. Text that then fails to parse,
     * and every other string, is returned as the original untrimmed value. A null value becomes
     * JSONObject.NULL so the "value" key is still written, as null.
     */
    private static Object toJsonValue(String value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        String trimmed = value.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            try {
                return new JSONTokener(trimmed).nextValue();
            } catch (JSONException e) {
                return value;
            }
        }
        return value;
    }

    /**
     * An event with no callback: to the PPDelegate when one is set, else to Unity.
     */
    private static void deliver(String event, String json) {
        PPLog.d("pplus_event", event + " " + json);
        // When no valid PPImpl exists or it has no delegate, the event goes to UnityMessageToMain
        // instead, so each event reaches exactly one receiver.
        PPImpl impl = (PPImpl) PPImpl.getInstanceIfValid();
        PPDelegate delegate = impl == null ? null : impl.getDelegate();
        if (delegate != null) {
            delegate.onEvent(event, json);
        } else {
            UnityMessageSender.UnityMessageToMain(event, json);
        }
    }

    private static void answer(String key, String event, boolean success, String json) {
        // A callback found under key gets onSuccess or onError according to success. With none,
        // success shows only in the event name (OnLogin versus OnLoginFail), since deliver has no
        // error channel.
        PPCallback callback = CallbackManager.pop(key);
        if (callback == null) {
            deliver(event, json);
        } else if (success) {
            callback.onSuccess(json);
        } else {
            callback.onError(json);
        }
    }

    // ---------------------------------------------------------------- login and logout

    public static void invokeOnLogin() {
        // The login result JSON from PPCore is embedded as the value, so an object string arrives
        // as a nested object.
        answer(CallbackManager.LOGIN, "OnLogin", true, composeDelegateMsgWithValue(0, PPCore.getInstance().getJsonLoginResult()));
    }

    public static void invokeOnLoginFail(Throwable e) {
        answer(CallbackManager.LOGIN, "OnLoginFail", false, composeDelegateMsg(e, null));
    }

    public static void invokeOnLogout() {
        // toJsonValue keeps "true" a string, so logout success carries "true" and not a boolean.
        answer(CallbackManager.LOGOUT, "OnLogout", true, composeDelegateMsgWithValue(0, "true"));
    }

    public static void invokeOnLogoutFail(Throwable e) {
        answer(CallbackManager.LOGOUT, "OnLogoutFail", false, composeDelegateMsg(e, null));
    }

    public static void invokeOnInspection(boolean inspection) {
        // Inspection has no callback key and always goes through deliver.
        deliver("OnInspection", composeDelegateMsgWithValue(0, String.valueOf(inspection)));
    }

    // ---------------------------------------------------------------- calls with a callback

    public static void invokeOnExportContacts(Long exportId, PPCallback callback) {
        // callback is used without a null check, so callers must pass one; a null exportId gives
        // the string "null".
        callback.onSuccess(composeDelegateMsgWithValue(0, String.valueOf(exportId)));
    }

    public static void invokeOnExportContactsFail(Throwable e, PPCallback callback) {
        callback.onError(composeDelegateMsg(e, null));
    }

    public static void invokeOnRequest(String path, String extraInfo, String result, PPCallback callback) {
        if (callback != null) {
            try {
                // The success message is re-parsed so path and extra_info can sit beside
                // response_code and value. A null callback drops the result, and on a
                // JSONException the callback is not called.
                JSONObject json = new JSONObject(composeDelegateMsgWithValue(0, result));
                json.put("path", path);
                json.put("extra_info", extraInfo);
                callback.onSuccess(json.toString());
            } catch (JSONException e) {
                PPLog.e("invokeOnRequest", e);
            }
        }
    }

    public static void invokeOnRequestFail(String path, String extraInfo, Throwable e, PPCallback callback) {
        if (callback != null) {
            // path and extra_info become top-level keys of the error JSON next to response_code
            // and message.
            callback.onError(composeDelegateMsg(e, Util.newMap("path", path, "extra_info", extraInfo)));
        }
    }

    // ---------------------------------------------------------------- prices

    /**
     * productList holds sku, micro price and price for each SKU found.
     */
    public static void invokeOnLocalPrice(ArrayList productList, String currencyCode) {
        try {
            JSONArray products = new JSONArray();
            // Reads the flat list in steps of three, and i + 2 < size drops an incomplete trailing
            // group. For example, seven entries give two products from indices 0 to 5, and entry 6
            // is ignored.
            for (int i = 0; i + 2 < productList.size(); i += 3) {
                JSONObject product = new JSONObject();
                product.put("sku", productList.get(i));
                product.put("micro_price", productList.get(i + 1));
                product.put("price", productList.get(i + 2));
                products.put(product);
            }
            JSONObject value = new JSONObject();
            value.put("currency", currencyCode);
            value.put("products", products);
            // The value object is passed as a string and re-parsed by toJsonValue, so it arrives
            // nested: {"response_code":0,"value":{"currency":...,"products":[...]}}.
            deliver("OnLocalPrice", composeDelegateMsgWithValue(0, value.toString()));
        } catch (JSONException e) {
            PPLog.e("invokeOnLocalPrice", e);
        }
    }

    public static void invokeOnLocalPriceFail(String storeInAppId, MarketFailException e) {
        // product_id tells the receiver which SKU's price lookup failed.
        deliver("OnLocalPriceFail", composeDelegateMsg(e, Util.newMap("product_id", storeInAppId)));
    }

    // ---------------------------------------------------------------- purchases

    public static Map<String, Object> makePurchaseItem(String productId, String orderId, String productType, String payId,
                                                       String developerPayload, String userPayload, String purchaseToken,
                                                       long time, boolean isRestore, String errorCode, String errorDetail) {
        // Each parameter maps to one key; time is boxed as a Long and is_restore as a Boolean, so
        // they come out as a JSON number and boolean.
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("product_id", productId);
        item.put("order_id", orderId);
        item.put("product_type", productType);
        item.put("pay_id", payId);
        item.put("developer_payload", developerPayload);
        item.put("user_payload", userPayload);
        item.put("purchase_token", purchaseToken);
        item.put("time", time);
        item.put("is_restore", isRestore);
        item.put("error_code", errorCode);
        item.put("error_detail", errorDetail);
        return item;
    }

    /**
     * The ONE store item: its own order id and purchase id take the place of the Google order id.
     */
    public static Map<String, Object> makePurchaseItem_onestore(String productId, String orderId, String productType, String payId,
                                                                String developerPayload, String userPayload, String purchaseToken,
                                                                long time, boolean isRestore, String onestoreOrderId, String purchaseId,
                                                                String errorCode, String errorDetail) {
        // The onestore order id goes into the order_id slot, so order_id carries onestoreOrderId;
        // purchase_id is the one key added on top.
        Map<String, Object> item = makePurchaseItem(productId, onestoreOrderId, productType, payId, developerPayload, userPayload,
                purchaseToken, time, isRestore, errorCode, errorDetail);
        item.put("purchase_id", purchaseId);
        return item;
    }

    private static String itemMsg(Map<String, Object> item) {
        // A null or empty error_code means success: code 0 with the item as value. Otherwise
        // response_code is the error string itself, so error_code "X" gives
        // {"response_code":"X","value":{...}}, a string and not an int.
        String errorCode = (String) item.get("error_code");
        JSONObject value = new JSONObject(item);
        if (errorCode == null || errorCode.isEmpty()) {
            return composeDelegateMsgWithValue(0, value.toString());
        }
        try {
            JSONObject msg = new JSONObject();
            msg.put("response_code", errorCode);
            msg.put("value", value);
            return msg.toString();
        } catch (JSONException e) {
            // If building the wrapper fails, the bare item JSON is returned without response_code.
            return value.toString();
        }
    }

    public static void invokeOnPurchase(String productId, String orderId, String productType, String payId, String developerPayload,
                                        String userPayload, String purchaseToken, long time, boolean isRestore) {
        // The empty error code and detail make itemMsg report success with code 0.
        deliver("OnPurchase", itemMsg(makePurchaseItem(productId, orderId, productType, payId, developerPayload, userPayload,
                purchaseToken, time, isRestore, "", "")));
    }

    public static void invokeOnPurchase_onestore(String productId, String orderId, String productType, String payId,
                                                 String developerPayload, String userPayload, String purchaseToken, long time,
                                                 boolean isRestore, String onestoreOrderId, String purchaseId) {
        // Same success path as invokeOnPurchase, with the onestore ids in the item.
        deliver("OnPurchase", itemMsg(makePurchaseItem_onestore(productId, orderId, productType, payId, developerPayload,
                userPayload, purchaseToken, time, isRestore, onestoreOrderId, purchaseId, "", "")));
    }

    public static void invokeOnPurchaseFail(String productId, long time, MarketFailException e) {
        Map<String, Object> extra = Util.newMap("product_id", productId);
        // time and product_id become top-level keys of the error JSON, beside the market
        // exception's own extras.
        extra.put("time", time);
        deliver("OnPurchaseFail", composeDelegateMsg(e, extra));
    }

    public static void invokeOnRetryPurchase(String productId, String orderId, String productType, String payId, String developerPayload,
                                             String userPayload, String purchaseToken, long time, boolean isRestore,
                                             String errorCode, String errorDetail) {
        // A retried purchase may carry an error code, which itemMsg then uses as response_code.
        deliver("OnRetryPurchase", itemMsg(makePurchaseItem(productId, orderId, productType, payId, developerPayload, userPayload,
                purchaseToken, time, isRestore, errorCode, errorDetail)));
    }

    public static void invokeOnRetryPurchase_onestore(String productId, String orderId, String productType, String payId,
                                                      String developerPayload, String userPayload, String purchaseToken, long time,
                                                      boolean isRestore, String onestoreOrderId, String purchaseId,
                                                      String errorCode, String errorDetail) {
        deliver("OnRetryPurchase", itemMsg(makePurchaseItem_onestore(productId, orderId, productType, payId, developerPayload,
                userPayload, purchaseToken, time, isRestore, onestoreOrderId, purchaseId, errorCode, errorDetail)));
    }

    /**
     * The recovered purchases in one answer; null means nothing could be recovered.
     */
    public static void invokeOnRetryPurchase(List<Map<String, Object>> items, PPCallback callback) {
        // Null items answer onError with API_ERR_PAY_NEED_VERIFY and an empty "value" array, so
        // the receiver always finds a value key. callback is used without a null check on both
        // paths.
        if (items == null) {
            callback.onError(composeDelegateMsg(new MarketFailException(ErrorCode.API_ERR_PAY_NEED_VERIFY),
                    Util.newMap("value", new JSONArray())));
            return;
        }
        JSONArray array = new JSONArray();
        for (Map<String, Object> item : items) {
            // Each item map becomes one JSON object; an empty list still succeeds with value [].
            array.put(new JSONObject(item));
        }
        // The array string starts with [, so toJsonValue embeds it as a real JSON array.
        callback.onSuccess(composeDelegateMsgWithValue(0, array.toString()));
    }

    public static void invokeOnRetryUnfinishedPurchaseEnd() {
        // The empty string starts with neither { nor [, so the value stays "".
        deliver("OnRetryUnfinishedPurchaseEnd", composeDelegateMsgWithValue(0, ""));
    }
}
