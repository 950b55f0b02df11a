package com.brareno.ui.internal;

import com.brareno.core.PPCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the game's callback of each pending screen flow; one per key at a time.
 */
public class CallbackManager {
    public static final String LOGIN = "LOGIN";
    public static final String LOGOUT = "LOGOUT";
    public static final String CHECK_TERM_AND_POLICY = "CHECK_TERM_AND_POLICY";

    private static final Map<String, PPCallback> callbacks = new HashMap<String, PPCallback>();

    public static synchronized void put(String key, PPCallback callback) {
        callbacks.put(key, callback);
    }

    public static synchronized boolean inUse(String key) {
        return callbacks.containsKey(key);
    }

    /**
     * Takes the callback out, so the key is free again; null when none was pending.
     */
    public static synchronized PPCallback pop(String key) {
        return callbacks.remove(key);
    }
}
