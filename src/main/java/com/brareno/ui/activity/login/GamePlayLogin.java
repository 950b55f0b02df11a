package com.brareno.ui.activity.login;

import android.app.Activity;
import android.os.Bundle;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Google Play Games sign-in. Extra "loginout": "login" signs in, logs in to the platform server
 * with the account and answers through PPImpl.callDelegateLoginSuccess / callDelegateLoginFail;
 * "logout" signs out and closes.
 */
public class GamePlayLogin extends Activity {
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("logout".equals(getIntent().getStringExtra("loginout"))) {
            GoogleSignIn.signOut(this);
            finish();
            return;
        }
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            fail(new Exception("Google Play Games sign-in failed: no account"));
            return;
        }
        String threadName = getIntent().getStringExtra("thread_name");
        PPCore.getInstance().loginByProviderSns(new ApiCallbackAdapter<Member>() {
            @Override
            public void onSuccess(Member result) {
                Utility.setSnsOAuthProvider("snsOAuthProvider", SnsService.googleplay.name());
                if (!answered) {
                    answered = true;
                    ((PPImpl) PPImpl.getInstanceIfValid()).callDelegateLoginSuccess();
                }
                finish();
            }

            @Override
            public void onError(Throwable e) {
                fail(e);
            }
        }, UIHelper.getSDKVersion(), SnsService.googleplay.name(), account.getIdToken(), account.getId(), "",
                Utility.isAgreeMobileServiceEula(), Utility.isAgreePrivacyEula(), Utility.isAdvertiseTerm(),
                Utility.isAdvertiseNightTerm(), threadName);
    }

    private void fail(Throwable e) {
        if (!answered) {
            answered = true;
            ((PPImpl) PPImpl.getInstanceIfValid()).callDelegateLoginFail(e);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        fail(new Exception("Google Play Games sign-in cancelled"));
    }
}
