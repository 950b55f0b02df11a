/*
 * PPCore also uses it for local failures: code -1 with the path and cause text when a request
 * breaks before a server code is read.
 */
package com.brareno.core.exception;

/**
 * The platform server refused a call: its error code and message.
 */
public class RequestFailException extends Exception {
    public final int code;

    public RequestFailException(int code, String message) {
        super(message);
        this.code = code;
    }
}
