/*
 * Wraps one billing response code and its message; the constructor always folds the code's
 * description from Backing into the message, so getMessage and toString never need to look it up
 * again.
 */
package com.brareno.ui.internal.googleplay;

/**
 * The result of one in-app billing operation: a billing response code (0-8) or one of Backing's
 * own codes (-1001..-1010), and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null or blank message is replaced by the description alone. Otherwise the description
        // is appended, so new IabResult(0, "Setup") gives "Setup (response: " + getResponseDesc(0)
        // + ")".
        this.message = message == null || message.trim().isEmpty() ? Backing.getResponseDesc(response)
                : message + " (response: " + Backing.getResponseDesc(response) + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == Backing.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
