/*
 * The static referrer is shared by every client; startConnection calls back synchronously, whereas
 * the library binds to the Play Store asynchronously.
 */
package com.android.installreferrer.api;

import android.content.Context;

/**
 * Stand-in for the Play Store's Install Referrer client. It answers only what a test set with
 * setReferrer; with nothing set the service is unavailable.
 */
public class InstallReferrerClient {
    private static ReferrerDetails details;

    public static void setReferrer(ReferrerDetails referrer) {
        details = referrer;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(details == null ? InstallReferrerResponse.SERVICE_UNAVAILABLE : InstallReferrerResponse.OK);
    }

    public ReferrerDetails getInstallReferrer() {
        return details;
    }

    /**
     * Nothing is bound here, so there is nothing to release.
     */
    public void endConnection() {
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }
}
