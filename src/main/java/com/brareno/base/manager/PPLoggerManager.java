/*
 * Makes a new PPLogger tagged with the class's simple name on every call.
 */
package com.brareno.base.manager;

import com.brareno.base.util.PPLogger;

public class PPLoggerManager {
    public static PPLogger getLogger(Class<?> clazz) {
        return new PPLogger(clazz.getSimpleName());
    }
}
