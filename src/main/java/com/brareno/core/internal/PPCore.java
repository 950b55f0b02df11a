/*
 * Talks to the platform server and keeps the logged-in member, access token and login JSON. Public
 * methods build a JSON body and hand it with a Parser to call or send, which runs the request on a
 * cached thread pool, checks the answer's code, parses data and posts one callback side to the
 * handler. Login parsers store the session that later token-requiring calls put in the
 * Authorization header, and logout clears it. init must run before getInstance, PPDataCacheManager
 * or any call; each init replaces the instance with a fresh session.
 */
package com.brareno.core.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.brareno.core.ApiCallback;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.PPStatusListener;
import com.brareno.core.PlatformCode;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.model.RegisterTokenResult;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.Member;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.core.model.purchase.IAPRequest;
import com.brareno.core.model.purchase.IAPResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The client of the platform server and holder of the login session. Each server call is one HTTP
 * request on a background thread; its callback is posted to the handler given at init. Every
 * answer is {"code":0,"data":...}; another code becomes RequestFailException.
 */
public class PPCore {
    /**
     * Preferences file holding the per-install udid.
     */
    private static final String PREF = "pplus_core";
    /**
     * Null until init; getInstance returns it without a check.
     */
    private static PPCore instance;
    /**
     * Static, so it applies to every instance; it is read when each connection is opened, so a
     * change affects only later requests.
     */
    private static int requestTimeout = 10000;

    private final Context ctx;
    private final Handler handler;
    /**
     * Each concurrent request gets its own thread, so answers, and their callbacks, can arrive in
     * any order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new Gson();
    /**
     * Source of exportContacts' request numbers; it starts at 0, so the first request is 1.
     */
    private final AtomicLong exportRequestNo = new AtomicLong();
    /**
     * Volatile because request threads read it in open and getServerUrl while setConfig may
     * replace it from another thread.
     */
    private volatile PPConfig config;
    private PPStatusListener statusListener;

    /**
     * The external session fields are copied into every login body by loginParams and persist
     * across logins until set again.
     */
    private String externalSessionId;
    private PlatformCode externalPlatformCode;
    private String externalAccessToken;
    private String externalNickName;
    private String externalProfileImgUrl;
    private String sessionExtraString;
    private boolean intentionalLogout;

    /**
     * Non-null exactly while logged in: set by a login parser and cleared by logout, both on
     * executor threads, hence volatile.
     */
    private volatile Member loginMember;
    private volatile String accessToken;
    private volatile String jsonLoginResult;
    /**
     * Empty until the advertising id lookup started in the constructor finishes, and stays empty
     * if that lookup fails.
     */
    private volatile String adid = "";

    private PPCore(Context ctx, PPConfig config, Handler handler, PPStatusListener listener) {
        // Keeps the application context when there is one, so the instance does not hold on to an
        // Activity.
        this.ctx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        this.config = config;
        this.handler = handler;
        this.statusListener = listener;
        // The advertising id lookup blocks, so it runs on the executor and the constructor returns
        // at once.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    adid = AdvertisingIdClient.getAdvertisingIdInfo(PPCore.this.ctx).getId();
                } catch (Exception e) {
                    PPLog.e("advertising id is not available", e);
                }
            }
        });
    }

    /**
     * A second init replaces the instance, so getInstance callers then see its new config and an
     * empty session.
     */
    public static synchronized void init(Context ctx, PPConfig config, Handler handler, PPStatusListener listener) {
        instance = new PPCore(ctx, config, handler, listener);
    }

    public static PPCore getInstance() {
        return instance;
    }

    /**
     * Before init every level is logged.
     */
    public static boolean isLoggable(LogLevel level) {
        PPCore core = instance;
        // Compares ordinals: with WARN set, ERROR (3) and WARN (2) pass while INFO (1) and DEBUG
        // (0) do not.
        return core == null || level.ordinal() >= core.config.optionalConfig.logLevel.ordinal();
    }

    /**
     * Connect and read timeout of each request, in milliseconds.
     */
    public static void setRequestTimeout(int timeout) {
        requestTimeout = timeout;
    }

    public Context getCtx() {
        return ctx;
    }

    public Handler getHandler() {
        return handler;
    }

    public PPConfig getConfig() {
        return config;
    }

    /**
     * Takes effect for requests opened afterwards, changing both the server address and the app
     * headers.
     */
    public void setConfig(PPConfig config) {
        this.config = config;
    }

    public void setStatusListener(PPStatusListener listener) {
        this.statusListener = listener;
    }

    public void setExternalSessionId(String externalSessionId) {
        this.externalSessionId = externalSessionId;
    }

    public void setExternalPlatformCode(PlatformCode externalPlatformCode) {
        this.externalPlatformCode = externalPlatformCode;
    }

    public void setExternalAccessToken(String externalAccessToken) {
        this.externalAccessToken = externalAccessToken;
    }

    public void setExternalNickName(String externalNickName) {
        this.externalNickName = externalNickName;
    }

    public void setExternalProfileImgUrl(String externalProfileImgUrl) {
        this.externalProfileImgUrl = externalProfileImgUrl;
    }

    public void setSessionExtraString(String sessionExtraString) {
        this.sessionExtraString = sessionExtraString;
    }

    public void setIntentionalLogout(boolean intentionalLogout) {
        this.intentionalLogout = intentionalLogout;
    }

    public boolean isLoggedIn() {
        return loginMember != null;
    }

    public Member getLoginMember() {
        return loginMember;
    }

    public long getMemberId() {
        // Read once into a local so a logout on another thread can't null it between the check and
        // getMemberId.
        Member member = loginMember;
        return member == null ? 0 : member.getMemberId();
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The server's login answer plus "callTime", the ms time the login request was sent.
     */
    public String getJsonLoginResult() {
        return jsonLoginResult;
    }

    public String getAdid() {
        return adid;
    }

    /**
     * A per-install device id, kept in preferences: the same device logs in as the same guest.
     */
    private String getUdid() {
        // Generated once, committed synchronously, then reused by every later login until the
        // app's data is cleared.
        SharedPreferences pref = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String udid = pref.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            pref.edit().putString("udid", udid).commit();
        }
        return udid;
    }

    // ---------------------------------------------------------------- members

    public void loginByGuest_share(ApiCallback<Member> callback, String sdkVersion, boolean agreeMobileService, boolean agreePrivacy,
                                   boolean agreeAD, boolean agreeADNight, String threadName) {
        // Both guest variants post to the same path; the _tq variant only adds "queue": true to
        // the body.
        login("/members/login/guest", loginParams(sdkVersion, agreeMobileService, agreePrivacy, agreeAD, agreeADNight, threadName), callback);
    }

    public void loginByGuest_share_tq(ApiCallback<Member> callback, String sdkVersion, boolean agreeMobileService, boolean agreePrivacy,
                                      boolean agreeAD, boolean agreeADNight, String threadName) {
        JsonObject params = loginParams(sdkVersion, agreeMobileService, agreePrivacy, agreeAD, agreeADNight, threadName);
        params.addProperty("queue", true);
        login("/members/login/guest", params, callback);
    }

    /**
     * The SNS token fields are added on top of the common login parameters and sent to
     * /members/login/sns.
     */
    public void loginByProviderSns(ApiCallback<Member> callback, String sdkVersion, String provider, String accessToken, String snsUserSrl,
                                   String accessTokenSecret, boolean agreeMobileService, boolean agreePrivacy, boolean agreeAD,
                                   boolean agreeADNight, String threadName) {
        JsonObject params = loginParams(sdkVersion, agreeMobileService, agreePrivacy, agreeAD, agreeADNight, threadName);
        params.addProperty("provider", provider);
        params.addProperty("snsAccessToken", accessToken);
        params.addProperty("snsUserSrl", snsUserSrl);
        params.addProperty("snsAccessTokenSecret", accessTokenSecret);
        login("/members/login/sns", params, callback);
    }

    /**
     * Common login body; external values that were never set are added as JSON null.
     */
    private JsonObject loginParams(String sdkVersion, boolean agreeMobileService, boolean agreePrivacy, boolean agreeAD,
                                   boolean agreeADNight, String threadName) {
        JsonObject params = new JsonObject();
        params.addProperty("udid", getUdid());
        params.addProperty("sdkVersion", sdkVersion);
        params.addProperty("agreeMobileService", agreeMobileService);
        params.addProperty("agreePrivacy", agreePrivacy);
        params.addProperty("agreeAd", agreeAD);
        params.addProperty("agreeAdNight", agreeADNight);
        params.addProperty("threadName", threadName);
        params.addProperty("externalPlatformCode", externalPlatformCode == null ? null : externalPlatformCode.name());
        params.addProperty("externalSessionId", externalSessionId);
        params.addProperty("externalAccessToken", externalAccessToken);
        params.addProperty("externalNickname", externalNickName);
        params.addProperty("externalProfileImgUrl", externalProfileImgUrl);
        params.addProperty("extraSessionInfo", sessionExtraString);
        return params;
    }

    private void login(final String path, final JsonObject params, final ApiCallback<Member> callback) {
        // Taken before the request is queued, so callTime in the stored login JSON marks when
        // login started, not when it was answered.
        final long callTime = System.currentTimeMillis();
        // Sent with requireAccessToken false, so any token from an earlier login is not attached.
        call(path, params, false, new Parser<Member>() {
            @Override
            public Member parse(JsonElement data) throws Exception {
                // The data is copied into an org.json object so callTime can be added without
                // touching the Gson tree the member is parsed from.
                JSONObject json = new JSONObject(data.toString());
                json.put("callTime", callTime);
                Member member = gson.fromJson(data, Member.class);
                jsonLoginResult = json.toString();
                accessToken = data.getAsJsonObject().get("accessToken").getAsString();
                // Set after the token, so isLoggedIn turns true only once a token is stored.
                loginMember = member;
                return member;
            }
        }, callback);
    }

    public void logoutWithGooglePlay(ApiCallback<Boolean> callback) {
        // The session is cleared only when the server answers with code 0; on any error the local
        // login stays.
        call("/members/logout", new JsonObject(), true, new Parser<Boolean>() {
            @Override
            public Boolean parse(JsonElement data) {
                // This runs on the executor before the callback is posted, so the callback already
                // sees isLoggedIn false.
                loginMember = null;
                accessToken = null;
                jsonLoginResult = null;
                return true;
            }
        }, callback);
    }

    public void checkOldMember(ApiCallback<String> callback, String memberId, String memberPw) {
        JsonObject params = new JsonObject();
        params.addProperty("oldMemberId", memberId);
        params.addProperty("oldMemberPw", memberPw);
        call("/members/old/check", params, false, raw(), callback);
    }

    public void conflictCheck(ApiCallback<JsonObject> callback, String sdkVersion, String provider, String providerUserSrl) {
        JsonObject params = new JsonObject();
        params.addProperty("sdkVersion", sdkVersion);
        params.addProperty("provider", provider);
        params.addProperty("snsUserSrl", providerUserSrl);
        call("/members/conflict", params, true, typed(JsonObject.class), callback);
    }

    /**
     * Returns this request's number at once; the callback gets the server's export id.
     */
    public long exportContacts(ApiCallback<Long> callback) {
        // Numbered before the request is queued, so each call gets a distinct, increasing number
        // even when answers return out of order.
        long requestNo = exportRequestNo.incrementAndGet();
        JsonObject params = new JsonObject();
        params.addProperty("requestNo", requestNo);
        call("/members/contacts/export", params, true, new Parser<Long>() {
            @Override
            public Long parse(JsonElement data) {
                // A missing exportId throws here and is reported as RequestFailException with code
                // -1.
                return data.getAsJsonObject().get("exportId").getAsLong();
            }
        }, callback);
        return requestNo;
    }

    /**
     * Blocking: call it off the main thread. Null when the image can't be had.
     */
    public Bitmap getContactsProfileImage(String profileImageId) {
        try {
            // Uri.encode escapes the id so characters such as & or spaces can't break the query.
            HttpURLConnection conn = open("/members/contacts/profile-image?id=" + Uri.encode(profileImageId), "GET", true);
            // Any status other than 200 gives null, as does an IOException; bytes BitmapFactory
            // can't decode also give null.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            byte[] bytes = readAll(conn.getInputStream());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            PPLog.e("getContactsProfileImage failed", e);
            return null;
        }
    }

    /**
     * Any path and method; a GET sends the params as its query. The callback gets the data as JSON
     * text.
     */
    public void request(String path, Map<String, Object> param, String method, boolean requireAccessToken, String extraInfo,
                        ApiCallback<String> callback) {
        // The whole map becomes the JSON body for every method except GET.
        JsonObject params = gson.toJsonTree(param).getAsJsonObject();
        // For GET each value is written with String.valueOf into the query and the body is
        // dropped, so send writes none; e.g. "/a" with {n=1} becomes "/a?n=1".
        if ("GET".equalsIgnoreCase(method)) {
            Uri.Builder builder = Uri.parse(path).buildUpon();
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
            path = builder.build().toString();
            params = null;
        }
        // setRequestMethod accepts only exact upper-case names, so "get" or "post" from the caller
        // is upper-cased here.
        send(path, method.toUpperCase(), params, requireAccessToken, raw(), callback);
    }

    // ---------------------------------------------------------------- push and policies

    public void registerGCM(String fcmToken, String registrationId, boolean isFcm, ApiCallback<RegisterTokenResult> callback) {
        JsonObject params = new JsonObject();
        params.addProperty("token", fcmToken);
        params.addProperty("registrationId", registrationId);
        params.addProperty("isFcm", isFcm);
        call("/push/token", params, true, typed(RegisterTokenResult.class), callback);
    }

    public void setPushAllow(ApiCallback<String> callback, boolean allow) {
        JsonObject params = new JsonObject();
        params.addProperty("allow", allow);
        call("/push/allow", params, true, raw(), callback);
    }

    public void setAdvertisePolicy(boolean adTermsAgree, boolean adNightAgree, ApiCallback<Boolean> callback) {
        JsonObject params = new JsonObject();
        params.addProperty("agreeAd", adTermsAgree);
        params.addProperty("agreeAdNight", adNightAgree);
        call("/members/advertise", params, true, typed(Boolean.class), callback);
    }

    /**
     * The access token travels in the body, so the call is made with requireAccessToken false and
     * no Authorization header; getpushgroup does the same.
     */
    public void setpushgroup(ApiCallback<String> callback, String accessToken, String locale, String group) {
        JsonObject params = new JsonObject();
        params.addProperty("accessToken", accessToken);
        params.addProperty("locale", locale);
        params.addProperty("group", group);
        call("/push/group/set", params, false, raw(), callback);
    }

    public void getpushgroup(ApiCallback<JSONObject> callback, String accessToken) {
        JsonObject params = new JsonObject();
        params.addProperty("accessToken", accessToken);
        call("/push/group/get", params, false, new Parser<JSONObject>() {
            @Override
            public JSONObject parse(JsonElement data) throws Exception {
                // The data element is re-parsed into an org.json object for the caller.
                return new JSONObject(data.toString());
            }
        }, callback);
    }

    /**
     * adid is whatever the caller passes, not the value fetched in the constructor.
     */
    public void sendReferrer(String adid, String referrer, String clickTime, String installBeginTime, ApiCallback<String> callback) {
        JsonObject params = new JsonObject();
        params.addProperty("adid", adid);
        params.addProperty("referrer", referrer);
        params.addProperty("clickTime", clickTime);
        params.addProperty("installBeginTime", installBeginTime);
        call("/members/referrer", params, false, raw(), callback);
    }

    // ---------------------------------------------------------------- logs

    public void executeElk(String appId, String memberId, String event, String threadName, String market) {
        JsonObject params = new JsonObject();
        params.addProperty("appId", appId);
        params.addProperty("memberId", memberId);
        params.addProperty("event", event);
        params.addProperty("threadName", threadName);
        params.addProperty("market", market);
        // A null callback makes send return without posting, so both the result and any error are
        // dropped.
        call("/logs/elk", params, false, raw(), null);
    }

    public void executeElk_CustomSend(String type, String json) {
        JsonObject params = new JsonObject();
        params.addProperty("type", type);
        // json must be valid JSON text; a parse failure throws on the caller's thread before
        // anything is sent.
        params.add("data", JsonParser.parseString(json));
        call("/logs/custom", params, false, raw(), null);
    }

    // ---------------------------------------------------------------- inspection and security

    public void getBannerRoutine(ApiCallback<JsonObject> callback) {
        // The banner and crack-app lookups need no token, so they work before login.
        call("/banner/routine", new JsonObject(), false, typed(JsonObject.class), callback);
    }

    public void getBannerDetail(ApiCallback<JsonObject> callback) {
        call("/banner/detail", new JsonObject(), false, typed(JsonObject.class), callback);
    }

    public void getBannerVoidList(ApiCallback<JsonObject> callback) {
        call("/banner/voidlist", new JsonObject(), false, typed(JsonObject.class), callback);
    }

    public void listCrackApps(ApiCallback<List<String>> callback) {
        // The anonymous TypeToken keeps the List<String> element type so Gson builds strings
        // rather than untyped values.
        call("/security/crack-apps", new JsonObject(), false, typed(new TypeToken<List<String>>() {}.getType()), callback);
    }

    // ---------------------------------------------------------------- payments

    public void finishPurchase(String payId, ApiCallback<Boolean> callback) {
        JsonObject params = new JsonObject();
        params.addProperty("payId", payId);
        call("/payments/finish", params, true, typed(Boolean.class), callback);
    }

    /**
     * orders is {"orders":[{"originalJson":..,"signature":..}, ..]} with any purchase extras beside
     * it; elk names the log thread, "notelk" for none.
     */
    public void registerProductOfGooglePlayMarketV3(String elk, String orders, ApiCallback<List<GoogleIAPResult>> callback) {
        // The caller's object becomes the body itself with elk added beside orders; a string that
        // isn't a JSON object throws here on the caller's thread.
        JsonObject params = JsonParser.parseString(orders).getAsJsonObject();
        params.addProperty("elk", elk);
        call("/payments/googleplay/v3/register", params, true, typed(new TypeToken<List<GoogleIAPResult>>() {}.getType()), callback);
    }

    /**
     * Payment calls all require the token; each typed parser maps data onto its result model.
     */
    public void requestOnestoreIapPayload(String productId, String userPayload, String transactionId, ApiCallback<IAPRequest> callback) {
        JsonObject params = new JsonObject();
        params.addProperty("productId", productId);
        params.addProperty("userPayload", userPayload);
        params.addProperty("transactionId", transactionId);
        call("/payments/onestore/payload", params, true, typed(IAPRequest.class), callback);
    }

    public void requestOnestoreVerifyAfterPaymentV5(String json, ApiCallback<List<IAPResult>> callback) {
        JsonObject params = JsonParser.parseString(json).getAsJsonObject();
        call("/payments/onestore/v5/verify", params, true, typed(new TypeToken<List<IAPResult>>() {}.getType()), callback);
    }

    // ---------------------------------------------------------------- transport

    private interface Parser<T> {
        /**
         * Turns the answer's data element into the callback's result; anything it throws is
         * reported as a failed request with code -1.
         */
        T parse(JsonElement data) throws Exception;
    }

    private Parser<String> raw() {
        return new Parser<String>() {
            @Override
            public String parse(JsonElement data) {
                // A primitive comes back as its plain text and anything else as JSON text:
                // "data":"ok" gives ok, "data":5 gives 5, "data":{"a":1} gives {"a":1}.
                return data.isJsonPrimitive() ? data.getAsString() : data.toString();
            }
        };
    }

    private <T> Parser<T> typed(final Type type) {
        return new Parser<T>() {
            @Override
            public T parse(JsonElement data) {
                // Gson maps data onto the given class or TypeToken type; a mismatched shape throws
                // and becomes RequestFailException(-1).
                return gson.fromJson(data, type);
            }
        };
    }

    private <T> void call(String path, JsonObject params, boolean requireAccessToken, Parser<T> parser, ApiCallback<T> callback) {
        // Every named endpoint is a POST with a JSON body; only request picks its own method.
        send(path, "POST", params, requireAccessToken, parser, callback);
    }

    private <T> void send(final String path, final String method, final JsonObject params, final boolean requireAccessToken,
                          final Parser<T> parser, final ApiCallback<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Throwable error = null;
                T result = null;
                try {
                    HttpURLConnection conn = open(path, method, requireAccessToken);
                    // A null body, which only a GET from request produces, sends no output and no
                    // Content-Type.
                    if (params != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream os = conn.getOutputStream();
                        os.write(params.toString().getBytes(StandardCharsets.UTF_8));
                        os.close();
                    }
                    int status = conn.getResponseCode();
                    // Statuses of 400 and above are read from the error stream, so a JSON error
                    // reply still reaches the code check.
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    // No stream gives an empty body, which is not a JSON object, so the call ends
                    // with code -1.
                    String body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
                    PPLog.d("pplus_core", method + " " + path + " -> " + status + " " + body);
                    JsonObject answer = JsonParser.parseString(body).getAsJsonObject();
                    // Without a code field the HTTP status is used as the code, so even a 200
                    // answer lacking code fails with code 200; only 0 passes.
                    int code = answer.has("code") ? answer.get("code").getAsInt() : status;
                    if (code != 0) {
                        // Without a message field the text is "HTTP " plus the status, e.g. "HTTP
                        // 500".
                        String message = answer.has("message") ? answer.get("message").getAsString() : "HTTP " + status;
                        throw new RequestFailException(code, message);
                    }
                    // A missing data field parses as an empty object, so raw yields "{}" and
                    // logout's parser still runs.
                    result = parser.parse(answer.has("data") ? answer.get("data") : new JsonObject());
                } catch (SocketTimeoutException e) {
                    error = new TimeoutException(path + " timed out after " + requestTimeout + " ms");
                } catch (RequestFailException e) {
                    error = e;
                } catch (Exception e) {
                    // Everything else, including JSON, parser and connection errors, is wrapped
                    // with code -1 and the cause's text.
                    error = new RequestFailException(-1, path + " failed: " + e);
                }
                // With no callback the outcome is dropped here, after the request has fully run.
                if (callback == null) {
                    return;
                }
                // Copied to finals for the posted Runnable; the callback always runs on the
                // handler's thread, never on the executor.
                final Throwable finalError = error;
                final T finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError != null) {
                            callback.onError(finalError);
                        } else {
                            callback.onSuccess(finalResult);
                        }
                    }
                });
            }
        });
    }

    /**
     * The server's address: the develop_env_server setting when its host is set, else the target
     * server's.
     */
    public String getServerUrl() {
        PPConfig.OptionalConfig opConfig = config.optionalConfig;
        return TextUtils.isEmpty(opConfig.developEnvServerHost) ? config.targetServer.baseUrl
                : "http://" + opConfig.developEnvServerHost + ":" + opConfig.developEnvServerPort
                + (opConfig.developEnvUrlPrefix == null ? "" : opConfig.developEnvUrlPrefix);
    }

    private HttpURLConnection open(String path, String method, boolean requireAccessToken) throws IOException {
        // The address is worked out on every request, so a setConfig applies to the next call.
        HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(requestTimeout);
        conn.setReadTimeout(requestTimeout);
        // App id, key and secret go as headers on every request, login included.
        conn.setRequestProperty("X-App-Id", String.valueOf(config.appId));
        conn.setRequestProperty("X-App-Key", config.appKey);
        conn.setRequestProperty("X-App-Secret", config.appSecret);
        // Only token-requiring calls get the header, and only once a login has stored a token;
        // before that such calls go out without Authorization.
        if (requireAccessToken && accessToken != null) {
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        return conn;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Copies chunks of up to 4096 bytes until read reports the end of the stream, then closes
        // it.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
