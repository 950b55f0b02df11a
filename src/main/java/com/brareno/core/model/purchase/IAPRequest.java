package com.brareno.core.model.purchase;

/**
 * The server's answer to a purchase request: the payload that goes into the store's purchase flow.
 */
public class IAPRequest {
    private String payload;
    private String transactionId;

    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "IAPRequest{payload=" + payload + ", transactionId=" + transactionId + "}";
    }
}
