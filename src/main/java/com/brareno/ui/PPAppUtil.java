package com.brareno.ui;

import android.content.Context;

public class PPAppUtil {
    /**
     * The app's string resource of that name, "" when there is none.
     */
    public static String getString(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        return id == 0 ? "" : ctx.getString(id);
    }
}
