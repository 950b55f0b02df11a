package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Play services' error notification: it logs the error.
 */
public class GooglePlayServicesUtil {
    /**
     * Posts no notification, unlike Google Play services' method.
     */
    public static void showErrorNotification(int errorCode, Context context) {
        Log.w("gms", "Google Play services error " + errorCode);
    }
}
