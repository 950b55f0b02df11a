package com.brareno.core.model.purchase;

/**
 * A Google Play purchase as the platform server registered it.
 */
public class GoogleIAPResult extends IAPResult {
    private boolean isEffected;
    private String googlePurchaseToken;

    public boolean getIsEffected() {
        return isEffected;
    }

    public String getGooglePurchaseToken() {
        return googlePurchaseToken;
    }
}
