/*
 * Forwards messages to PPLog under the tag fixed at construction.
 */
package com.brareno.base.util;

import com.brareno.core.internal.util.PPLog;

/**
 * A logger that names its class in every line.
 */
public class PPLogger {
    private final String tag;

    public PPLogger(String tag) {
        this.tag = tag;
    }

    public void e(String msg) {
        PPLog.e(tag, msg);
    }

    public void e(String msg, Throwable t) {
        // With a throwable the tag is joined to the message text rather than passed separately.
        PPLog.e(tag + " " + msg, t);
    }

    public void w(String format, Object... args) {
        // The message is built with String.format first, so a format that doesn't match its
        // arguments throws here.
        PPLog.w(tag, String.format(format, args));
    }
}
