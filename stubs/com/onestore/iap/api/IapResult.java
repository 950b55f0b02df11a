package com.onestore.iap.api;

/**
 * Stand-in for ONE store's IAP result: a response code and its description.
 */
public class IapResult {
    private final int code;
    private final String description;

    public IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "IapResult{code=" + code + ", description=" + description + "}";
    }
}
