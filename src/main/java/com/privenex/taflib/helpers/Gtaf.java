package com.privenex.taflib.helpers;

import android.content.Context;

/**
 * Holds the application context for the library.
 */
public class Gtaf {

    private static Context sContext;

    /** Keeps the application context; an activity passed here is not kept. */
    public static synchronized void init(Context ctx) {
        if (ctx != null) {
            Context app = ctx.getApplicationContext();
            sContext = app != null ? app : ctx;
        }
    }
}
