/*
 * Exactly one side runs per request; onError receives a TimeoutException or RequestFailException
 * from PPCore.
 */
package com.brareno.core;

/**
 * Result of one call to the platform server, delivered on the core's handler.
 */
public interface ApiCallback<T> {
    void onSuccess(T result);

    void onError(Throwable e);
}
