/*
 * Checks push and local notifications. A guest login must register the FCM token with the
 * PlatformServer and subscribe to the server's topics. The push and advertising flags change
 * FirebaseMessaging topics, which subscribed reads. Alarms are fired by hand through
 * ShadowAlarmManager and counted in the NotificationManager. The last test removes the delegate so
 * events go to UnityPlayer.messages.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import com.brareno.ui.activity.pushactivity.PPFcmUtil;
import com.brareno.ui.internal.JSONManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

public class PushTest extends SdkTestBase {

    private static boolean subscribed(String topic) {
        return FirebaseMessaging.getInstance().getTopics().contains(topic);
    }

    @Test
    public void aLoginRegistersTheTokenAndAppliesTheServersTopics() throws Exception {
        long memberId = loginGuest().getJSONObject("value").getLong("memberId");
        // APP_101 is built from APP_ID 101; both the token and the topic arrive asynchronously
        // after the login.
        waitUntil(() -> server.getMember(memberId).has("pushToken") && subscribed("APP_101"));
        assertEquals(pp.getGcmRegistrationId(), server.getMember(memberId).get("pushToken").getAsString());
        assertTrue(pp.getGcmRegistrationId().startsWith("100000000000:"));
        // Neither the advertising topic nor QA is subscribed by default.
        assertFalse(subscribed("AOS_AD"));
        assertFalse(subscribed("QA"));

        pp.subscribeToTopicPush("GNUM_7");
        pp.setPushAllow(false);
        waitUntil(() -> server.getMember(memberId).has("pushAllow"));
        ((PPImpl) pp).registerDeviceTokenToPushServer(game, pp.getGcmRegistrationId(), null);
        waitUntil(() -> !subscribed("APP_101"));
        assertFalse(subscribed("GNUM_7"));
        assertFalse(pp.isPushAllow());

        // The flags (true, false, false) subscribe AOS_AD but not AOS_NG.
        pp.setAdvertisePolicy(true, false, false);
        assertTrue(subscribed("AOS_AD"));
        assertFalse(subscribed("AOS_NG"));
        pp.subscribeToTopicPush("EVENT");
        assertTrue(subscribed("EVENT"));
        pp.unsubscribeFromTopicPush("EVENT");
        assertFalse(subscribed("EVENT"));
    }

    @Test
    public void aDeletedTokenIsMadeAnew() {
        String token = PPFcmUtil.getFcmToken(game);
        // The token stays the same between calls until it is deleted, and a new one is made after
        // that.
        assertEquals(token, PPFcmUtil.getFcmToken(game));
        PPFcmUtil.deleteFcmToken(game);
        assertNotEquals(token, PPFcmUtil.getFcmToken(game));
    }

    private List<Notification> fireNextAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm takes the alarm out of the queue, so each call fires a different
        // alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Alarms are set 60000 ms ahead; the 50000 ms bound leaves 10 s for time spent since
        // scheduling.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 50000);
        // Sending the PendingIntent fires the alarm at once instead of waiting for the clock.
        alarm.operation.send();
        idle();
        // The list is cumulative, so later counts include earlier notifications.
        return shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void alarmsShowTheirTextOnlyWhileAllowed() throws Exception {
        pp.registerAlarm(1, 60000, "{\"title\":\"Energy\",\"message\":\"Your energy is full\"}");
        List<Notification> shown = fireNextAlarm();
        assertEquals(1, shown.size());
        assertEquals("Your energy is full", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        pp.setLocalPushAllow(false);
        pp.registerAlarm(2, 60000, "{\"title\":\"t\",\"message\":\"local\"}");
        // With local push disallowed, registerAlarm shows nothing and the count stays 1.
        assertEquals(1, fireNextAlarm().size());
        pp.registerAlarm_fcm(3, 60000, "{\"title\":\"t\",\"message\":\"push\"}");
        // registerAlarm_fcm still shows its notification, which raises the count to 2.
        assertEquals(2, fireNextAlarm().size());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        pp.registerAlarm(4, 60000, "{}");
        pp.cancelAlarm(4);
        // peek leaves the queue as it is, so null here proves cancelAlarm removed alarm 4.
        assertNull(alarms.peekNextScheduledAlarm());
        pp.registerAlarm_fcm(4, 60000, "{}");
        pp.cancelAlarm_fcm(4);
        assertNull(alarms.peekNextScheduledAlarm());

        pp.vibrate(300);
        assertEquals(300, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void withoutADelegateEventsReachUnityInParts() throws Exception {
        pp.setMainDelegate(null);
        loginGuest();
        ((PPImpl) pp).callDelegateLoginSuccess();
        // Index 1 of a message is the Unity method and index 2 the text, here part 1 of 1 of the
        // OnLogin event.
        assertTrue(UnityPlayer.messages.get(0)[2].startsWith("main|OnLogin|1|1|{\"response_code\":0"));

        UnityPlayer.messages.clear();
        // Twenty triples of SKU, micro price and price text make 60 strings, long enough that the
        // OnLocalPrice text is sent in two messages.
        ArrayList<String> prices = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            prices.add("sku_" + i);
            prices.add("1000000");
            prices.add("$1.00");
        }
        JSONManager.invokeOnLocalPrice(prices, "USD");
        assertEquals(2, UnityPlayer.messages.size());
        assertEquals("OnEvent2", UnityPlayer.messages.get(0)[1]);
        // The first part goes to OnEvent2 and the second is labelled 2|2.
        assertTrue(UnityPlayer.messages.get(1)[2].startsWith("main|OnLocalPrice|2|2|"));
    }
}
