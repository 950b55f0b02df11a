/*
 * Fetches or deletes the Firebase Cloud Messaging registration token for this app. Both public
 * methods run the same checks in the same order: Play services must be usable, and the string
 * resources google_app_id and gcm_defaultSenderId must be non-empty. They then initialize the
 * default FirebaseApp if none exists and call FirebaseInstanceId with the sender id as the entity
 * and "FCM" as the scope. No failure is thrown to the caller: it is logged, getFcmToken then
 * returns null, and deleteFcmToken simply returns.
 */
package com.brareno.ui.activity.pushactivity;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.ui.PPAppUtil;

public class PPFcmUtil {
    private static PPLogger logger = PPLoggerManager.getLogger(PPFcmUtil.class);

    /**
     * Returns null when any check fails or the token call throws, so callers must treat null as
     * "no token". The worker-thread annotation matters because FirebaseInstanceId.getToken is a
     * blocking network request.
     */
    @WorkerThread
    public static String getFcmToken(Context ctx) {
        String fcmToken = null;
        try {

            if (!checkPlayServices(ctx)) {
                logger.e("Firebase error, Google Play service is not available.");
            } else {
                // Only the presence of this resource is checked; its value is not passed on.
                // FirebaseApp.initializeApp reads the app options from resources by itself.
                String firebaseAppId = PPAppUtil.getString(ctx, "google_app_id");
                if (TextUtils.isEmpty(firebaseAppId)) {
                    logger.e("if you want use Firebase, set 'google_app_id' in the string.xml");
                } else {
                    String firebaseSenderId = PPAppUtil.getString(ctx, "gcm_defaultSenderId");
                    if (TextUtils.isEmpty(firebaseSenderId)) {
                        logger.e("if you want use Firebase, set 'gcm_defaultSenderId' in the string.xml");
                    } else {
                        // The default app is created only when none exists. Initializing the
                        // default app twice throws, and FirebaseInstanceId.getInstance() fails
                        // without a default app.
                        if (FirebaseApp.getApps(ctx).isEmpty()) {
                            FirebaseApp.initializeApp(ctx);
                        }
                        // The sender id and the "FCM" scope here must match the pair used in
                        // deleteFcmToken, or that call targets a different token.
                        fcmToken = FirebaseInstanceId.getInstance().getToken(firebaseSenderId, "FCM");
                    }
                }
            }
        } catch (Exception e) {
            // Also catches IOException from the network request, so a failed request ends up as a
            // null return rather than a crash.
            logger.e("Failed to complete fcm token", e);
        }
        return fcmToken;
    }

    @WorkerThread
    public static void deleteFcmToken(Context ctx) {
        try {
            if (!checkPlayServices(ctx)) {
                logger.e("Firebase error, Google Play service is not available.");
            } else {
                String firebaseAppId = PPAppUtil.getString(ctx, "google_app_id");
                if (TextUtils.isEmpty(firebaseAppId)) {
                    logger.e("if you want use Firebase, set 'google_app_id' in the string.xml");
                } else {
                    String firebaseSenderId = PPAppUtil.getString(ctx, "gcm_defaultSenderId");
                    if (TextUtils.isEmpty(firebaseSenderId)) {
                        logger.e("if you want use Firebase, set 'gcm_defaultSenderId' in the string.xml");
                    } else {
                        if (FirebaseApp.getApps(ctx).isEmpty()) {
                            FirebaseApp.initializeApp(ctx);
                        }
                        // the token was issued for the sender id, so it is deleted for the same entity
                        FirebaseInstanceId.getInstance().deleteToken(firebaseSenderId, "FCM");
                    }
                }
            }
        } catch (Exception e) {
            logger.e("Failed to delete gcm token", e);
        }
    }

    /**
     * Returns false only for errors that are not user-resolvable. For a resolvable code, for
     * example Play services needing an update, it logs a warning and returns true. The token call
     * is then still attempted, and any exception it throws is caught by the caller. SUCCESS
     * returns true without logging.
     */
    private static boolean checkPlayServices(Context ctx) {
        boolean result = true;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(ctx);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(resultCode)) {
                logger.w("checkPlayService, resultCode : %d", resultCode);
            } else {
                logger.e("checkPlayService, This device is not supported.");
                result = false;
            }
        }
        return result;
    }
}
