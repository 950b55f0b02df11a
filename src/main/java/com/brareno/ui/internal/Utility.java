/*
 * Keeps the SDK's boolean and string settings in one private SharedPreferences file. It also
 * converts property values and JSON strings into SDK types, routes purchase recovery to the
 * market-specific helper, and schedules the alarms that PPAlarmReceiver shows. Most methods read
 * PPCore's context, so the core must hold one first; getPref, setPref, the alarm registration and
 * isAlarmAllowed take a context instead. The push flags written here use the same keys that
 * isAlarmAllowed reads when an alarm fires.
 */
package com.brareno.ui.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;

import com.brareno.core.LogLevel;
import com.brareno.core.PPCallback;
import com.brareno.core.PPConfig;
import com.brareno.core.PlatformCode;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.ui.billing.onestore.OnestoreUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SDK's stored flags (agreements, push, advertise), property conversion, purchase recovery
 * routing and local alarms.
 */
public class Utility {
    private static final String PREF = "pplus_ui";
    public static final String ACTION_ALARM = "com.brareno.ui.action.ALARM";
    public static final String ACTION_ALARM_FCM = "com.brareno.ui.action.ALARM_FCM";

    /**
     * Every flag accessor goes through this, so they depend on PPCore already holding a context.
     */
    private static Context ctx() {
        return PPCore.getInstance().getCtx();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static boolean getFlag(String key, boolean defValue) {
        return prefs(ctx()).getBoolean(key, defValue);
    }

    private static void setFlag(String key, boolean value) {
        // commit writes synchronously, so the flag is stored when setFlag returns.
        prefs(ctx()).edit().putBoolean(key, value).commit();
    }

    public static String getPref(Context context, String key) {
        // Returns null when the key was never set.
        return prefs(context).getString(key, null);
    }

    public static void setPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    // ---------------------------------------------------------------- agreements and flags

    public static boolean isAgreeMobileServiceEula() {
        return getFlag("agree_mobile_service", false);
    }

    public static void setAgreeMobileServiceEula(boolean agree) {
        setFlag("agree_mobile_service", agree);
    }

    public static boolean isAgreePrivacyEula() {
        return getFlag("agree_privacy", false);
    }

    public static void setAgreePolicyMobilePrivacy(boolean agree) {
        setFlag("agree_privacy", agree);
    }

    public static boolean isAgreeAllEula() {
        // Both agreements must be stored true; a flag that was never written counts as false.
        return isAgreeMobileServiceEula() && isAgreePrivacyEula();
    }

    public static boolean isAdvertiseTerm() {
        return getFlag("advertise_term", false);
    }

    public static boolean isAdvertiseNightTerm() {
        return getFlag("advertise_night_term", false);
    }

    /**
     * Stores the advertise consent the server accepted, with its time in seconds.
     */
    public static void setAgreeAdvertise(boolean terms, boolean night, long timeSeconds) {
        // The three values are written in one edit and commit, so they change together.
        prefs(ctx()).edit().putBoolean("advertise_term", terms).putBoolean("advertise_night_term", night)
                .putLong("advertise_time", timeSeconds).commit();
    }

    /**
     * Stores the consent on this device only, without the server.
     */
    public static void setAgreeAdvertiseLocal(boolean terms, boolean night, long timeSeconds) {
        setAgreeAdvertise(terms, night, timeSeconds);
    }

    public static void savePushAllow(boolean allow) {
        setFlag("push_allow", allow);
    }

    public static boolean isPushAllow() {
        // Push counts as allowed until it is turned off; isAlarmAllowed uses the same true
        // default.
        return getFlag("push_allow", true);
    }

    public static void saveLocalPushAllow(boolean allow) {
        setFlag("local_push_allow", allow);
    }

    public static boolean isLocalPushAllow() {
        // Local push also defaults to allowed.
        return getFlag("local_push_allow", true);
    }

    public static void setDeviceUsed(boolean used) {
        setFlag("device_used", used);
    }

    public static void setSnsOAuthProvider(String key, String value) {
        setPref(ctx(), key, value);
    }

    public static void removeSnsOAuthProvider(String key) {
        prefs(ctx()).edit().remove(key).commit();
    }

    // ---------------------------------------------------------------- properties

    /**
     * Turns the string of an enum property into its enum; other keys pass unchanged.
     */
    public static Object checkEnumProperties(String key, Object value) {
        // Non-strings, such as a value that is already an enum, pass through unchanged.
        if (!(value instanceof String)) {
            return value;
        }
        // Uppercasing lets "abc" and "ABC" both look up a constant named ABC. valueOf throws
        // IllegalArgumentException for a name with no constant, and that exception reaches the
        // caller.
        String name = ((String) value).toUpperCase();
        switch (key) {
            case "target_server":
                return PPConfig.ApiServer.valueOf(name);
            case "log_level":
                return LogLevel.valueOf(name);
            case "android_target_market":
                return PPConfig.PG.valueOf(name);
            case "android_screen_orientation":
            case "android_csboard_orientation":
                return PPConfig.ScreenOrientation.valueOf(name);
            case "external_platform_code":
                return PlatformCode.valueOf(name);
            default:
                return value;
        }
    }

    /**
     * A JSON object string as a map, nested objects and arrays as maps and lists; empty when it
     * does not parse.
     */
    public static Map<String, Object> convertJSONString(String jsonString) {
        try {
            // On a JSONException or NullPointerException the input is logged and an empty,
            // modifiable map is returned instead of null.
            return toMap(new JSONObject(jsonString));
        } catch (JSONException | NullPointerException e) {
            PPLog.e("convertJSONString : " + jsonString);
            return new HashMap<String, Object>();
        }
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            // Each value is converted recursively through toPlain.
            map.put(key, toPlain(json.get(key)));
        }
        return map;
    }

    private static Object toPlain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toPlain(array.get(i)));
            }
            return list;
        }
        // For example, {"a":[1,{"b":null}]} becomes {a=[1, {b=null}]}. JSONObject.NULL turns into
        // Java null, and strings, numbers and booleans are kept as they are.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * The active network's type (ConnectivityManager.TYPE_*), -1 when offline.
     */
    public static int checkNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // -1 covers a missing connectivity service, no active network, and a network that exists
        // but is not connected.
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    // ---------------------------------------------------------------- purchases

    /**
     * Appends one order to array (a new array when null).
     */
    public static JSONArray getAccArrayParamsOne(JSONArray array, String originalJson, String signature) {
        // The given array is appended to and returned, not copied; a null array starts a new one,
        // so the result can be passed back in for the next order.
        JSONArray orders = array == null ? new JSONArray() : array;
        try {
            JSONObject order = new JSONObject();
            order.put("originalJson", originalJson);
            order.put("signature", signature);
            orders.put(order);
        } catch (JSONException e) {
            PPLog.e("getAccArrayParamsOne", e);
        }
        return orders;
    }

    public static void checkUnfinishedTransaction() {
        // Any market other than ONESTORE is treated as the Play Store.
        if (PPCore.getInstance().getConfig().optionalConfig.pg == PPConfig.PG.ONESTORE) {
            OnestoreUtil.retryUnfinishedTransaction();
        } else {
            GoogleplayUtil.retryUnfinishedTransaction();
        }
    }

    public static void checkUnfinishedTransaction(PPCallback callback) {
        // Same routing as above, with the callback passed on to the market helper.
        if (PPCore.getInstance().getConfig().optionalConfig.pg == PPConfig.PG.ONESTORE) {
            OnestoreUtil.retryUnfinishedTransaction(callback);
        } else {
            GoogleplayUtil.retryUnfinishedTransaction(callback);
        }
    }

    public static void callDelegateOnRetryUnfinishedPurchaseEnd() {
        JSONManager.invokeOnRetryUnfinishedPurchaseEnd();
    }

    // ---------------------------------------------------------------- alarms

    private static PendingIntent alarmIntent(Context context, String action, int alarmId, String jsonMessage) {
        // Pending intents are matched by action, component and request code (alarmId), not by
        // extras. FLAG_UPDATE_CURRENT puts the new message into an existing one. A local and an
        // fcm alarm with the same id are therefore independent, while the same id and action refer
        // to one alarm.
        Intent intent = new Intent(context, PPAlarmReceiver.class).setAction(action);
        intent.putExtra(PPAlarmReceiver.EXTRA_ID, alarmId);
        intent.putExtra(PPAlarmReceiver.EXTRA_MESSAGE, jsonMessage);
        return PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void schedule(Context context, String action, int alarmId, long intervalTime, String jsonMessage) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // intervalTime is milliseconds from now on the wall clock, and RTC_WAKEUP wakes the
        // device; for example, 60000 fires about a minute later. Setting an alarm for a
        // PendingIntent already scheduled replaces the earlier alarm.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalTime, alarmIntent(context, action, alarmId, jsonMessage));
    }

    private static void cancel(String action, int alarmId) {
        Context context = ctx();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The null message still matches the scheduled PendingIntent because extras take no part
        // in the match. Both the alarm and the PendingIntent are then cancelled.
        PendingIntent pi = alarmIntent(context, action, alarmId, null);
        am.cancel(pi);
        pi.cancel();
    }

    /**
     * A local notification with jsonMessage's title and message after intervalTime ms; shown
     * only while local push is allowed.
     */
    public static void registerAlarm(Context context, int alarmId, long intervalTime, String jsonMessage) {
        // Local alarms use ACTION_ALARM, which the receiver checks against local push.
        schedule(context, ACTION_ALARM, alarmId, intervalTime, jsonMessage);
    }

    /**
     * The same, shown only while push is allowed.
     */
    public static void registerAlarm_fcm(Context context, int alarmId, long intervalTime, String jsonMessage) {
        // fcm alarms use their own action, which the receiver checks against push.
        schedule(context, ACTION_ALARM_FCM, alarmId, intervalTime, jsonMessage);
    }

    public static void cancelAlarm(int alarmId) {
        cancel(ACTION_ALARM, alarmId);
    }

    public static void cancelAlarm_fcm(int alarmId) {
        cancel(ACTION_ALARM_FCM, alarmId);
    }

    /**
     * Whether an alarm of this action may show now: push allowed for the fcm one, local push
     * allowed for the local one. Reads the context it is given, as the SDK may not be running.
     */
    static boolean isAlarmAllowed(Context context, String action) {
        // Reads the same file and keys as isPushAllow and isLocalPushAllow, with the same true
        // default, through the receiver's context. Any action other than ACTION_ALARM_FCM, null
        // included, is checked against local push.
        return prefs(context).getBoolean(ACTION_ALARM_FCM.equals(action) ? "push_allow" : "local_push_allow", true);
    }

    public static void vibrate(long ms) {
        Vibrator vibrator = (Vibrator) ctx().getSystemService(Context.VIBRATOR_SERVICE);
        // Does nothing when the device has no vibrator service.
        if (vibrator != null) {
            vibrator.vibrate(ms);
        }
    }
}
