package com.brareno.core.internal.util;

import android.util.Log;

import com.brareno.core.LogLevel;
import com.brareno.core.internal.PPCore;

/**
 * The SDK's log: writes to android.util.Log when PPCore.isLoggable allows the level.
 */
public class PPLog {
    private static final String TAG = "pplus";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (PPCore.isLoggable(LogLevel.DEBUG)) Log.d(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (PPCore.isLoggable(LogLevel.WARN)) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (PPCore.isLoggable(LogLevel.ERROR)) Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg, Throwable t) {
        if (PPCore.isLoggable(LogLevel.ERROR)) Log.e(TAG, String.valueOf(msg), t);
    }
}
