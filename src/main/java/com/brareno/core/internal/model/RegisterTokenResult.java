package com.brareno.core.internal.model;

import java.util.Arrays;

/**
 * The platform server's answer to a push token registration.
 */
public class RegisterTokenResult {
    private boolean c2dmNotificationYn;
    private String[] subscription;
    private String[] unsubscription;
    private String fcmheader;

    public boolean isC2dmNotificationYn() {
        return c2dmNotificationYn;
    }

    public String[] getSubscription() {
        return subscription;
    }

    public String[] getUnsubscription() {
        return unsubscription;
    }

    public String getFcmheader() {
        return fcmheader;
    }

    @Override
    public String toString() {
        return "RegisterTokenResult{c2dmNotificationYn=" + c2dmNotificationYn + ", subscription=" + Arrays.toString(subscription)
                + ", unsubscription=" + Arrays.toString(unsubscription) + "}";
    }
}
