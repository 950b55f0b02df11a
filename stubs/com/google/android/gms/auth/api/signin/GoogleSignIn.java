package com.google.android.gms.auth.api.signin;

import android.content.Context;

/**
 * Stand-in for Google Play Games sign-in. No account is signed in until a test calls
 * setSignedInAccount; signOut forgets it.
 */
public class GoogleSignIn {
    private static GoogleSignInAccount account;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static void setSignedInAccount(GoogleSignInAccount signedIn) {
        account = signedIn;
    }

    public static void signOut(Context context) {
        account = null;
    }
}
