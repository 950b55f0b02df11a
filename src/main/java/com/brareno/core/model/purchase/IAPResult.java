package com.brareno.core.model.purchase;

/**
 * One purchase as the platform server verified it.
 */
public class IAPResult {
    protected boolean result;
    protected int wrongMember;
    protected String productId;
    protected String productType;
    protected String payId;
    protected String orderId;
    protected String purchaseId;
    protected String developerPayload;
    protected String userPayload;
    protected String purchaseToken;
    protected long time;

    public boolean getResult() {
        return result;
    }

    public int getWrongMember() {
        return wrongMember;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getPayId() {
        return payId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getUserPayload() {
        return userPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "IAPResult{productId=" + productId + ", payId=" + payId + ", orderId=" + orderId + ", result=" + result + "}";
    }
}
