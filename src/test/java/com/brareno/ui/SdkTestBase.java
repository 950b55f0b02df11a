/*
 * Gives each test a new game Activity with the SDK initialized against a freshly started
 * PlatformServer, stopped after the test. Tests call pp, use startNext to build the started screen
 * and deliverResult to feed a store result, then read the outcome with event or Answer.await. Both
 * poll through waitUntil, which runs the main looper until the asynchronous answer arrives.
 * Delegate events pile up in events in arrival order until a test clears them.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brareno.core.PPCallback;
import com.brareno.standin.PlatformServer;
import com.brareno.ui.internal.CallbackManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A game Activity that loaded the SDK and pointed it at a fresh stand-in platform server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final long APP_ID = 101;
    protected static final String APP_KEY = "game_app_key";

    protected PlatformServer server;
    protected Activity game;
    protected PP pp;
    /**
     * Each entry is {event name, JSON text} as the delegate received it.
     */
    protected final List<String[]> events = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        // CallbackManager.pop is called statically, so callbacks an earlier test left under these
        // keys are cleared here first.
        for (String key : new String[]{CallbackManager.LOGIN, CallbackManager.LOGOUT, CallbackManager.CHECK_TERM_AND_POLICY}) {
            CallbackManager.pop(key);
        }
        UnityPlayer.messages.clear();
        server = PlatformServer.start(APP_ID, APP_KEY);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The main-looper Handler means posted SDK work runs only when a test idles the looper.
        pp = PPImpl.initialize(game, new Handler(Looper.getMainLooper()));
        pp.setProperties(properties(""));
        pp.setMainDelegate((event, json) -> events.add(new String[]{event, json}));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The game's properties against the stand-in server, plus extra ("key":value pairs).
     */
    protected String properties(String extra) {
        // For example, properties("\"a\":1") ends in ,"develop_env_server_port":<port>,"a":1},
        // while an empty extra adds no comma.
        return "{\"app_id\":" + APP_ID + ",\"app_key\":\"" + APP_KEY + "\",\"app_secret\":\"secret\",\"target_server\":\"REAL\","
                + "\"develop_env_server_host\":\"127.0.0.1\",\"develop_env_server_port\":" + server.getPort()
                + (extra.isEmpty() ? "" : "," + extra) + "}";
    }

    protected static void idle() {
        // idleFor moves the looper clock ahead 400 ms and runs tasks that fall due in that time,
        // not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    protected static void waitUntil(BooleanSupplier condition) {
        // The 10 s limit is wall-clock time; idling and then sleeping 5 ms lets both looper tasks
        // and background threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The JSON of the first delegate event of that name, once it came.
     */
    protected JSONObject event(String name) throws Exception {
        waitUntil(() -> events.stream().anyMatch(e -> e[0].equals(name)));
        // Returns the first matching event, so tests clear events before sending the same event
        // again.
        return new JSONObject(events.stream().filter(e -> e[0].equals(name)).findFirst().get()[1]);
    }

    /**
     * A game callback that keeps its one answer.
     */
    protected static class Answer implements PPCallback {
        public String success;
        public String error;

        @Override
        public void onSuccess(String json) {
            success = json;
        }

        @Override
        public void onError(String json) {
            error = json;
        }

        /**
         * If both callbacks fired, the success JSON wins.
         */
        public JSONObject await() throws Exception {
            waitUntil(() -> success != null || error != null);
            return new JSONObject(success != null ? success : error);
        }
    }

    /**
     * The screen the game started last, created with its intent.
     */
    protected <T extends Activity> T startNext(Class<T> screen) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Fails when a different screen was started; if none was started, intent is null and this
        // throws instead.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, unlike the bare create some tests use.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * What a store's purchase screen returns to the activity that started it.
     */
    protected static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
        // onActivityResult is protected, so it is reached by reflection to hand a result to a
        // running screen.
        Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        onActivityResult.invoke(activity, requestCode, resultCode, data);
    }

    /**
     * A bought item left unconsumed comes back through both retries; finishPurchase then
     * finishes it on the server.
     */
    protected void recoverAndFinish(JSONObject bought) throws Exception {
        String payId = bought.getString("pay_id");
        // With a null callback each unfinished purchase comes as an OnRetryPurchase event followed
        // by OnRetryUnfinishedPurchaseEnd; with a callback they come as one value array.
        pp.retryUnfinishedPurchase(null);
        assertEquals(payId, event("OnRetryPurchase").getJSONObject("value").getString("pay_id"));
        event("OnRetryUnfinishedPurchaseEnd");
        Answer list = new Answer();
        pp.retryUnfinishedPurchase(list);
        assertEquals(payId, list.await().getJSONArray("value").getJSONObject(0).getString("pay_id"));

        pp.finishPurchase(bought.getString("order_id"), payId);
        // Finishing is asynchronous, so poll the server's finished flag.
        waitUntil(() -> server.getPurchase(payId).get("finished").getAsBoolean());
    }

    protected JSONObject loginGuest() throws Exception {
        Answer answer = new Answer();
        pp.loginByGlobalGuest(game, answer);
        return answer.await();
    }
}
