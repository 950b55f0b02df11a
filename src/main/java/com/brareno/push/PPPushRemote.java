package com.brareno.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.internal.util.PPLog;
import com.brareno.ui.activity.pushactivity.PPFcmUtil;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push topics and the FCM token, through Firebase Messaging.
 */
public interface PPPushRemote {
    void subscribeToTopic(String topic);

    void unsubscribeFromTopic(String topic);

    /**
     * Gets the token off the main thread and hands a non-null one back on the main thread.
     */
    void requestFcmToken(Context ctx, PPCallbackAdapter<String> callback);

    class Factory {
        private static PPPushRemote instance;

        public static synchronized PPPushRemote getInstance() {
            if (instance == null) {
                instance = new FirebasePushRemote();
            }
            return instance;
        }
    }

    class FirebasePushRemote implements PPPushRemote {
        @Override
        public void subscribeToTopic(String topic) {
            PPLog.d("pplus_push", "subscribe " + topic);
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }

        @Override
        public void unsubscribeFromTopic(String topic) {
            PPLog.d("pplus_push", "unsubscribe " + topic);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }

        @Override
        public void requestFcmToken(final Context ctx, final PPCallbackAdapter<String> callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String token = PPFcmUtil.getFcmToken(ctx);
                    if (token != null) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(token);
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
