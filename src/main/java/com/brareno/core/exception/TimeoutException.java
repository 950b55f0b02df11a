/*
 * Distinct from java.util.concurrent's class of the same name; PPCore raises it when a socket
 * connect or read times out.
 */
package com.brareno.core.exception;

public class TimeoutException extends Exception {
    public TimeoutException(String message) {
        super(message);
    }
}
