/*
 * Implements the SDK's UI-facing facade over PPCore. initialize builds one instance and keeps it
 * in a static field. Most public methods either start an activity (purchase, login, customer
 * center, policy and terms screens) or forward to PPCore, turning its typed callbacks into JSON
 * strings for a PPCallback. setProperties parses a JSON property string into a map, and
 * setPropertiesToCore folds that map into a new PPConfig, schedules a crack-app scan and sends the
 * install referrer until the server has accepted it. After login, loginProcess and
 * loginPostProcessWithGlobal start push registration: an FCM token is fetched and registered, then
 * topic subscriptions are reconciled against the server's lists and the stored advertising
 * consent. Login screens and logout share CallbackManager slots, so while a slot is held, further
 * calls for it are dropped.
 */
package com.brareno.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.JsonObject;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.PPCallback;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.PlatformCode;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.ReferrerReceiver;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Inspection;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.device.PPDevice;
import com.brareno.google.android.gcm.GCMRegistrar;
import com.brareno.push.PPPushRemote;
import com.brareno.ui.activity.PPCustomerCenter;
import com.brareno.ui.activity.PPPurchaseActivity;
import com.brareno.ui.activity.PPPurchaseGoogleLocalPrice;
import com.brareno.ui.activity.PPPurchaseGoogleLocalPrice_port;
import com.brareno.ui.activity.PPTermsAndPolicy;
import com.brareno.ui.activity.login.GamePlayLogin;
import com.brareno.ui.activity.login.GamePlayLogin_DMQ;
import com.brareno.ui.activity.login.PPPublisherPolicy;
import com.brareno.ui.billing.onestore.OnestoreUtil;
import com.brareno.ui.dialog.PPInspectionDialog;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.GoogleplayUtil;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.LoginAsyncTask;
import com.brareno.ui.internal.ResourceUtil;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PPImpl implements PP {

    public static final String ADIDPREFKEY = "adid_preference_key";
    /**
     * ISUSEDKEY lives in the REFPREFKEY preferences file that sendReferrer reads. It holds
     * "app_is_used" once the server has accepted the referrer; until then the default
     * "app_is_not_used" applies.
     */
    public static final String ISUSEDKEY = "is_used_key";
    public static final String ADIDKEY = "adid_key";
    public static final String REFPREFKEY = "referrer_preference_key";

    public static final int RESULT_OK_ALREADY_PURCHASED = 1123899;
    public static final int RESULT_CODE_DISCONNECTED_PURCHASE_TRANSACTION = 1123900;
    public static final int RESULT_CODE_ERR_MOBILE_GAMEAUTH = 1123901;

    private static Inspection inspectionCache;
    private static PP instance;
    public static boolean loginAPICalled = false;
    public static boolean dashboardAPIalled = false;
    /**
     * Static, so it outlives instances. setPropertiesToCore overwrites it from the
     * enable_camera_gallery_profile property.
     */
    public static boolean enableCameraGalleryProfile = true;

    /**
     * Not assigned until setMainDelegate runs, so getDelegate returns null before that.
     */
    private PPDelegate delegate;
    /**
     * Store identifiers for the purchase flow. setPropertiesToCore puts store keys into whichever
     * map is current, so a later initializePurchase call replaces those entries along with
     * everything else.
     */
    private Map<String, Object> purchaseInitMap = new HashMap<String, Object>();

    /**
     * PPUi 인스턴스를 얻어옴. 초기화가 안되어있다면 null리턴.
     *
     * @return instance PPUi
     */
    public synchronized static PP getInstanceIfValid() {
        // Synchronized on the class, the same lock initialize holds while it swaps the instance,
        // so a reader never sees a half-finished swap.
        return instance;
    }

    /**
     * Private, so instances come only from initialize. PPCore starts on the QA server with app id
     * 1. setProperties later rebuilds the config and keeps every field the property map does not
     * override.
     */
    private PPImpl(Context ctx, Handler handler) {
        Log.i("pplus_ui", String.format("PP-Ui initialize, Version : %s", "1.8 200427"));
        // This only posts a task to the main looper, so the class load it performs happens after
        // this constructor returns, not inline.
        errorHandlingForUnity(); // unity error 처리를 위한 트릭

        PPConfig.OptionalConfig opConfig = new PPConfig.OptionalConfig();
        PPConfig defaultConfig = new PPConfig(1L, "test_app_key",
                "test_app_secret", PPConfig.ApiServer.QA,
                false, opConfig);
        // getAdvertisingID below reads from PPCore.getInstance(), so the core has to be
        // initialised before that call.
        PPCore.init(ctx, defaultConfig, handler, delegate);
        ResourceUtil.init(ctx);

        // 초기화 시점에 inspectionCache 클리어한다.
        inspectionCache = null;

        // The returned id is discarded. Any exception from the core is caught inside
        // getAdvertisingID and logged, so construction does not fail on it.
        getAdvertisingID();
    }


    /**
     * Replaces the map reference itself: the caller's map is kept as given, and later
     * setPropertiesToCore calls write store keys into it.
     */
    public void initializePurchase(Map<String, Object> map) {
        purchaseInitMap = map;
    }


    public Map<String, Object> getPurchaseInitMap() {
        return purchaseInitMap;
    }


    /**
     * Plain purchase with the first-pay flag set to false and no payload.
     */
    @Override
    public boolean purchase(Activity act, String storeInAppId) {
        return this.purchase(act, storeInAppId, false);
    }

    /**
     * Returns false without starting anything when PPCore reports no login. Otherwise it launches
     * PPPurchaseActivity with the in-app id and first-pay flag as extras and returns true. True
     * only means the screen was started, not that the purchase succeeded.
     */
    @Override
    public boolean purchase(Activity act, String storeInAppId, boolean isFirstPay) {
        boolean started;
        if (!PPCore.getInstance().isLoggedIn()) {
            PPLog.e("pplus", "you should log in brareno first, to call PP api");
            started = false;
        } else {
            Intent i = new Intent(act, PPPurchaseActivity.class);
            i.putExtra("INAPP_ID", storeInAppId);
            i.putExtra("FIRST_PAY_YN", isFirstPay);
            act.startActivity(i);
            started = true;
        }

        return started;
    }

    /**
     * Same login gate as the other overloads. This one always sends FIRST_PAY_YN false and adds
     * USER_PAYLOAD.
     */
    @Override
    public boolean purchase(Activity act, String storeInAppId, String userPayload) {
        boolean started = false;
        if (!PPCore.getInstance().isLoggedIn()) {
            PPLog.e("pplus", "you should log in brareno first, to call PP api");
        } else {
            Intent i = new Intent(act, PPPurchaseActivity.class);
            i.putExtra("INAPP_ID", storeInAppId);
            i.putExtra("FIRST_PAY_YN", false);
            i.putExtra("USER_PAYLOAD", userPayload);
            act.startActivity(i);
            started = true;
        }
        return started;
    }


    /**
     * Fullest overload: besides the payload it adds the ci and ci_issue_date extras. A null
     * argument is put as a null extra rather than being rejected here.
     */
    @Override
    public boolean purchase(Activity act, String storeInAppId, boolean isFirstPay, String userPayload, String ci, String ciIssueDate) {
        boolean started;
        if (!PPCore.getInstance().isLoggedIn()) {
            PPLog.e("pplus", "you should log in brareno first, to call PP api");
            started = false;
        } else {
            Intent i = new Intent(act, PPPurchaseActivity.class);
            i.putExtra("INAPP_ID", storeInAppId);
            i.putExtra("FIRST_PAY_YN", isFirstPay);
            i.putExtra("USER_PAYLOAD", userPayload);
            i.putExtra("ci", ci);
            i.putExtra("ci_issue_date", ciIssueDate);
            act.startActivity(i);
            started = true;
        }
        return started;
    }


    /**
     * Equivalent to finishPurchase(purchaseId, null). The id is treated as a transaction id, so an
     * empty one throws IllegalArgumentException there.
     */
    @Override
    @Deprecated
    public void finishPurchase(String purchaseId) {
        finishPurchase(purchaseId, null);
    }

    /**
     * A null callback selects the Utility overload without a callback. loginProcess and
     * loginPostProcessWithGlobal call it that way after login.
     */
    @Override
    public void retryUnfinishedPurchase(PPCallback callback) {
        if (callback == null) {
            Utility.checkUnfinishedTransaction();
        } else {
            Utility.checkUnfinishedTransaction(callback);
        }
    }


    /**
     * Decides whether the inspection banner shows. Routine "N" reports no inspection. Otherwise,
     * type "all" or neonLive "N" fetches the banner detail for everyone, and in all other cases
     * the config app id is matched against appIds. Example: appIds "[\"10\",\"20\"]" with app id
     * 20 goes to getBannerVoidList, while app id 30 reports no inspection.
     */
    @Override
    public void getBannerRoutine(final Activity act) {
        PPLog.e("[Banner] getBannerRoutine 호출");
        PPCore.getInstance().getBannerRoutine(
                new ApiCallbackAdapter<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject result) {
                        PPLog.e("getBannerRoutine Success: " + result.toString());
                        try {
                            JSONObject jsonResult = new JSONObject(result.toString());
                            // getString throws on any missing key, so a response lacking one of
                            // these four fields falls into the catch and nothing is reported to
                            // JSONManager.
                            String routine = jsonResult.getString("routine");
                            String type = jsonResult.getString("type");
                            String neonLive = jsonResult.getString("neonLive");
                            String appId = jsonResult.getString("appIds");
                            // appIds arrives as a string that holds a JSON array, so it is parsed
                            // a second time here.
                            JSONArray jsonArray = new JSONArray(appId);
                            String[] appidList = new String[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); i++) {
                                appidList[i] = jsonArray.getString(i);
                            }
                            if ("N".equals(routine)) {
                                PPLog.e("[Banner] getBannerRoutine 정상접근 패스");
                                JSONManager.invokeOnInspection(false);

                            } else {
                                if ("all".equals(type)) {
                                    PPLog.e("[Banner] getBannerRoutine s3");
                                    PPImpl.this.getBannerDetail(act);

                                } else if ("N".equals(neonLive)) {
                                    PPLog.e("[Banner] getBannerRoutine detail");
                                    PPImpl.this.getBannerDetail(act);
                                } else {
                                    boolean appJudge = false;
                                    for (int i = 0; i < appidList.length; i++) {
                                        // Ids are compared as text: the long app id becomes its
                                        // decimal string, so an entry "020" would not match app id
                                        // 20.
                                        String game_appId = String.valueOf(PPCore.getInstance().getConfig().appId);
                                        String appIdStr = appidList[i];
                                        if (appIdStr.equals(game_appId)) {
                                            appJudge = true;
                                        }
                                    }
                                    if (appJudge == false) {
                                        PPLog.e("[Banner] getBannerRoutine 정상접근 패스");
                                        JSONManager.invokeOnInspection(false);
                                    } else {
                                        PPLog.e("[Banner] getBannerRoutine voidList");
                                        PPImpl.this.getBannerVoidList(act);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A failed call only logs. JSONManager.invokeOnInspection is not called on this
                    // path.
                    @Override
                    public void onError(Throwable e) {
                        PPLog.e("getBannerRoutine fail : " + e.toString());
                    }
                });

    }

    /**
     * Fetches the title and body of a banner shown to all users and opens PPInspectionDialog with
     * them. Failures and malformed responses are only logged.
     */
    public void getBannerDetail(final Activity act) {
        PPLog.e("[Banner] getBanner Detail 호출");
        PPCore.getInstance().getBannerDetail(new ApiCallbackAdapter<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                PPLog.e("getBannerDetail Success: " + result.toString());
                try {
                    JSONObject jsonResult = new JSONObject(result.toString());
                    String title = jsonResult.getString("title");
                    String body = jsonResult.getString("body");
                    setBannerAllert(act, title, body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                PPLog.e("getBannerDetail fail : " + e.toString());
            }
        });

    }

    /**
     * Per-app check: evasion "Y" means this user passes and no inspection is reported. Any other
     * value shows the returned title and body.
     */
    public void getBannerVoidList(final Activity act) {
        PPLog.e("[Banner] getBanner voidList 호출");
        PPCore.getInstance().getBannerVoidList(new ApiCallbackAdapter<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                PPLog.e("getBannerVoidList Success: " + result.toString());
                try {
                    JSONObject jsonResult = new JSONObject(result.toString());
                    String avoid = jsonResult.getString("evasion");
                    if ("Y".equals(avoid)) {
                        PPLog.e("정상접근");
                        JSONManager.invokeOnInspection(false);
                    } else {
                        String title = jsonResult.getString("title");
                        String body = jsonResult.getString("body");
                        setBannerAllert(act, title, body);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                PPLog.e("getBannerVoidList fail : " + e.toString());
            }
        });

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from any Context, not only an Activity. The dialog
     * receives title and body as extras.
     */
    public void setBannerAllert(final Context ctx, String title, String body) {
        Intent intent = new Intent(ctx, PPInspectionDialog.class);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Adds app, device and member fields to the caller's JSON and sends the result as a
     * "downloadtime" event. Speed is file_size divided by the "time" value in jsonParam, floored:
     * file_size 1000 with time 3 gives 333.33, sent as "333". Status 0 sends an empty speed.
     */
    @Override
    public void sendDownloadLog(String app_version, int status, int file_count, int file_size, String jsonParam) {
        try {
            // A jsonParam that is not a JSON object throws here, so the whole event is skipped in
            // the outer catch.
            JSONObject jsonparam = new JSONObject(jsonParam);
            jsonparam.put("app_id", PPCore.getInstance().getConfig().appId);
            jsonparam.put("app_version", app_version);
            jsonparam.put("os","Android");
            jsonparam.put("status", String.valueOf(status));
            jsonparam.put("file_count", String.valueOf(file_count));
            jsonparam.put("file_size", String.valueOf(file_size));
            jsonparam.put("network", String.valueOf(Utility.checkNetworkStatus()));
            // Without a logged-in member, member_id is sent as an empty string.
            if (PPCore.getInstance().getLoginMember() == null){
                jsonparam.put("member_id","");
            }else{
                jsonparam.put("member_id", String.valueOf(PPCore.getInstance().getLoginMember().getMemberId()));
            }
            if (status == 0) {
                jsonparam.put("speed", "");
            } else {
                try {
                    // getInt throws when "time" is absent or not numeric. The inner catch then
                    // sends speed "0" with an err_msg, so the event is still sent.
                    double time = jsonparam.getInt("time");
                    double speed = file_size / time;
                    int speed_param = (int) Math.floor(speed);
                    PPLog.e("Speed : " + String.valueOf(speed_param));
                    jsonparam.put("speed", String.valueOf(speed_param));
                } catch (Exception e) {
                    jsonparam.put("speed", "0");
                    jsonparam.put("err_msg", "speed_calcul_error");
                }
            }
            PPCore.getInstance().executeElk_CustomSend("downloadtime", jsonparam.toString());
        } catch (Exception e) {
            PPLog.e("SendDownloadLog fail");
            e.printStackTrace();
        }

    }

    /**
     * Always returns true, which only reflects that the activity was started. SINGLE_TOP reuses an
     * instance that is already on top of the stack.
     */
    @Override
    public boolean openCustomerCenter(Activity act) {
        Intent intent = new Intent(act, PPCustomerCenter.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        act.startActivity(intent);

        return true;
    }

    /**
     * Passes nation_cd to PPCustomerCenter as an extra.
     */
    @Override
    public boolean openCustomerCenter(Activity act, String nation_cd) {
        Intent intent = new Intent(act, PPCustomerCenter.class);
        intent.putExtra("nation_cd", nation_cd);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        act.startActivity(intent);
        return true;
    }

    /**
     * Passes force_lang and type_cd as extras.
     */
    @Override
    public boolean openCustomerCenter(Activity act, String force_lang, String type_cd) {
        Intent intent = new Intent(act, PPCustomerCenter.class);
        intent.putExtra("type_cd", type_cd);
        intent.putExtra("force_lang", force_lang);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        act.startActivity(intent);
        return true;
    }

    /**
     * Registration has two steps. First an FCM token is requested and stored under "fcm_token",
     * then PPCore.registerGCM sends it together with regiId. A null callback installs the default
     * below, which reconciles topic subscriptions once the server answers.
     */
    public void registerDeviceTokenToPushServer(final Context context, final String regiId, ApiCallback<RegisterTokenResult> callback) {

        final ApiCallback<RegisterTokenResult> callback2 = (callback == null) ? new ApiCallbackAdapter<RegisterTokenResult>() {

            @Override
            public void onSuccess(RegisterTokenResult result) {
                PPLog.e("registerDeviceTokenToPushServer is success");
                Utility.savePushAllow(result.isC2dmNotificationYn());
                final String fcm_token = Utility.getPref(context,"fcm_token");
                PPLog.e("param1(fcm_token) : " + fcm_token);
                PPLog.d("register token : " + result.toString());
                Utility.savePushAllow(result.isC2dmNotificationYn());
                final String[] temp_subs = result.getSubscription();
                final String[] temp_unsubs = result.getUnsubscription();
                // The server's FCM header is turned into a server key by
                // Util.getCustomFcmServerKey. If that throws, the catch below skips all topic
                // work.
                String authkey = result.getFcmheader();
                PPLog.e("receive authkey(fcmtoken)");
                try {
                    final String serverkey = Util.getCustomFcmServerKey(authkey);
                    PPLog.e("Decoding success");
                    // The topic lookup is network I/O, so it runs on the thread pool.
                    // onPostExecute returns to the main thread to change subscriptions.
                    new AsyncTask<Void, Void, List>() {

                        @Override
                        protected List doInBackground(Void... Params) {
                            return getTopicList(serverkey,fcm_token);
                        }

                        @Override
                        protected void onPostExecute(List result) {
                            // The result is never null, since getTopicList returns an empty list
                            // on any failure. An empty list just skips the removal loop.
                            PPLog.e("topic result: "+result.toString());
                            for (int i = 0; i < result.size(); i++){
                                String topic = result.get(i).toString();
                                // Every current topic whose name contains "GNUM" is dropped first,
                                // before the server's subscribe and unsubscribe lists are applied.
                                if (topic.contains("GNUM")){
                                    PPPushRemote.Factory.getInstance().unsubscribeFromTopic(topic);
                                    PPLog.e("GNUM Topic "+topic+" is deleted.");
                                }
                            }
                            // Null or empty lists from the server are skipped.
                            if (temp_subs != null && temp_subs.length > 0) {
                                PPLog.e("subscription 시작");
                                for (int j = 0; j < temp_subs.length; j++) {
                                    PPLog.e(temp_subs[j]);
                                    PPPushRemote.Factory.getInstance().subscribeToTopic(temp_subs[j]);
                                }
                                PPLog.e("subscription 끝");
                            }
                            if (temp_unsubs != null && temp_unsubs.length > 0) {
                                PPLog.e("unsubscription 시작");
                                for (int k = 0; k < temp_unsubs.length; k++) {
                                    PPLog.e(temp_unsubs[k]);
                                    PPPushRemote.Factory.getInstance().unsubscribeFromTopic(temp_unsubs[k]);
                                }
                                PPLog.e("unsubscription 끝");
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                PPLog.e("registerDeviceTokenToPushServer is fialed");
            }
        } : callback;

        { // callbackchaining
            // registerGCM is called only from this success path, so callback2 runs only after a
            // token has arrived.
            PPPushRemote.Factory.getInstance().requestFcmToken(context, new PPCallbackAdapter<String>() {
                @Override
                public void onSuccess(String result) {
                    // Saved before registering so that callback2 can read the token back with
                    // Utility.getPref.
                    Utility.setPref(context,"fcm_token", result);
                    PPLog.e("getToken result : "+result);
                    PPCore.getInstance().registerGCM(result, regiId, true, callback2);
                }
            });
        }
    }

    /**
     * Asks the instance-info endpoint which topics this token is subscribed to and returns their
     * names. Any failure, from the connection to a missing rel or topics object, is caught and
     * yields the list built so far, usually empty. The connection is closed in finally in every
     * case.
     */
    private List getTopicList(String authKey, final String fcm_token) {
        String sendUrl = iidInfoUrl();
        // Example: base ".../iid/info/" and token T give ".../iid/info/T?details=true".
        sendUrl = sendUrl + fcm_token + "?details=true";
        System.out.println(sendUrl);

        StringBuffer response = new StringBuffer();
        List result = new ArrayList();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(sendUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // The server key is sent in the Authorization header as key=<serverKey>.
            conn.addRequestProperty("Authorization", "key=" + authKey);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json");
            // getInputStream throws for HTTP error statuses, so error responses end in the catch
            // instead of being parsed.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) {
                response.append(inputLine);
            }
            bufferedReader.close();

            conn.getResponseCode();
            System.out.println("conn.getResponseCode() = " + conn.getResponseCode());
            System.out.println("conn.getResponseMessage() = " + conn.getResponseMessage());
            System.out.println(response.toString());

            JSONObject resultJson = new JSONObject(response.toString());
            JSONObject rel = resultJson.getJSONObject("rel");
            JSONObject topics = rel.getJSONObject("topics");
            PPLog.e("Select rel from google : " + rel.toString());
            PPLog.e("Select topics from google : " + topics.toString());
            // Topic names are the keys of rel.topics; the values are ignored.
            for (Iterator iterator = topics.keys(); iterator.hasNext(); ) {
                String keyStr = (String) iterator.next();
                result.add(keyStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * The topic info address; under the develop_env_server setting, that server's.
     */
    private String iidInfoUrl() {
        PPConfig.OptionalConfig opConfig = PPCore.getInstance().getConfig().optionalConfig;
        // TextUtils.isEmpty treats null and "" alike, so an unset develop host keeps the public
        // endpoint. The custom path reuses the core's server URL.
        return TextUtils.isEmpty(opConfig.developEnvServerHost) ? "https://iid.googleapis.com/iid/info/"
                : PPCore.getInstance().getServerUrl() + "/iid/info/";
    }

    /**
     * Called after login. It only logs, and nothing else happens, when the gcm_defaultSenderId
     * resource string is empty.
     */
    public void startGCMService(Context context){
        if(TextUtils.isEmpty(PPAppUtil.getString(context, "gcm_defaultSenderId"))){
            Log.v("pplus", "GCM: senderID is null");
        }else {
            doGCMService(context);
        }
    }

    /**
     * Rechecks the sender id, then registers with the push server. It passes the stored GCM
     * registration id and its own callback, which does the same topic reconciliation as the
     * default in registerDeviceTokenToPushServer.
     */
    public void doGCMService(final Context context){
        String senderId = PPAppUtil.getString(context, "gcm_defaultSenderId");
        if (TextUtils.isEmpty(senderId)) {
            Log.v("pplus", "GCM: if you want use GCM, set Sender ID");
        } else {
            PPLog.e("dogcmservice else");
            String device_id = GCMRegistrar.getRegistrationId(context);
            registerDeviceTokenToPushServer(context, device_id, new ApiCallbackAdapter<RegisterTokenResult>() {
                @Override
                public void onSuccess(RegisterTokenResult result) {
                    PPLog.e("registerDeviceTokenToPushServer is success");
                    Utility.savePushAllow(result.isC2dmNotificationYn());
                    final String fcm_token = Utility.getPref(context,"fcm_token");
                    PPLog.e("param1(fcm_token) : " + fcm_token);
                    Utility.savePushAllow(result.isC2dmNotificationYn());
                    final String[] temp_subs = result.getSubscription();
                    final String[] temp_unsubs = result.getUnsubscription();
                    String authkey = result.getFcmheader();
                    PPLog.e("receive authkey (fcmtoken)");
                    try {
                        // Same sequence as the default callback: decode the server key, fetch
                        // topics off the main thread, drop GNUM topics, then apply the subscribe
                        // and unsubscribe lists.
                        final String serverkey = Util.getCustomFcmServerKey(authkey);
                        PPLog.e("Decoding success");
                        new AsyncTask<Void, Void, List>() {

                            @Override
                            protected List doInBackground(Void... Params) {
                                return getTopicList(serverkey,fcm_token);
                            }

                            @Override
                            protected void onPostExecute(List result) {
                                PPLog.e("topic result: "+result.toString());
                                for (int i = 0; i < result.size(); i++){
                                    String topic = result.get(i).toString();
                                    if (topic.contains("GNUM")){
                                        PPPushRemote.Factory.getInstance().unsubscribeFromTopic(topic);
                                        PPLog.e("GNUM Topic "+topic+" is deleted.");
                                    }
                                }
                                if (temp_subs != null && temp_subs.length > 0) {
                                    PPLog.e("subscription 시작");
                                    for (int j = 0; j < temp_subs.length; j++) {
                                        PPLog.e(temp_subs[j]);
                                        PPPushRemote.Factory.getInstance().subscribeToTopic(temp_subs[j]);
                                    }
                                    PPLog.e("subscription 끝");
                                }
                                if (temp_unsubs != null && temp_unsubs.length > 0) {
                                    PPLog.e("unsubscription 시작");
                                    for (int k = 0; k < temp_unsubs.length; k++) {
                                        PPLog.e(temp_unsubs[k]);
                                        PPPushRemote.Factory.getInstance().unsubscribeFromTopic(temp_unsubs[k]);
                                    }
                                    PPLog.e("unsubscription 끝");
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    PPLog.e("register token is failed");
                }

            });
        }
    }


    /**
     * Wraps the server's JSON object in an envelope without quoting it, so result {"x":1} becomes
     * {"response_code":0,"value":{"x":1}}. Errors go through JSONManager.composeDelegateMsg. The
     * callback is called with no null check, so it must be given.
     */
    @Override
    public void conflictwithcheck(String provider, String provider_user_srl, final PPCallback callback) {
        PPCore.getInstance().conflictCheck(new ApiCallbackAdapter<JsonObject>() {

            @Override
            public void onSuccess(JsonObject result) {
                PPLog.e("pplus_login", "ConflictCheck api call success!");
                String jsonString = "{\"response_code\":0" + ",\"value\":" + result + "}";
                callback.onSuccess(jsonString);
                PPLog.e(jsonString);
            }

            @Override
            public void onError(Throwable e) {
                PPLog.d("pplus_login", "ConflictCheck api call fail!");
                String jsonString = JSONManager.composeDelegateMsg(e, null);
                callback.onError(jsonString);
            }

        }, UIHelper.getSDKVersion(), provider, provider_user_srl);
    }


    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }


    /**
     * Returns the export id that PPCore gives synchronously. The callback later receives success
     * or failure through JSONManager.
     */
    @Override
    public long exportContacts(final PPCallback callback) {
        return PPCore.getInstance().exportContacts(new ApiCallbackAdapter<Long>() {

            @Override
            public void onError(Throwable e) {
                JSONManager.invokeOnExportContactsFail(e, callback);
            }

            @Override
            public void onSuccess(Long exportId) {
                JSONManager.invokeOnExportContacts(exportId, callback);
            }
        });
    }


    /**
     * The callback returns path and extraInfo, letting the caller match each response to its
     * request.
     */
    @Override
    public void request(String path, String jsonParam, String method, boolean requireAccessToken, String extraInfo, final PPCallback callback) {
        // Utility converts the JSON string into a parameter map before the core request is built.
        // path and extraInfo are passed back unchanged with the result.
        Map<String, Object> param = Utility.convertJSONString(jsonParam);
        PPCore.getInstance().request(path, param, method, requireAccessToken, extraInfo, new ApiCallbackAdapter<String>() {

            @Override
            public void onError(Throwable e) {
                JSONManager.invokeOnRequestFail(path, extraInfo, e, callback);
            }

            @Override
            public void onSuccess(String result) {
                JSONManager.invokeOnRequest(path, extraInfo, result, callback);
            }
        });
    }

    @Override
    public Bitmap getContactsProfileImage(String profileImageId) {
        return PPCore.getInstance().getContactsProfileImage(profileImageId);
    }

    /**
     * Static pass-through to PPCore. The request_timeout property in setPropertiesToCore sets the
     * same value.
     */
    public static void setRequestTimeout(int timeout) {
        PPCore.setRequestTimeout(timeout);
    }

    /**
     * If every EULA is already agreed, the callback gets success with value "true" at once and no
     * screen opens. Otherwise the callback is parked under CHECK_TERM_AND_POLICY for
     * PPPublisherPolicy to answer. If that slot is already taken, the call returns without opening
     * a second screen. A null callback opens the screen with nothing registered.
     */
    @Override
    public void checkPublisherPolicy(Activity activity, PPCallback callback) {
        if (Utility.isAgreeAllEula()) {
            if (callback != null) {
                callback.onSuccess(JSONManager.composeDelegateMsgWithValue(0, "true"));
            }
        } else {
            if (callback != null) {
                if (CallbackManager.inUse(CallbackManager.CHECK_TERM_AND_POLICY)) {
                    return;
                }
                CallbackManager.put(CallbackManager.CHECK_TERM_AND_POLICY, callback);
            }
            Intent i = new Intent(activity, PPPublisherPolicy.class);
            activity.startActivity(i);
        }
    }

    /**
     * Same as the two-argument version, plus a nation_cd extra for the policy screen.
     */
    @Override
    public void checkPublisherPolicy(Activity activity, PPCallback callback,String nation_cd) {
        if (Utility.isAgreeAllEula()) {
            if (callback != null) {
                callback.onSuccess(JSONManager.composeDelegateMsgWithValue(0, "true"));
            }
        } else {
            if (callback != null) {
                if (CallbackManager.inUse(CallbackManager.CHECK_TERM_AND_POLICY)) {
                    return;
                }
                CallbackManager.put(CallbackManager.CHECK_TERM_AND_POLICY, callback);
            }
            Intent i = new Intent(activity, PPPublisherPolicy.class);
            i.putExtra("nation_cd",nation_cd);
            activity.startActivity(i);
        }
    }

    @Override
    public void setPublisherPolicy(boolean agree) {
        Utility.setAgreePolicyMobilePrivacy(agree);
    }

    /* 로그인에 성공했을때 호출한다. */
    public void callDelegateLoginSuccess() {
        // Post-login work runs before the delegate is told, so push registration and the purchase
        // retry have already been started when invokeOnLogin fires.
        loginProcess();
        JSONManager.invokeOnLogin();
    }

    /* 로그인 프로세스. 로그인시 공통적으로 불려진다 */
    private void loginProcess() {
        // Clears the intentional-logout flag before anything else runs for the new session.
        PPCore.getInstance().setIntentionalLogout(false);

        Member member = PPCore.getInstance().getLoginMember();
        UIHelper.clearFacebookCookie(PPCore.getInstance().getCtx(), member);

        ((PPImpl) getInstanceIfValid()).startGCMService(PPCore.getInstance().getCtx());

        // Retrieve and transfer unfinished transaction
        if (PPCore.getInstance().getConfig().optionalConfig.useRetryUnfinishedPurchaseOnlogin) {
            // Null callback, so the retry's outcome is not reported to any caller.
            getInstanceIfValid().retryUnfinishedPurchase(null);
        }

    }

    /* 로그인에 실패했을때 호출한다. */
    public void callDelegateLoginFail(Throwable e) {
        JSONManager.invokeOnLoginFail(e);
    }

    /**
     * main 액티비티에서 delegate를 등록하기 위한 용도로 사용한다.
     */
    @Override
    public void setMainDelegate(PPDelegate delegate) {
        // The delegate is also registered as the core's status listener; setting it again replaces
        // both.
        this.delegate = delegate;
        PPCore.getInstance().setStatusListener(delegate);
    }

    /**
     * Builds a new instance on each call, replacing any earlier one, then asks Google Play
     * services to update the security provider. A repairable Play services error shows the system
     * notification. Unavailable Play services are ignored, so initialize still returns the
     * instance.
     */
    public static synchronized PP initialize(Context ctx, Handler handler) {
        UIHelper.resetScreenOrientation();
        instance = new PPImpl(ctx, handler);
        try {
            ProviderInstaller.installIfNeeded(ctx);
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.showErrorNotification(e.getConnectionStatusCode(), ctx);
        } catch (GooglePlayServicesNotAvailableException e) {

        }
        return instance;
    }

    /**
     * Crack-app package list. It is static, so once a fetch succeeds it is reused for the rest of
     * the process.
     */
    private static List<String> crackAppListCache;

    /**
     * Uses the cached package list if there is one; otherwise it fetches the list, caches it, then
     * checks. A failed fetch leaves the cache null, so the next setProperties asks the server
     * again.
     */
    private void checkCrackApps(final Context context, final Handler handler) {
        if (crackAppListCache != null) {
            checkCrackApps(context, handler, crackAppListCache);
        } else {

            PPCore.getInstance().listCrackApps(new ApiCallbackAdapter<List<String>>() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                }

                @Override
                public void onSuccess(List<String> crackApps) {
                    super.onSuccess(crackApps);
                    PPLog.d("pplus", "App : " + crackApps);
                    // Cached before checking, so the next scan skips the network call.
                    crackAppListCache = crackApps;
                    checkCrackApps(context, handler, crackAppListCache);
                }
            });
        }

    }

    /**
     * A package counts as present when PackageManager returns a launch intent for it. The first
     * match shows a toast and kills this process 5 seconds later; the loop stops there.
     */
    private void checkCrackApps(final Context context, Handler handler, List<String> crackApps) {
        PackageManager pkgMgr = context.getPackageManager();
        for (String crackApp : crackApps) {
            Intent intent = pkgMgr.getLaunchIntentForPackage(crackApp);
            if (intent != null) {
                Toast.makeText(context, crackApp + " " + context.getString(R.string.pp_error_crackapp), Toast.LENGTH_LONG).show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 5000);
                break;
            }
        }
    }

    /**
     * Turns the JSON into a map, with Utility.checkEnumProperties converting values by key so the
     * casts in setPropertiesToCore find the expected types. Malformed JSON is logged and an empty
     * map is applied, which still rebuilds the config from the old values and sends the referrer.
     */
    @Override
    public void setProperties(String jsonString) {
        PPLog.d("pplus", "setProperties called");
        Map<String, Object> map = new HashMap<String, Object>();

        try {
            JSONObject jobj = new JSONObject(jsonString);
            Iterator<String> iterKey = jobj.keys();
            while (iterKey.hasNext()) {
                String key = iterKey.next();
                Object value = jobj.get(key);
                value = Utility.checkEnumProperties(key, value);
                map.put(key, value);
            }
        } catch (JSONException e) {
            PPLog.e("setProperties exception : ", e);
        }

        // Order matters: the receiver check can throw a RuntimeException and stop the steps after
        // it, and the orientation is reset only after the new config is in place.
        checkReferrerReceiver(map);
        setPropertiesToCore(map);
        UIHelper.resetScreenOrientation();

        // 새로운 setProperties할때 "매번" crack app 체크하도록 한다.
        PPCore.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the task runs 300 ms later, so it reflects the config just
                // set.
                if (PPCore.getInstance().getConfig().optionalConfig.checkCrackTools) {
                    checkCrackApps(PPCore.getInstance().getCtx(), PPCore.getInstance().getHandler());
                }
            }
        }, 300);
    }


    /**
     * Skipped when android_disable_referrer_receiver_check is true. Otherwise a ReferrerReceiver
     * declared without exported=true throws a RuntimeException out of setProperties, while a
     * receiver that is not declared at all is only logged.
     */
    private void checkReferrerReceiver(Map<String, Object> map) {

        // disable referrer receiver check
        if (map.containsKey("android_disable_referrer_receiver_check")) {
            Boolean value = (Boolean) map.get("android_disable_referrer_receiver_check");
            if (value)
                return;
        }

        Class<ReferrerReceiver> clazz = ReferrerReceiver.class;
        Context context = PPCore.getInstance().getCtx();
        ComponentName receiverName = new ComponentName(context, clazz);
        PackageManager pm = context.getPackageManager();
        ActivityInfo receiverInfo = null;
        try {
            receiverInfo = pm.getReceiverInfo(receiverName, 0);
            if (!receiverInfo.exported) {
                throw new RuntimeException(clazz.getName() + " doesn't have android:exported attribute or android:exported = false");
            }
        } catch(PackageManager.NameNotFoundException e){
            PPLog.e("Install Referrer Receiver check : "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds PPConfig from the old one: each key present in the map overrides one field, and
     * every other field keeps its old value. Values are cast directly, so a value of the wrong
     * type throws ClassCastException before the new config is set. Effects outside the config
     * (purchase map, external session data, timeout, static flag) happen as their keys are read.
     * The method ends by scheduling a server toast and sending the install referrer.
     */
    public void setPropertiesToCore(Map<String, Object> map) {
        PPConfig oldConfig = PPCore.getInstance().getConfig();
        long appId = oldConfig.appId;
        String appKey = oldConfig.appKey;
        String appSecret = oldConfig.appSecret;
        PPConfig.ApiServer targetServer = oldConfig.targetServer;
        boolean adultAuthRequired = oldConfig.adultAuthRequired;

        if (map.containsKey("app_id")) {
            // JSON integers parse as Integer, so app_id is cast to Integer and then widened to
            // long.
            appId = ((Integer) map.get("app_id")).intValue();
        }
        if (map.containsKey("app_key")) {
            appKey = (String) map.get("app_key");
        }
        if (map.containsKey("app_secret")) {
            appSecret = (String) map.get("app_secret");
        }
        if (map.containsKey("target_server")) {
            targetServer = (PPConfig.ApiServer) map.get("target_server");
        }
        if (map.containsKey("require_age_verification")) {
            adultAuthRequired = (Boolean) map.get("require_age_verification");
        }

        // opConfig is the old config's own OptionalConfig object, so the assignments below change
        // it in place before the new PPConfig wraps it.
        PPConfig.OptionalConfig opConfig = oldConfig.optionalConfig;
        if (map.containsKey("log_level"))
            opConfig.logLevel = (LogLevel) map.get("log_level");
        if (map.containsKey("android_screen_orientation")) {
            opConfig.screenOrientation = (PPConfig.ScreenOrientation) map.get("android_screen_orientation");

            // SENSOR_LANDSCAPE falls back to LANDSCAPE below GINGERBREAD, where the sensor variant
            // does not exist.
            if (opConfig.screenOrientation == PPConfig.ScreenOrientation.SENSOR_LANDSCAPE) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    opConfig.screenOrientation = PPConfig.ScreenOrientation.LANDSCAPE;
                }
            }


        }

        if (map.containsKey("allow_vm"))
            opConfig.allowVm = (Boolean) map.get("allow_vm");
        if (map.containsKey("share_udid"))
            opConfig.shareUdid = (Boolean) map.get("share_udid");

        // "DSA" 적용가능여부 설정
        if (map.containsKey("is_dsa"))
            opConfig.isDsa = (Boolean) map.get("is_dsa");

        // "use_analytics" 값 설정
        if (map.containsKey("use_analytics"))
            opConfig.useAnalytics = (Boolean) map.get("use_analytics");

        // "use_imei" 값 설정
        if (map.containsKey("use_imei"))
            opConfig.useImei = (Boolean) map.get("use_imei");


        // The CS board orientation uses its own key first. Without that key, it follows
        // android_screen_orientation when that key is present, and otherwise keeps its old value.
        if (map.containsKey("android_csboard_orientation")) {
            opConfig.csboardOrientation = (PPConfig.ScreenOrientation) map.get("android_csboard_orientation");
            if (opConfig.csboardOrientation == PPConfig.ScreenOrientation.SENSOR_LANDSCAPE) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    opConfig.csboardOrientation = PPConfig.ScreenOrientation.LANDSCAPE;
                }
            }

        } else if (map.containsKey("android_screen_orientation")) {
            opConfig.csboardOrientation = opConfig.screenOrientation;
        }

        if (map.containsKey("android_target_market")) {
            opConfig.pg = (PPConfig.PG) map.get("android_target_market");
        }

        // Store identifiers go into purchaseInitMap, not into the config.
        if (map.containsKey("android_tstore_application_id"))
            purchaseInitMap.put("android_tstore_application_id", map.get("android_tstore_application_id"));
        if (map.containsKey("android_onestore_application_id"))
            purchaseInitMap.put("android_onestore_application_id", map.get("android_onestore_application_id"));
        if (map.containsKey("android_onestore_license_key"))
            purchaseInitMap.put("android_onestore_license_key", map.get("android_onestore_license_key"));

        // External platform session fields are pushed straight into the core rather than into the
        // config.
        if (map.containsKey("external_platform_session_id"))
            PPCore.getInstance().setExternalSessionId((String) map.get("external_platform_session_id"));
        if (map.containsKey("external_platform_code"))
            PPCore.getInstance().setExternalPlatformCode((PlatformCode) map.get("external_platform_code"));
        if (map.containsKey("external_access_token"))
            PPCore.getInstance().setExternalAccessToken((String) map.get("external_access_token"));
        if (map.containsKey("external_nickname"))
            PPCore.getInstance().setExternalNickName((String) map.get("external_nickname"));
        if (map.containsKey("external_profile_img_url"))
            PPCore.getInstance().setExternalProfileImgUrl((String) map.get("external_profile_img_url"));

        if (map.containsKey("request_timeout")) {
            PPCore.setRequestTimeout((Integer) map.get("request_timeout"));
        }

        if (map.containsKey("display_sdk_version")) {
            UIHelper.displaySDKVersion((Boolean) map.get("display_sdk_version"));
        }

        if (map.containsKey("extra_session_info")) {
            PPCore.getInstance().setSessionExtraString((String) map.get("extra_session_info"));
        }

        if (map.containsKey("android_check_crack_tools")) {
            opConfig.checkCrackTools = ((Boolean) map.get("android_check_crack_tools"));
        }

        if (map.containsKey("use_retry_unfinished_purchase_onlogin")) {
            opConfig.useRetryUnfinishedPurchaseOnlogin = ((Boolean) map.get("use_retry_unfinished_purchase_onlogin"));
        }

        // Writes the static flag, so every instance sees the change.
        if (map.containsKey("enable_camera_gallery_profile")) {
            enableCameraGalleryProfile = ((Boolean) map.get("enable_camera_gallery_profile"));
        }

        /* 디버깅용 서버변경기능 */
        if (map.containsKey("develop_env_server_host")) {
            // Setting a develop host also switches iidInfoUrl to the core's server URL.
            opConfig.developEnvServerHost = ((String) map.get("develop_env_server_host"));
        }
        if (map.containsKey("develop_env_server_port")) {
            opConfig.developEnvServerPort = ((Integer) map.get("develop_env_server_port"));
        }
        if (map.containsKey("develop_env_server_urlprefix")) {
            opConfig.developEnvUrlPrefix = ((String) map.get("develop_env_server_urlprefix"));
        }

        // Same argument order as the PPConfig built in the constructor. adultAuthRequired comes
        // from require_age_verification.
        PPConfig newConfig = new PPConfig(appId, appKey, appSecret,
                targetServer, adultAuthRequired, opConfig);
        PPCore.getInstance().setConfig(newConfig);

        // 타켓서버 토스트 표시.
        final PPConfig.ApiServer targetServerTemp = targetServer;
        // Servers other than REAL, REAL_GLOBAL and NEON_REAL get a large toast naming the server
        // 300 ms later; the toast's first child view is enlarged to text size 40.
        PPCore.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!(targetServerTemp == PPConfig.ApiServer.REAL || targetServerTemp == PPConfig.ApiServer.REAL_GLOBAL || targetServerTemp == PPConfig.ApiServer.NEON_REAL)) {
                    Toast toast = Toast.makeText(PPCore.getInstance().getCtx(), "\n" + String.valueOf(targetServerTemp) + " environment\n", Toast.LENGTH_LONG);
                    TextView v = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                    v.setTextSize(40);
                    toast.show();
                }
            }
        }, 300);

        // Compact marker line: SDK version with spaces and dots removed, then the server name and
        // log level, between "135A" and "ED".
        Log.d("pplus", "135A" + UIHelper.getSDKVersion().replace(" ", "").replace(".", "") + targetServer.name() + opConfig.logLevel + "ED");

        // Runs on every setPropertiesToCore call; sendReferrer itself stops once the referrer has
        // been accepted.
        sendReferrer();
    }


    /**
     * Sends the install referrer until the server has accepted it once. The flag in REFPREFKEY
     * flips to "app_is_used" only in onSuccess, so a failure leaves it unset and the next call
     * tries again. The ad id is read on a pool thread, then the referrer client is started from
     * onPostExecute on the main thread.
     */
    @Override
    public void sendReferrer(){
        final Context ctx = PPCore.getInstance().getCtx();
        SharedPreferences pref = ctx.getSharedPreferences(REFPREFKEY, Context.MODE_PRIVATE);
        String isUsed = pref.getString(ISUSEDKEY, "app_is_not_used");
        PPLog.e("[installReferrer] " + isUsed);
        if ("app_is_not_used".equals(isUsed)) {
            PPLog.e("[InstallReferrer] 설치후 최초접근 입니다.");
            final ApiCallbackAdapter<String> callbackAdapter =
                    new ApiCallbackAdapter<String>() {
                        @Override
                        public void onError(Throwable e) {
                            PPLog.e("saving install referrer failed", e);
                        }
                        @Override
                        public void onSuccess(String msg) {
                            PPLog.d("saving install referrer success: " + msg);
                            SharedPreferences pref = ctx.getSharedPreferences(REFPREFKEY, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString(ISUSEDKEY, "app_is_used");
                            // commit writes synchronously, so the flag is on disk before the
                            // callback returns.
                            editor.commit();
                        }
                    };
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... Params) {
                    return getAdvertisingID();
                }
                @Override
                protected void onPostExecute(String adid) {
                    getReferrer(ctx, callbackAdapter, adid);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            PPLog.e("[InstallReferrer] 설치후 최초접근이 아닙니다.");
        }
    }

    /**
     * Connects to the Play install referrer service. On OK it forwards the referrer string plus
     * the click and install-begin times, both in seconds, to PPCore. The other listed codes only
     * log, and codes missing from the switch are ignored. The connection is ended after every
     * setup result.
     */
    private void getReferrer(final Context ctx, final ApiCallbackAdapter<String> apiCallbackAdapter, final String adid){
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(ctx).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            ReferrerDetails result = referrerClient.getInstallReferrer();
                            String referrer = result.getInstallReferrer().toString();
                            String referrerInstallBeginTime = String.valueOf(result.getInstallBeginTimestampSeconds());
                            String referrerClickTime = String.valueOf(result.getReferrerClickTimestampSeconds());
                            PPLog.e("[InstallReferrer] Adid : " + adid);
                            PPLog.e("[InstallReferrer] GetInstallReferrer : " + referrer);
                            PPLog.e("[InstallReferrer] GetReferrerClickTime : " + result.getReferrerClickTimestampSeconds());
                            PPLog.e("[InstallReferrer] GetBeginInstallReferrer : " + referrerInstallBeginTime);
                            PPCore.getInstance().sendReferrer(adid, referrer, referrerClickTime, referrerInstallBeginTime, apiCallbackAdapter);
                        } catch (Exception e) {
                            PPLog.e("Get Install referrer result Exception");
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        PPLog.e("API not available on the current Play Store app");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        PPLog.e("Connection could not be established");
                        break;
                }
                referrerClient.endConnection();
            }
            @Override
            public void onInstallReferrerServiceDisconnected() {
                PPLog.e("onInstallReferrerServiceDisconnected");
            }
        });
    }

    @Override
    public String getGcmRegistrationId() {
        return GCMRegistrar.getRegistrationId(PPCore.getInstance().getCtx());
    }

    /**
     * Changes the orientation in the live config in place; no new config is set on PPCore.
     */
    public void changeOrientation(PPConfig.ScreenOrientation newOrientation) {
        PPCore.getInstance().getConfig().optionalConfig.screenOrientation = newOrientation;
    }


    /**
     * Skipped when PPCore.getInstance() returns null.
     */
    @Override
    public void registerAlarm(int alarmId, long intervalTime, String jsonMessage) {
        PPCore core = PPCore.getInstance();
        if (core != null) {
            Utility.registerAlarm(core.getCtx(), alarmId, intervalTime, jsonMessage);
        }
    }

    /**
     * FCM variant of registerAlarm, with the same null guard.
     */
    @Override
    public void registerAlarm_fcm(int alarmId, long intervalTime, String jsonMessage) {
        PPCore core = PPCore.getInstance();
        if (core != null) {
            Utility.registerAlarm_fcm(core.getCtx(), alarmId, intervalTime, jsonMessage);
        }
    }


    @Override
    public void cancelAlarm(int alarmId) {
        Utility.cancelAlarm(alarmId);
    }


    @Override
    public void cancelAlarm_fcm(int alarmId) {
        Utility.cancelAlarm_fcm(alarmId);
    }

    @Override
    public void vibrate(long vTime) {
        Utility.vibrate(vTime);
    }

    @Override
    public void getSubscribedToTopicPush(final String requestKey) {
    }

    @Override
    public void subscribeToTopicPush(String topic) {
        PPPushRemote.Factory.getInstance().subscribeToTopic(topic);
    }

    @Override
    public void unsubscribeFromTopicPush(String topic) {
        PPPushRemote.Factory.getInstance().unsubscribeFromTopic(topic);
    }
    /**
     * Saves the flag, moves the AOS_AD topic subscription to match, then tells the server. A
     * server failure is only logged, and the local flag and topic stay changed.
     */
    @Override
    public void setPushAllow(boolean allow) {
        PPLog.d("setPushAllow " + Boolean.toString(allow));
        Utility.savePushAllow(allow);

        if (!allow){
            PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_AD");
        }else{
            PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
        }
        PPCore.getInstance().setPushAllow(new ApiCallbackAdapter<String>() {
            @Override
            public void onSuccess(String result) {
            }
            @Override
            public void onError(Throwable e) {
                PPLog.e("setAllow request failed" + e.toString());
            }
        }, allow);
    }

    @Override
    public boolean isPushAllow() {
        return Utility.isPushAllow();
    }

    /**
     * Local push flag only; no topic or server change happens here.
     */
    @Override
    public void setLocalPushAllow(boolean allow) {
        PPLog.d("setLocalPushAllow " + Boolean.toString(allow));
        Utility.saveLocalPushAllow(allow);
    }


    @Override
    public boolean isLocalPushAllow() {
        return Utility.isLocalPushAllow();
    }

    /*
    *이용약관과 개인정보 보호정책을 Activity View 형태로 전달한다.
    */
    @Override
    public void openTermsAndPolicy(Activity activity){
        UIHelper.resetScreenOrientation();
        Intent i = new Intent(activity, PPTermsAndPolicy.class);
        activity.startActivity(i);
    }

    /**
     * Raw offset of the default zone in seconds, without daylight saving. UTC+9 gives 32400000 ms,
     * returned as "32400"; UTC-5 gives "-18000".
     */
    @Override
    public String getTimeZoneOffset() {
        TimeZone timezone = TimeZone.getDefault();
        PPLog.d("pplus", "[getTimeZoneOffset] timezone:" + timezone.getDisplayName() + ",offset(in seconds):" + timezone.getRawOffset() / 1000 + ",offset(in hours):" + timezone.getRawOffset() / 1000 / 3600);
        return Long.toString(timezone.getRawOffset() / 1000);
    }

    /**
     * Requires at least one of transactionId and payId, else it throws IllegalArgumentException.
     * Completion is dispatched by the configured payment gateway; gateway values other than the
     * two cases do nothing.
     */
    @Override
    public void finishPurchase(String transactionId, String payId){
        PPLog.w("pplus", "called finishPurchase transaction_id: "+transactionId + ", pay_id:"+payId);
        if(TextUtils.isEmpty(transactionId) && TextUtils.isEmpty(payId)){
            throw new IllegalArgumentException("Transaction id or payId must required.");
        }
        PPCore core = PPCore.getInstance();
        if(core == null){
            PPLog.w("pplus", "PPCore is null");
        }else{
            switch (core.getConfig().optionalConfig.pg) {
                case GOOGLEPLAY:
                    //Consume 미처리 아이템 처리
                    GoogleplayUtil.finishPurchase(transactionId, payId);
                    break;
                case ONESTORE:
                    OnestoreUtil.finishPurchase(transactionId, payId);
                    break;
            }
        }
    }

    /**
     * measure defaults to 0.
     */
    @Override
    public void getPriceLocalization(Activity activity, String[] list) {
            getPriceLocalization(activity, list, 0L);
    }

    /**
     * PORTRAIT selects the _port activity and turns off the transition animation; every other
     * orientation uses the landscape activity. The ids are copied into an ArrayList so they travel
     * as a Serializable extra. REORDER_TO_FRONT brings an existing instance forward instead of
     * stacking a new one.
     */
    @Override
    public void getPriceLocalization(Activity activity, String[] list, long measure) {
        if (PPCore.getInstance().getConfig().optionalConfig.screenOrientation == PPConfig.ScreenOrientation.PORTRAIT) {
            ArrayList stringList = new ArrayList(Arrays.asList(list));
            Intent intent = new Intent(activity, PPPurchaseGoogleLocalPrice_port.class);
            intent.putExtra("INAPP_ID", stringList);
            intent.putExtra("measure", measure);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        } else {
            ArrayList stringList = new ArrayList(Arrays.asList(list));
            Intent intent = new Intent(activity, PPPurchaseGoogleLocalPrice.class);
            intent.putExtra("INAPP_ID", stringList);
            intent.putExtra("measure", measure);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
    }

    /**
     * judge true, so the confirmation toast shows once the server accepts.
     */
    @Override
    public void setAdvertisePolicy(final boolean adTermsAgree, final boolean adNightAgree) {
        this.setAdvertisePolicy(adTermsAgree, adNightAgree, true);
    }

    /**
     * Night consent counts only with terms consent, so (false, true) is sent and stored as (false,
     * false). Topics: no terms drops AOS_AD and AOS_NG; terms without night keeps AOS_AD and drops
     * AOS_NG; both keep both. Topics change at once, but the local consent and the optional toast
     * wait for server success. No failure handling is added here.
     */
    @Override
    public void setAdvertisePolicy(final boolean adTermsAgree, final boolean adNightAgree, final boolean judge) {
        boolean _adNightAgree = false;
        if (adTermsAgree) {
            _adNightAgree = adNightAgree;
        }

        if(!adTermsAgree){
            PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_AD");
            PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_NG");
        }else if (!adNightAgree){
            PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
            PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_NG");
        }else {
            PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
            PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_NG");
        }

        final boolean nightAgree = _adNightAgree;

        PPCore.getInstance().setAdvertisePolicy(adTermsAgree, nightAgree, new ApiCallbackAdapter<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                // The stored time is in seconds since the epoch.
                Utility.setAgreeAdvertise(adTermsAgree, nightAgree, System.currentTimeMillis() / 1000L);
                if (judge)UIHelper.makeEulaConfirmToast(PPCore.getInstance().getCtx(), adTermsAgree, nightAgree);
            }
        });

    }

    /**
     * Same as the judge version, but the toast always shows and receives nation_cd.
     */
    @Override
    public void setAdvertisePolicy(final boolean adTermsAgree, final boolean adNightAgree, final String nation_cd) {
        boolean _adNightAgree = false;
        if (adTermsAgree) {
            _adNightAgree = adNightAgree;
        }

        if(!adTermsAgree){
            PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_AD");
            PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_NG");
        }else if (!adNightAgree){
            PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
            PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_NG");
        }else {
            PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
            PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_NG");
        }

        final boolean nightAgree = _adNightAgree;

        PPCore.getInstance().setAdvertisePolicy(adTermsAgree, nightAgree, new ApiCallbackAdapter<Boolean>() {

            @Override
            public void onSuccess(Boolean result) {
                Utility.setAgreeAdvertise(adTermsAgree, nightAgree, System.currentTimeMillis() / 1000L);
                UIHelper.makeEulaConfirmToast(PPCore.getInstance().getCtx(), adTermsAgree, nightAgree, nation_cd);
            }
        });

    }

    /**
     * Stores consent locally only, with the same rule that night consent needs terms consent;
     * topics and server are untouched.
     */
    @Override
    public void setAdvertisePolicyLocal(final boolean adTermsAgree, final boolean adNightAgree) {
        boolean _adNightAgree = false;
        if (adTermsAgree) {
            _adNightAgree = adNightAgree;
        }

        Utility.setAgreeAdvertiseLocal(adTermsAgree, _adNightAgree, System.currentTimeMillis() / 1000L);
    }

    @Override
    public boolean isAdvertiseTerm() {
        return Utility.isAdvertiseTerm();
    }

    @Override
    public boolean isAdvertiseNightTerm() {
        return Utility.isAdvertiseNightTerm();
    }


    /**
     * Returns null when the class is missing; the exception is only printed.
     */
    private Class<?> loadClass(String name) {
        Class c = null;
        try {
            c = Class.forName(name);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Consent flags are read when the call is made and sent with the login. On success the
     * provider is recorded as guest, the callback gets the core's login JSON wrapped with code 0,
     * an analytics event is sent with thread_name, and then post-login push work runs. The
     * callback must not be null.
     */
    @Override
    public void loginByGuest_share(final String thread_name, final Activity activity, final PPCallback callback) {

        final boolean agreeMobileService    = Utility.isAgreeMobileServiceEula();
        final boolean agreePrivacy          = Utility.isAgreePrivacyEula();
        final boolean agreeAD               = Utility.isAdvertiseTerm();
        final boolean agreeADNight          = Utility.isAdvertiseNightTerm();

        PPCore.getInstance().loginByGuest_share(new ApiCallbackAdapter<Member>() {

            @Override
            public void onSuccess(Member result) {
                PPLog.d("pplus_login", "registerWithSNS api call success! [loginByGuest_share] ");
                Utility.setSnsOAuthProvider("snsOAuthProvider", SnsService.guest.name());
                String value = PPCore.getInstance().getJsonLoginResult();
                String jsonString = JSONManager.composeDelegateMsgWithValue(0, value);
                callback.onSuccess(jsonString);
                PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_success_share", thread_name, "GoogleMarket");
                PPImpl.this.loginPostProcessWithGlobal();
            }

            @Override
            public void onError(Throwable e) {
                PPLog.d("pplus_login", "registerWithSNS api call fail! [loginByGuest_share]");
                PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_fail_share", thread_name, "GoogleMarket");
                String jsonString = JSONManager.composeDelegateMsg(e, null);
                callback.onError(jsonString);
            }

        }, UIHelper.getSDKVersion(), agreeMobileService, agreePrivacy, agreeAD, agreeADNight, thread_name);
    }

    /**
     * Same flow as loginByGuest_share on the core's _tq endpoint. Its analytics events use the
     * same names, so the two are told apart only by thread_name.
     */
    @Override
    public void loginByGuest_share_tq(final String thread_name, final Activity activity, final PPCallback callback) {

        final boolean agreeMobileService    = Utility.isAgreeMobileServiceEula();
        final boolean agreePrivacy          = Utility.isAgreePrivacyEula();
        final boolean agreeAD               = Utility.isAdvertiseTerm();
        final boolean agreeADNight          = Utility.isAdvertiseNightTerm();

        PPCore.getInstance().loginByGuest_share_tq(new ApiCallbackAdapter<Member>() {

            @Override
            public void onSuccess(Member result) {
                PPLog.d("pplus_login", "registerWithSNS api call success! [loginByGuest_share_tq]");
                Utility.setSnsOAuthProvider("snsOAuthProvider", SnsService.guest.name());
                String value = PPCore.getInstance().getJsonLoginResult();
                String jsonString = JSONManager.composeDelegateMsgWithValue(0, value);
                callback.onSuccess(jsonString);
                PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_success_share", thread_name, "GoogleMarket");
                PPImpl.this.loginPostProcessWithGlobal();
            }

            @Override
            public void onError(Throwable e) {
                PPLog.d("pplus_login", "registerWithSNS api call fail! [loginByGuest_share_tq]");
                PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_fail_share", thread_name, "GoogleMarket");
                String jsonString = JSONManager.composeDelegateMsg(e, null);
                callback.onError(jsonString);
            }

        }, UIHelper.getSDKVersion(), agreeMobileService, agreePrivacy, agreeAD, agreeADNight, thread_name );
    }

    /**
     * The push and local push flags are reset to true and the stored token is removed before
     * logout, even when a logout is already in flight. Only one logout may hold the LOGOUT slot; a
     * second call while it is held does nothing. Success and failure both open GamePlayLogin with
     * loginout "logout".
     */
    @Override
    public void logoutWithGooglePlay(final Activity activity, final PPCallback callback){
        Utility.savePushAllow(true);
        Utility.saveLocalPushAllow(true);

        Utility.removeSnsOAuthProvider("snsOAuthProviderAccessToken");

        if (!CallbackManager.inUse(CallbackManager.LOGOUT)) {
            CallbackManager.put(CallbackManager.LOGOUT, callback);

            PPCore.getInstance().logoutWithGooglePlay(new ApiCallbackAdapter<Boolean>() {
                @Override
                public void onError(Throwable e) {
                    JSONManager.invokeOnLogoutFail(e);
                    Intent intent = new Intent(activity, GamePlayLogin.class);
                    intent.putExtra("loginout", "logout");
                    activity.startActivity(intent);

                }
                @Override
                public void onSuccess(Boolean isLoggedOut) {
                    JSONManager.invokeOnLogout();
                    Intent intent = new Intent(activity, GamePlayLogin.class);
                    intent.putExtra("loginout", "logout");
                    activity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Passes the server's raw result string through; a null callback is allowed on both paths.
     */
    @Override
    public void checkOldMember(String memberid, final String memberpw, final PPCallback callback) {

        PPCore.getInstance().checkOldMember(new ApiCallbackAdapter<String>() {
            @Override
            public void onSuccess(String result) {

                PPLog.d("pplus_login", "checkOldMember api call success!");
                if (callback != null) {
                    callback.onSuccess(result);
                }

            }
            @Override
            public void onError(Throwable e) {

                PPLog.d("pplus_login", "checkOldMember api call fail!");
                if (callback != null) {
                    String jsonString = JSONManager.composeDelegateMsg(e, null);
                    callback.onError(jsonString);
                }
            }

        },memberid,memberpw);

    }
    /**
     * thread_name is the current time in milliseconds as text (1234567 gives "1234567"), used to
     * tie the analytics events of one attempt together.
     */
    @Override
    public void loginByGlobalGuest(Activity activity, PPCallback callback) {
        Utility.setDeviceUsed(true);

        Long current_time = System.currentTimeMillis();
        String thread_name = Long.toString(current_time);
        loginByGuest_share(thread_name, activity, callback);
    }

    /**
     * Tries the DMQ login screen first. On failure it logs a fail event and falls back to
     * loginByGuest_share_tq with the same thread_name and the caller's callback, so the caller
     * sees only the fallback's outcome.
     */
    @Override
    public void loginByGamePlayIdGuest_DMQ(final Activity activity, final PPCallback callback) {
        Utility.setDeviceUsed(true);

        Long current_time = System.currentTimeMillis();
        final String thread_name = Long.toString(current_time);
        loginByGamePlayId_DMQ(thread_name, activity, new PPCallback(){

            @Override
            public void onSuccess(String jsonString) {
                Log.d(this.getClass().getSimpleName(), "Login success check. :" + jsonString);
                PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_success_share", thread_name, "GoogleMarket");

                callback.onSuccess(jsonString);
            }

            @Override
            public void onError(String jsonString) {
                Log.d(this.getClass().getSimpleName(), "Login failed. :" + jsonString);
                PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_fail_share", thread_name, "GoogleMarket");
                    loginByGuest_share_tq(thread_name, activity, callback);
            }
        });
    }

    /**
     * Expects {"value":{"callTime":<ms>}} and sends now minus callTime as a "latency" event: now
     * 5000 and callTime 4200 give "800". A string without value or callTime is logged and nothing
     * is sent.
     */
    public void send_latency(String jsonString){
        JSONObject jsonparam = new JSONObject();
        try {
            JSONObject diff_time = new JSONObject(jsonString);
            diff_time = diff_time.getJSONObject("value");
            long send_time = System.currentTimeMillis() - diff_time.getLong("callTime");
            String time_param = String.valueOf(send_time);
            jsonparam.put("time_diff_value", time_param);
            jsonparam.put("os_type","android");
            jsonparam.put("time_diff_step", "time_diff_rtt");
            PPCore.getInstance().executeElk_CustomSend("latency", String.valueOf(jsonparam));
        } catch (Exception e) {
            PPLog.e("loginByGamePlayId failed to send diff_time");
            e.printStackTrace();
        }
    }

    /**
     * Same pattern with GamePlayLogin: latency is sent on both outcomes, and a failure falls back
     * to loginByGuest_share.
     */
    @Override
    public void loginByGamePlayIdGuest(final Activity activity, final PPCallback callback) {
        Utility.setDeviceUsed(true);

        Long current_time = System.currentTimeMillis();
        final String thread_name = Long.toString(current_time);
        loginByGamePlayId(thread_name, activity, new PPCallback(){

            @Override
            public void onSuccess(String jsonString) {
                Log.d(this.getClass().getSimpleName(), "Login success check. :" + jsonString);
                send_latency(jsonString);
                PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_success_share", thread_name, "GoogleMarket");
                callback.onSuccess(jsonString);
            }

            @Override
            public void onError(String jsonString) {
                Log.d(this.getClass().getSimpleName(), "Login failed. :" + jsonString);
                send_latency(jsonString);
                PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId), Long.toString(PPCore.getInstance().getMemberId()), "membership_sdk_callback_fail_share", thread_name, "GoogleMarket");
                loginByGuest_share(thread_name, activity, callback);
            }
        });
    }
    /**
     * Returns the cached login JSON at once, or null when nothing is cached, while LoginAsyncTask
     * starts a login in the background with the activity and callback. From HONEYCOMB on it uses
     * the thread pool, so it does not queue behind serial AsyncTasks.
     */
    @Override
    public String loginByGamePlayIdGuestCache(final Activity activity, final PPCallback callback) {
        String jsonString = PPDataCacheManager.getString("KEY_SHARED_LOGIN_INFO", null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            new LoginAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,Util.newMap("activity",activity,"callback",callback));
        } else {
            new LoginAsyncTask().execute(Util.newMap("activity",activity,"callback",callback));
        }

        return jsonString;
    }

    /**
     * Only one login may hold the LOGIN slot. While it is taken the call is dropped and this
     * callback is never invoked. The screen receives the loginout and thread_name extras.
     */
    @Override
    public void loginByGamePlayId_DMQ(String thread_name, Activity activity, PPCallback callback) {

        if (!CallbackManager.inUse(CallbackManager.LOGIN)) {
            CallbackManager.put(CallbackManager.LOGIN, callback);
            Intent intent = new Intent(activity, GamePlayLogin_DMQ.class);
            intent.putExtra("loginout", "login");
            intent.putExtra("thread_name",thread_name);
            activity.startActivity(intent);
        }
    }

    /**
     * Same single-slot rule, opening GamePlayLogin instead.
     */
    @Override
    public void loginByGamePlayId(String thread_name, Activity activity, PPCallback callback) {

        if (!CallbackManager.inUse(CallbackManager.LOGIN)) {
            CallbackManager.put(CallbackManager.LOGIN, callback);
            Intent intent = new Intent(activity, GamePlayLogin.class);
            intent.putExtra("loginout", "login");
            intent.putExtra("thread_name",thread_name);
            activity.startActivity(intent);
        }
    }

    /**
     * Blocked with a toast when UDID sharing is on, and the callback is not called in that case.
     * Otherwise it logs in with the provider token and consent flags. On success it sends latency,
     * passes the wrapped login JSON and runs post-login push work.
     */
    @Override
    public void loginByProviderSns(final Activity act, final PPCallback callback, final String provider, final String access_token, final String sns_user_srl, final String access_token_secret) {

        final boolean agreeMobileService    = Utility.isAgreeMobileServiceEula();
        final boolean agreePrivacy          = Utility.isAgreePrivacyEula();
        final boolean agreeAD               = Utility.isAdvertiseTerm();
        final boolean agreeADNight          = Utility.isAdvertiseNightTerm();
        Long current_time = System.currentTimeMillis();
        final String thread_name = Long.toString(current_time);
        if (PPDevice.getShareUdid()) {
            Toast.makeText(act, "통합멤버십을 사용하는 앱에서는 개별멤버십 메소드를 사용하실 수 없습니다.", Toast.LENGTH_SHORT).show();
        } else {

            PPCore.getInstance().loginByProviderSns(new ApiCallbackAdapter<Member>() {

                @Override
                public void onSuccess(Member result) {
                    PPLog.d("pplus_login", "regis[terWithSNS api call success!");
                    if (callback != null) {
                        String value = PPCore.getInstance().getJsonLoginResult();
                        String jsonString = JSONManager.composeDelegateMsgWithValue(0, value);
                        send_latency(jsonString);
                        callback.onSuccess(jsonString);

                    }
                    PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId),Long.toString(PPCore.getInstance().getMemberId()),"membership_sdk_callback_success_provider",thread_name,"GoogleMarket");

                    PPImpl.this.loginPostProcessWithGlobal();

                }
                @Override
                public void onError(Throwable e) {
                    PPLog.d("pplus_login", "registerWithSNS api call fail!");
                    PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId),Long.toString(PPCore.getInstance().getMemberId()),"membership_sdk_callback_fail_provider",thread_name,"GoogleMarket");
                    if (callback != null) {
                        String jsonString = JSONManager.composeDelegateMsg(e, null);
                        send_latency(jsonString);
                        callback.onError(jsonString);
                    }
                }

            }, UIHelper.getSDKVersion(), provider, access_token, sns_user_srl, access_token_secret, agreeMobileService, agreePrivacy, agreeAD, agreeADNight,thread_name);
        }
    }

    @Override
    public void logoutByProviderSns(){
        PPDataCacheManager.remove("KEY_SHARED_LOGIN_INFO");
        PPDataCacheManager.clear();
    }

    /**
     * Starts push registration and retries unfinished purchases when the config asks for it. It
     * then aligns the advertising topics with stored consent, using the same three-way rule as
     * setAdvertisePolicy. It subscribes to QA only on the QA and NEON_QA servers and unsubscribes
     * elsewhere.
     */
    @Override
    public void loginPostProcessWithGlobal(){
        PPLog.d("pplus_login", "loginPostProcessWithGlobal called!");
        ((PPImpl) getInstanceIfValid()).startGCMService(PPCore.getInstance().getCtx());


        if (PPCore.getInstance().getConfig().optionalConfig.useRetryUnfinishedPurchaseOnlogin) {
            getInstanceIfValid().retryUnfinishedPurchase(null);
        }

        boolean adTermsAgree = Utility.isAdvertiseTerm();
        boolean adNightAgree = Utility.isAdvertiseNightTerm();
        if(!adTermsAgree){
            PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_AD");
            PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_NG");
        }else if (!adNightAgree){
            PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
            PPPushRemote.Factory.getInstance().unsubscribeFromTopic("AOS_NG");
        }else {
            PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_AD");
            PPPushRemote.Factory.getInstance().subscribeToTopic("AOS_NG");
        }

        if (PPCore.getInstance().getConfig().targetServer.equals(PPConfig.ApiServer.QA) || PPCore.getInstance().getConfig().targetServer.equals(PPConfig.ApiServer.NEON_QA)){
            PPPushRemote.Factory.getInstance().subscribeToTopic("QA");
        }else{
            PPPushRemote.Factory.getInstance().unsubscribeFromTopic("QA");
        }
    }

    /**
     * Sends the access token with locale and group. When a callback is given, success also removes
     * the cached shared login info that loginByGamePlayIdGuestCache returns.
     */
    @Override
    public void setpushgroup (final PPCallback callback, final String locale, String group) {
        PPCore.getInstance().setpushgroup(new ApiCallbackAdapter<String>() {

            @Override
            public void onSuccess(String result) {
                PPLog.d("pplus_login", "Set_push_group api call success");
                if (callback != null) {
                    callback.onSuccess(result);
                    PPDataCacheManager.remove("KEY_SHARED_LOGIN_INFO");

                }
            }

            @Override
            public void onError(Throwable e) {
                PPLog.d("pplus_login", "Set_push_group api call fail!");
                if (callback != null) {
                    String jsonString = JSONManager.composeDelegateMsg(e, null);
                    callback.onError(jsonString);

                }
            }
        }, PPCore.getInstance().getAccessToken(), locale, group);
    }



    /**
     * The server's JSON object is passed to the callback as a string.
     */
    @Override
    public void getpushgroup (final PPCallback callback) {
        PPCore.getInstance().getpushgroup(new ApiCallbackAdapter<JSONObject>() {

            @Override
            public void onSuccess(JSONObject result) {
                PPLog.d("pplus_login", "Get_push_group api call success");
                if (callback != null) {
                    callback.onSuccess(result.toString());
                }
            }

            @Override
            public void onError(Throwable e) {
                PPLog.d("pplus_login", "Get_push_group api call fail!");
                if (callback != null) {
                    String jsonString = JSONManager.composeDelegateMsg(e, null);
                    callback.onError(jsonString);

                }
            }
        }, PPCore.getInstance().getAccessToken());
    }

    /**
     * Below M, permissions are granted at install time, so this returns true there.
     */
    private boolean hasPermission(Activity activity, String permission) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Runs on a new thread and sends nothing when the category is empty or no ad id is known. The
     * request requires an access token only when logged in, and results are only logged.
     */
    @Override
    public void logTrackingEvent(final String category, final String action) {
        if (TextUtils.isEmpty(category)) {
            PPLog.d("pplus", "logTrackingEvent no category");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PPCore core = PPCore.getInstance();
                        String adid = core.getAdid();
                        if (!TextUtils.isEmpty(adid)) {
                            JSONObject params = new JSONObject();
                            params.put("tracking_id", adid);
                            params.put("app_id", core.getConfig().appId);
                            params.put("category", category);
                            params.put("action", action);

                            // Goes through the static instance, so initialize must have run before
                            // this thread starts.
                            PPImpl.getInstanceIfValid().request("/members/analytics/referrer/ANDROID", params.toString(), "POST", core.isLoggedIn(), null, new PPCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    PPLog.d("pplus", "logTrackingEvent success:" + result);
                                }

                                @Override
                                public void onError(String e) {
                                    PPLog.d("pplus", "logTrackingEvent fail:" + e);
                                }
                            });
                        }

                    } catch (Exception e) {
                        PPLog.e("pplus", "logTrackingEvent exception:" + e.getMessage());
                    }

                }
            }).start();

        }
    }

    /**
     * Returns "" when the core throws; otherwise it returns whatever the core holds.
     */
    @Override
    public String getAdvertisingID(){
        String adid = "";
        try {
            PPCore core = PPCore.getInstance();
            adid = core.getAdid();
        } catch (Exception e ) {
            PPLog.d("pplus", "getAdvertisingID exception:" + e.getMessage());
        }
        return adid;
    }

    public boolean isLogin() {
        return PPCore.getInstance().isLoggedIn();
    }

    public PPDelegate getDelegate() {return delegate;}

    /**
     * Concatenates nanoTime with a random 0..999 without padding: nanoTime 5000 with random 42
     * gives "500042", and random 7 gives "50007", so ids vary in length.
     */
    public String generateTransactionID(){
        return "" + System.nanoTime() + ((int)(Math.random() * 1000));
    }

    /**
     * Posted to the main looper because, before JELLY_BEAN, AsyncTask binds its internal handler
     * to the thread that first loads the class. Loading it here keeps later onPostExecute calls on
     * the main thread.
     */
    private void errorHandlingForUnity() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){

            public void run() {
                // Unity does not have AsyncTask class. do crazy tricks in order to be referred here.

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    try {
                        Class.forName("android.os.AsyncTask");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

}
