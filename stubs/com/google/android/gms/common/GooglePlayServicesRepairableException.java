package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception: the services need a repair by the user.
 */
public class GooglePlayServicesRepairableException extends Exception {
    private final int connectionStatusCode;

    /**
     * Extends Exception here, not UserRecoverableException, and carries no Intent.
     */
    public GooglePlayServicesRepairableException(int connectionStatusCode) {
        super("Google Play services repairable: " + connectionStatusCode);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
