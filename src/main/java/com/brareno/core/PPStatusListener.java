/*
 * Listener for events with no callback of their own; PPCore holds one and replaces it through
 * setStatusListener.
 */
package com.brareno.core;

/**
 * Receives the SDK events that have no callback of their own.
 */
public interface PPStatusListener {
    void onEvent(String event, String json);
}
