/*
 * The client never calls onInstallReferrerServiceDisconnected.
 */
package com.android.installreferrer.api;

/**
 * Stand-in for the Install Referrer library's listener.
 */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
