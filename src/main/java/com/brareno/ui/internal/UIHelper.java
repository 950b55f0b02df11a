/*
 * Small UI helpers: the SDK version string and its toast, a cached screen orientation, expiry of
 * facebook.com cookies and the advertising consent toast. The orientation lives in one static
 * field shared by every caller until resetScreenOrientation clears it.
 */
package com.brareno.ui.internal;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.Member;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UIHelper {
    private static final String SDK_VERSION = "1.8 200427";
    /**
     * -1 means nothing is cached; Configuration orientation values are never negative.
     */
    private static int screenOrientation = -1;

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * The Configuration orientation of the first screen that asks, remembered until
     * resetScreenOrientation.
     */
    public static int getScreenOrientation(Activity activity) {
        // The first activity to ask fixes the value, so later rotations are not seen until
        // resetScreenOrientation.
        if (screenOrientation == -1) {
            screenOrientation = activity.getResources().getConfiguration().orientation;
        }
        return screenOrientation;
    }

    public static void resetScreenOrientation() {
        screenOrientation = -1;
    }

    public static void displaySDKVersion(boolean display) {
        if (display) {
            // Reads PPCore's context, so the core must already hold one.
            Context ctx = PPCore.getInstance().getCtx();
            Toast.makeText(ctx, "SDK Version : " + SDK_VERSION, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expires the Facebook web login cookies, unless the member logged in with Facebook.
     */
    public static void clearFacebookCookie(Context ctx, Member member) {
        // Members whose provider is "facebook" keep their cookies; a null member counts as not
        // facebook.
        if (member != null && "facebook".equals(member.getProvider())) {
            return;
        }
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie("https://facebook.com");
            if (cookies != null) {
                for (String cookie : cookies.split(";")) {
                    // Only the part before the first = is kept as the name; each cookie is
                    // rewritten empty with a 1970 expiry, which makes the cookie manager drop it.
                    String name = cookie.split("=")[0].trim();
                    cookieManager.setCookie("https://facebook.com", name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
                }
            }
        } catch (Exception e) {
            PPLog.e("clearFacebookCookie", e);
        }
    }

    public static void makeEulaConfirmToast(Context ctx, boolean terms, boolean night) {
        // The default locale's country decides the language.
        makeEulaConfirmToast(ctx, terms, night, Locale.getDefault().getCountry());
    }

    /**
     * The advertise consent and its date: Korean for "KR", else English.
     */
    public static void makeEulaConfirmToast(Context ctx, boolean terms, boolean night, String nation_cd) {
        Date now = new Date();
        String msg;
        // "KR" in any letter case selects the Korean text. The night consent is mentioned only
        // when terms is true, so terms=false gives no night part in either language.
        if ("KR".equalsIgnoreCase(nation_cd)) {
            String date = new SimpleDateFormat("yyyy년 MM월 dd일", Locale.KOREA).format(now);
            msg = date + " 광고성 정보 수신에 " + (terms ? "동의" : "거부") + "하셨습니다."
                    + (terms ? " (야간 수신 " + (night ? "동의" : "거부") + ")" : "");
        } else {
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
            msg = "On " + date + " you " + (terms ? "agreed to" : "declined") + " receiving advertising information."
                    + (terms ? " (at night: " + (night ? "agreed" : "declined") + ")" : "");
        }
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }
}
