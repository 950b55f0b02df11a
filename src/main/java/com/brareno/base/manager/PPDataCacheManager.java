/*
 * Stores strings under keys in a private preferences file named by PREF, opened through the PPCore
 * instance's context each time, so PPCore.init must have run before any call.
 */
package com.brareno.base.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.brareno.core.internal.PPCore;

/**
 * A small key-value cache kept in the SDK's SharedPreferences.
 */
public class PPDataCacheManager {
    private static final String PREF = "pplus_data_cache";

    private static SharedPreferences prefs() {
        return PPCore.getInstance().getCtx().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // commit writes synchronously, so the value is stored when this returns, at the cost of
        // blocking the calling thread.
        prefs().edit().putString(key, value).commit();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).commit();
    }

    public static void clear() {
        prefs().edit().clear().commit();
    }
}
