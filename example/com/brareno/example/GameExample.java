/*
 * Runs the SDK end to end under Robolectric: starts a local platform server, builds a game
 * Activity, initializes the SDK with a main-looper handler and JSON properties naming that
 * server's host and port, then logs in as a guest twice. One callback object is shared by both
 * runs and counts answers of either kind. The test drives the main looper itself, so posted
 * callbacks run only inside the wait loop.
 */
package com.brareno.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.brareno.core.PPCallback;
import com.brareno.standin.PlatformServer;
import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The game's part: Robolectric hosts a game Activity that loads the SDK, points it at the
 * stand-in platform server on 127.0.0.1 and logs in as a guest twice.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void main() throws Exception {
        // Started first so its port is known when the properties string is built below; the app id
        // and key given here match the app_id and app_key passed in those properties.
        PlatformServer server = PlatformServer.start(101, "game_app_key");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        // Runnables posted to this handler run only when the main looper is idled, which the wait
        // loop below does.
        PP pp = PPImpl.initialize(game, new Handler(Looper.getMainLooper()));
        pp.setProperties("{\"app_id\":101,\"app_key\":\"game_app_key\",\"app_secret\":\"game_app_secret\","
                + "\"target_server\":\"REAL\",\"develop_env_server_host\":\"127.0.0.1\","
                + "\"develop_env_server_port\":" + server.getPort() + "}");
        pp.setMainDelegate(new PPDelegate() {
            @Override
            public void onEvent(String event, String json) {
                System.out.println("[delegate] " + event + " " + json);
            }
        });

        // Both callback sides increment it, so a failed login still ends the wait for its run.
        final AtomicInteger answers = new AtomicInteger();
        PPCallback callback = new PPCallback() {
            @Override
            public void onSuccess(String json) {
                System.out.println("[loginByGlobalGuest] success " + json);
                answers.incrementAndGet();
            }

            @Override
            public void onError(String json) {
                System.out.println("[loginByGlobalGuest] error " + json);
                answers.incrementAndGet();
            }
        };
        // Each pass waits until the count reaches the pass number, 1 after the first login and 2
        // after the second, or until ten seconds pass; a timeout moves on without failing the
        // test.
        for (int run = 1; run <= 2; run++) {
            pp.loginByGlobalGuest(game, callback);
            long end = System.currentTimeMillis() + 10000;
            while (answers.get() < run && System.currentTimeMillis() < end) {
                // Runs whatever has been posted to the main looper so far; the sleep gives the
                // background request thread time to answer between checks.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        server.stop();
    }
}
