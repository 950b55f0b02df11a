/*
 * Game-facing result callback; in GameExample each side counts as one answer to a login.
 */
package com.brareno.core;

/**
 * The game's callback: each side gets the JSON that JSONManager composed.
 */
public interface PPCallback {
    void onSuccess(String json);

    void onError(String json);
}
