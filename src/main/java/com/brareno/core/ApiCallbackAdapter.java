/*
 * No-op ApiCallback, so a caller overrides only the side it needs.
 */
package com.brareno.core;

public class ApiCallbackAdapter<T> implements ApiCallback<T> {
    @Override
    public void onSuccess(T result) {
    }

    @Override
    public void onError(Throwable e) {
    }
}
