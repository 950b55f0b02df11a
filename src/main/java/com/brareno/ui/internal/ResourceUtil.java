/*
 * Stores ctx's application context, or ctx itself when that is null, in a static field.
 */
package com.brareno.ui.internal;

import android.content.Context;

/**
 * Keeps the application context that the SDK's resources are read from.
 */
public class ResourceUtil {
    private static Context appContext;

    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }
}
