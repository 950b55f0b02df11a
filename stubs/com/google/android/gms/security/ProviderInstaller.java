package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

/**
 * Stand-in for Google Play services' security provider update: the platform's provider is used
 * as it is.
 */
public class ProviderInstaller {
    /**
     * Never throws here; Google Play services' method can throw either exception.
     */
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
    }
}
