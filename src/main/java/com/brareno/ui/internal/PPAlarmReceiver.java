/*
 * Handles the broadcast that Utility's alarms fire. It asks Utility.isAlarmAllowed, by the
 * intent's action, whether push or local push is currently allowed, then posts a notification
 * built from the JSON extra.
 */
package com.brareno.ui.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brareno.core.internal.util.PPLog;
import com.brareno.ui.R;

import org.json.JSONObject;

/**
 * Shows the notification of an alarm that Utility.registerAlarm(_fcm) scheduled: the JSON
 * message's "title" and "message".
 */
public class PPAlarmReceiver extends BroadcastReceiver {
    static final String EXTRA_ID = "alarm_id";
    static final String EXTRA_MESSAGE = "alarm_message";
    private static final String CHANNEL = "pplus_alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked when the alarm fires, not when it is scheduled, so turning push off also
        // silences alarms already registered.
        if (!Utility.isAlarmAllowed(context, intent.getAction())) {
            PPLog.d("pplus_alarm", "alarm not allowed : " + intent.getAction());
            return;
        }
        String title = "";
        String text = "";
        try {
            // A missing or malformed extra is caught, leaving title and text empty; the
            // notification is still shown.
            JSONObject json = new JSONObject(intent.getStringExtra(EXTRA_MESSAGE));
            title = json.optString("title");
            text = json.optString("message");
        } catch (Exception e) {
            PPLog.e("alarm message is not JSON", e);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require a channel; creating one that already exists does not add
            // a second.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Notice", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.pp_ic_notification).setContentTitle(title).setContentText(text).setAutoCancel(true);
        // The alarm id doubles as the notification id, so a later alarm with the same id replaces
        // the shown notification; a missing extra gives 0.
        nm.notify(intent.getIntExtra(EXTRA_ID, 0), builder.build());
    }
}
