/*
 * Generic no-op callback base with a typed success and a throwable error; it implements no
 * interface.
 */
package com.brareno.core;

public class PPCallbackAdapter<T> {
    public void onSuccess(T result) {
    }

    public void onError(Throwable e) {
    }
}
