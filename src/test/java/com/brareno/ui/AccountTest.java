/*
 * Drives the public SDK object pp against the test server and checks what comes back through
 * callbacks, the server's recorded requests and members, shared preferences, toasts and started
 * activities. Much of the work is asynchronous. Each test therefore either awaits an Answer or
 * polls with waitUntil before asserting.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.dialog.PPInspectionDialog;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

public class AccountTest extends SdkTestBase {

    /**
     * Keeps only the recorded requests whose path matches exactly, in recorded order. Tests that
     * read get(0) or get(1) rely on that order.
     */
    private List<JsonObject> logs(String path) {
        return server.getLogs().stream().filter(l -> l.get("path").getAsString().equals(path)).collect(Collectors.toList());
    }

    @Test
    public void setPropertiesReachesTheConfigAndTheServerAddress() {
        pp.setProperties(properties("\"log_level\":\"debug\",\"android_target_market\":\"ONESTORE\","
                + "\"android_screen_orientation\":\"PORTRAIT\",\"share_udid\":true,\"request_timeout\":5000,"
                + "\"develop_env_server_urlprefix\":\"/api\""));
        PPConfig config = PPCore.getInstance().getConfig();
        assertEquals(LogLevel.DEBUG, config.optionalConfig.logLevel);
        assertEquals(PPConfig.PG.ONESTORE, config.optionalConfig.pg);
        assertEquals(PPConfig.ScreenOrientation.PORTRAIT, config.optionalConfig.csboardOrientation);
        assertTrue(config.optionalConfig.shareUdid);
        // The URL prefix property is appended to the loopback address and the test server's port.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/api", PPCore.getInstance().getServerUrl());
        ((PPImpl) pp).changeOrientation(PPConfig.ScreenOrientation.LANDSCAPE);
        assertEquals(PPConfig.ScreenOrientation.LANDSCAPE, config.optionalConfig.screenOrientation);
    }

    @Test
    public void aLoginWithAWrongAppKeyIsRefused() throws Exception {
        pp.setProperties(properties("\"app_key\":\"wrong\""));
        JSONObject answer = loginGuest();
        // A refused login still answers, with code 401, and leaves the SDK logged out.
        assertEquals(401, answer.getInt("response_code"));
        assertFalse(((PPImpl) pp).isLogin());
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOut() throws Exception {
        // A loopback socket that is never accepted gives a connection that gets no reply. The 300
        // ms request timeout is then the only way the login can end.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            pp.setProperties("{\"request_timeout\":300,\"develop_env_server_port\":" + silent.getLocalPort() + "}");
            // This failure reports its code as a string, unlike the numeric codes asserted
            // elsewhere.
            assertEquals("API_ERR_TIMEOUT", loginGuest().getString("response_code"));
        } finally {
            // setRequestTimeout is static, so the short timeout would outlive this test if it were
            // not restored.
            PPImpl.setRequestTimeout(10000);
        }
    }

    @Test
    public void snsLoginMakesOneMemberPerAccountAndIsRefusedUnderSharedUdid() throws Exception {
        Answer first = new Answer();
        pp.loginByProviderSns(game, first, "facebook", "token", "fb-1", "");
        long memberId = first.await().getJSONObject("value").getLong("memberId");
        Answer conflict = new Answer();
        pp.conflictwithcheck("facebook", "fb-1", conflict);
        // The check is made while logged in as the member that owns fb-1, so there is no conflict.
        assertFalse(conflict.await().getJSONObject("value").getBoolean("conflict"));

        loginGuest();
        Answer second = new Answer();
        pp.conflictwithcheck("facebook", "fb-1", second);
        // After switching to a guest, the same account reports a conflict and names the first
        // member.
        assertEquals(memberId, second.await().getJSONObject("value").getLong("memberId"));
        assertTrue(second.await().getJSONObject("value").getBoolean("conflict"));

        pp.setProperties(properties("\"share_udid\":true"));
        Answer refused = new Answer();
        pp.loginByProviderSns(game, refused, "facebook", "token", "fb-2", "");
        idle();
        // With share_udid on, the SNS login is refused with no success value; a toast is the only
        // visible result.
        assertNull(refused.success);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkOldMemberAnswersOnlyAKnownPassword() throws Exception {
        server.addOldMember("old1", "pw");
        Answer known = new Answer();
        pp.checkOldMember("old1", "pw", known);
        assertTrue(new JSONObject(known.await().toString()).getBoolean("valid"));
        Answer wrong = new Answer();
        pp.checkOldMember("old1", "other", wrong);
        // A wrong password answers 40401 instead of a valid flag.
        assertEquals(40401, wrong.await().getInt("response_code"));
    }

    @Test
    public void requestAndTrackingEventReachTheServer() throws Exception {
        loginGuest();
        Answer answer = new Answer();
        pp.request("/members/analytics/referrer/ANDROID", "{\"category\":\"c\"}", "POST", true, "mine", answer);
        JSONObject json = answer.await();
        assertEquals("saved", json.getString("value"));
        // The extra_info argument is echoed back unchanged in the answer.
        assertEquals("mine", json.getString("extra_info"));

        Answer unknown = new Answer();
        pp.request("/no/such/path", "{}", "GET", false, null, unknown);
        assertEquals(404, unknown.await().getInt("response_code"));

        // The tracking event's body carries the advertising ID, so the test waits until that ID is
        // known.
        waitUntil(() -> !pp.getAdvertisingID().isEmpty());
        pp.logTrackingEvent("tutorial", "done");
        // The tracking event posts to the same path as the request above, so the event is the
        // second entry, at index 1.
        waitUntil(() -> logs("/members/analytics/referrer/ANDROID").size() == 2);
        JsonObject body = logs("/members/analytics/referrer/ANDROID").get(1).getAsJsonObject("body");
        assertEquals(pp.getAdvertisingID(), body.get("tracking_id").getAsString());
        assertEquals("done", body.get("action").getAsString());
    }

    @Test
    public void downloadLogAndLatencyGoToTheServersLog() throws Exception {
        pp.sendDownloadLog("1.0", 1, 3, 5000, "{\"time\":4}");
        waitUntil(() -> !logs("/logs/custom").isEmpty());
        JsonObject download = logs("/logs/custom").get(0).getAsJsonObject("body");
        assertEquals("downloadtime", download.get("type").getAsString());
        assertEquals("1250", download.getAsJsonObject("data").get("speed").getAsString());

        ((PPImpl) pp).send_latency("{\"value\":{\"callTime\":" + (System.currentTimeMillis() - 300) + "}}");
        waitUntil(() -> logs("/logs/custom").size() == 2);
        JsonObject latency = logs("/logs/custom").get(1).getAsJsonObject("body").getAsJsonObject("data");
        assertTrue(latency.get("time_diff_value").getAsLong() >= 300);
        loginGuest();
        // A later login is expected to add a success event to the server's elk log.
        waitUntil(() -> logs("/logs/elk").stream().anyMatch(
                l -> l.getAsJsonObject("body").get("event").getAsString().equals("membership_sdk_callback_success_share")));
    }

    @Test
    public void pushGroupExportAndProfileImage() throws Exception {
        loginGuest();
        Answer set = new Answer();
        pp.setpushgroup(set, "ko_KR", "night");
        set.await();
        Answer get = new Answer();
        pp.getpushgroup(get);
        assertEquals("night", get.await().getString("group"));

        Answer export = new Answer();
        long requestNo = pp.exportContacts(export);
        // exportContacts returns a positive request number at once; the result arrives later
        // through the callback.
        assertTrue(requestNo > 0);
        assertEquals(0, export.await().getInt("response_code"));

        Bitmap image = pp.getContactsProfileImage("friend-7");
        // The image is fetched synchronously, and the bitmap the server returns is 32 pixels wide.
        assertEquals(32, image.getWidth());
    }

    @Test
    public void pushAndAdvertiseFlagsAreStoredAndSent() throws Exception {
        long memberId = loginGuest().getJSONObject("value").getLong("memberId");
        pp.setPushAllow(false);
        assertFalse(pp.isPushAllow());
        // The flag reads false locally at once, but it reaches the server asynchronously, so the
        // test waits for the member record.
        waitUntil(() -> server.getMember(memberId).has("pushAllow"));
        assertFalse(server.getMember(memberId).get("pushAllow").getAsBoolean());
        pp.setLocalPushAllow(false);
        assertFalse(pp.isLocalPushAllow());

        pp.setAdvertisePolicy(true, true, "KR");
        // The server call is asynchronous; the term flag turning true marks its completion.
        waitUntil(() -> pp.isAdvertiseTerm());
        assertTrue(pp.isAdvertiseNightTerm());
        assertTrue(server.getMember(memberId).get("agreeAdNight").getAsBoolean());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("동의"));

        pp.setAdvertisePolicyLocal(false, true);
        assertFalse(pp.isAdvertiseTerm());
        // With the main term set to false, the night flag also reads false, even though true was
        // passed for it.
        assertFalse(pp.isAdvertiseNightTerm());
    }

    @Test
    public void theReferrerIsSentOnce() throws Exception {
        // The referrer details are set statically, so the finally block clears them for the other
        // tests.
        InstallReferrerClient.setReferrer(new ReferrerDetails("utm_source=test", 10, 20));
        try {
            pp.sendReferrer();
            // The preference marker is the signal that the first send has finished.
            waitUntil(() -> "app_is_used".equals(game.getSharedPreferences(PPImpl.REFPREFKEY, Context.MODE_PRIVATE).getString(PPImpl.ISUSEDKEY, "")));
            int sent = logs("/members/referrer").size();
            assertEquals("utm_source=test", logs("/members/referrer").get(0).getAsJsonObject("body").get("referrer").getAsString());
            pp.sendReferrer();
            Thread.sleep(200);
            idle();
            // A second send after the marker adds no request; the sleep and idle give it time to
            // do so if it were going to.
            assertEquals(sent, logs("/members/referrer").size());
        } finally {
            InstallReferrerClient.setReferrer(null);
        }
    }

    @Test
    public void anInstalledCrackAppShowsTheToast() {
        server.setCrackApps("com.example.crack");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.crack";
        info.activityInfo.name = "com.example.crack.Main";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.crack");
        // Registering a launcher activity makes the package manager report the listed package as
        // installed.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(launcher, info);
        pp.setProperties(properties("\"android_check_crack_tools\":true"));
        idle();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast starts with the package name followed by a space.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("com.example.crack "));
    }

    @Test
    public void bannerRoutineDecidesTheInspection() throws Exception {
        pp.getBannerRoutine(game);
        // With the server's default banner, no inspection is reported.
        assertEquals("false", event("OnInspection").getString("value"));

        events.clear();
        server.setBanner("{\"routine\":\"Y\",\"type\":\"app\",\"neonLive\":\"Y\",\"appIds\":\"[\\\"7\\\"]\"}", "{}", "{}");
        pp.getBannerRoutine(game);
        // Even with routine and neonLive set, an app list holding only "7" still reports no
        // inspection.
        assertEquals("false", event("OnInspection").getString("value"));

        events.clear();
        // Only this list, holding "101", opens the dialog, so the outcome depends on the app id
        // the test game uses.
        server.setBanner("{\"routine\":\"Y\",\"type\":\"app\",\"neonLive\":\"Y\",\"appIds\":\"[\\\"101\\\"]\"}", "{}",
                "{\"evasion\":\"N\",\"title\":\"Closed\",\"body\":\"Back at 10\"}");
        pp.getBannerRoutine(game);
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(game).getNextStartedActivity();
        assertEquals(PPInspectionDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Back at 10", dialog.getStringExtra("body"));

        PPInspectionDialog screen = Robolectric.buildActivity(PPInspectionDialog.class, dialog).setup().get();
        // The back press leaves the dialog open; only the confirm button finishes it, reporting
        // OnInspection as "true".
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.confirm).performClick();
        assertEquals("true", event("OnInspection").getString("value"));
        assertTrue(screen.isFinishing());
    }
}
