/*
 * Ascending severity; PPCore.isLoggable compares ordinals, so the order of the constants matters.
 */
package com.brareno.core;

public enum LogLevel {
    DEBUG, INFO, WARN, ERROR
}
