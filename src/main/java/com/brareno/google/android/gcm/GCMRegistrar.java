package com.brareno.google.android.gcm;

import android.content.Context;

import com.brareno.ui.internal.Utility;

public class GCMRegistrar {
    /**
     * The stored push token (the "fcm_token" preference), "" when none.
     */
    public static String getRegistrationId(Context context) {
        String token = Utility.getPref(context, "fcm_token");
        return token == null ? "" : token;
    }
}
