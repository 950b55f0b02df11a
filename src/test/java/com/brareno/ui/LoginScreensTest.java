/*
 * Exercises the login, policy, web-page and dialog screens. Each test calls a pp method, builds
 * the screen the game started with startNext, and checks the Answer callback, the URL its WebView
 * loaded, or the Google sign-in state. The signed-in account is set through static GoogleSignIn
 * calls, so signOut clears it after every test. read fetches a loaded URL so the page text can be
 * checked.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brareno.ui.activity.PPCustomerCenter;
import com.brareno.ui.activity.PPTermsAndPolicy;
import com.brareno.ui.activity.login.GamePlayLogin;
import com.brareno.ui.activity.login.GamePlayLogin_DMQ;
import com.brareno.ui.activity.login.PPPublisherPolicy;
import com.brareno.ui.dialog.PPInspectionDialog;
import com.brareno.ui.internal.UIHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class LoginScreensTest extends SdkTestBase {

    @After
    public void signOut() {
        // The account is static state and would otherwise carry over into the next test.
        GoogleSignIn.signOut(game);
    }

    @Test
    public void playGamesLoginUsesTheSignedInAccountAndIgnoresASecondCall() throws Exception {
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("g-1", "id-token"));
        Answer answer = new Answer();
        pp.loginByGamePlayIdGuest(game, answer);
        // A second login started while the first is still running must start no screen of its own,
        // which the null next activity below confirms.
        pp.loginByGamePlayId("t2", game, new Answer());
        startNext(GamePlayLogin.class);
        assertNull(shadowOf(game).getNextStartedActivity());
        JSONObject login = answer.await();
        assertEquals(0, login.getInt("response_code"));
        assertEquals("googleplay", login.getJSONObject("value").getString("provider"));
        // Waits for a log whose body has a type of "latency"; the has check skips bodies with no
        // type, where get would return null.
        waitUntil(() -> server.getLogs().stream().anyMatch(l -> l.getAsJsonObject("body").has("type")
                && l.getAsJsonObject("body").get("type").getAsString().equals("latency")));
    }

    @Test
    public void withoutAnAccountTheGuestLoginsTakeOver() throws Exception {
        Answer answer = new Answer();
        pp.loginByGamePlayIdGuest(game, answer);
        // With no signed-in Google account, the Play Games login falls back to a guest login.
        startNext(GamePlayLogin.class);
        assertEquals("guest", answer.await().getJSONObject("value").getString("provider"));

        Answer dmq = new Answer();
        pp.loginByGamePlayIdGuest_DMQ(game, dmq);
        startNext(GamePlayLogin_DMQ.class);
        assertEquals("guest", dmq.await().getJSONObject("value").getString("provider"));
    }

    @Test
    public void backOnThePlayGamesScreenFailsTheLogin() throws Exception {
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("g-1", "id-token"));
        Answer answer = new Answer();
        pp.loginByGamePlayId_DMQ("t1", game, answer);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The DMQ screen is built from its intent and only created, so back is pressed before it
        // can finish a login.
        GamePlayLogin screen = Robolectric.buildActivity(GamePlayLogin_DMQ.class, intent).create().get();
        screen.onBackPressed();
        // Back must fail the login through onError and close the screen.
        assertNotNull(answer.error);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theCachedLoginReturnsTheLastLoginAndLogsInAgain() throws Exception {
        Answer first = new Answer();
        // With nothing cached the call returns null and starts a login in the background, hence
        // the wait for a started activity.
        assertNull(pp.loginByGamePlayIdGuestCache(game, first));
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        startNext(GamePlayLogin.class);
        JSONObject login = first.await();
        // The cached value must be exactly the JSON that the last login answered.
        assertEquals(login.toString(), new JSONObject(pp.loginByGamePlayIdGuestCache(game, new Answer())).toString());
        pp.logoutByProviderSns();
        // logoutByProviderSns drops the cache, so the next call returns null again.
        assertNull(pp.loginByGamePlayIdGuestCache(game, new Answer()));
    }

    @Test
    public void logoutWithGooglePlayLogsOutAndSignsOut() throws Exception {
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("g-1", "id-token"));
        loginGuest();
        Answer answer = new Answer();
        pp.logoutWithGooglePlay(game, answer);
        assertEquals("true", answer.await().getString("value"));
        assertFalse(((PPImpl) pp).isLogin());
        // Logging out also starts GamePlayLogin, which must sign the Google account out and
        // finish.
        GamePlayLogin screen = startNext(GamePlayLogin.class);
        assertNull(GoogleSignIn.getLastSignedInAccount(game));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void publisherPolicyAsksUntilBothAreAgreed() throws Exception {
        Answer back = new Answer();
        // The nation code must appear in the policy page URL as nation_cd.
        pp.checkPublisherPolicy(game, back, "KR");
        PPPublisherPolicy screen = startNext(PPPublisherPolicy.class);
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.pp_webview)).getLastLoadedUrl().contains("nation_cd=KR"));
        screen.onBackPressed();
        // Backing out still answers through onSuccess, with value "false".
        assertEquals("false", new JSONObject(back.success).getString("value"));

        Answer agreed = new Answer();
        pp.checkPublisherPolicy(game, agreed);
        screen = startNext(PPPublisherPolicy.class);
        ((CheckBox) screen.findViewById(R.id.pp_agree_terms)).setChecked(true);
        screen.findViewById(R.id.pp_confirm).performClick();
        // With only the terms box checked, confirming answers nothing; both boxes are needed.
        assertNull(agreed.success);
        ((CheckBox) screen.findViewById(R.id.pp_agree_privacy)).setChecked(true);
        screen.findViewById(R.id.pp_confirm).performClick();
        assertEquals("true", new JSONObject(agreed.success).getString("value"));

        Answer atOnce = new Answer();
        pp.checkPublisherPolicy(game, atOnce);
        // Once agreed, a later check answers true at once and opens no screen, so the agreement
        // outlives the screen.
        assertEquals("true", new JSONObject(atOnce.success).getString("value"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void termsAndCustomerCentreShowTheServersPages() throws Exception {
        long memberId = loginGuest().getJSONObject("value").getLong("memberId");
        pp.openTermsAndPolicy(game);
        PPTermsAndPolicy terms = startNext(PPTermsAndPolicy.class);
        String termsUrl = shadowOf((WebView) terms.findViewById(R.id.pp_webview)).getLastLoadedUrl();
        assertTrue(read(termsUrl).contains("terms-and-policy"));

        pp.openCustomerCenter(game, "en", "bug");
        PPCustomerCenter cs = startNext(PPCustomerCenter.class);
        String page = read(shadowOf((WebView) cs.findViewById(R.id.pp_webview)).getLastLoadedUrl());
        // The customer-centre page must carry the logged-in member and the language and type
        // passed to openCustomerCenter.
        assertTrue(page.contains("member_id: " + memberId));
        assertTrue(page.contains("force_lang: en"));
        assertTrue(page.contains("type_cd: bug"));
        // The two-argument form puts the nation code into the URL as nation_cd.
        pp.openCustomerCenter(game, "KR");
        assertTrue(shadowOf((WebView) startNext(PPCustomerCenter.class).findViewById(R.id.pp_webview)).getLastLoadedUrl().contains("nation_cd=KR"));
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theInspectionDialogOpensInBothOrientations() {
        for (String qualifier : new String[]{"port", "land"}) {
            RuntimeEnvironment.setQualifiers(qualifier);
            // Called after each setQualifiers so the second pass does not run on orientation state
            // from the first.
            UIHelper.resetScreenOrientation();
            Intent intent = new Intent(game, PPInspectionDialog.class).putExtra("title", "Closed").putExtra("body", qualifier);
            PPInspectionDialog dialog = Robolectric.buildActivity(PPInspectionDialog.class, intent).setup().get();
            // The body extra must show in banner_context in both layouts.
            assertEquals(qualifier, ((TextView) dialog.findViewById(R.id.banner_context)).getText().toString());
        }
    }
}
