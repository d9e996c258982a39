package com.privenex.automaticscroll.server;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The server's started and activated flags, kept in their own preferences file so that a
 * restarted process can tell whether the server was running.
 */
public class SavedFlags {

    static String PREFS_NAME = "serverSavedFlags";
    static String KEY_STARTED = "serverStarted";
    static String KEY_ACTIVATED = "serverActivated";

    private static SavedFlags sInstance;
    private final Context mAppContext;
    private final SharedPreferences mPrefs;

    public static synchronized SavedFlags i(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (sInstance == null || sInstance.mAppContext != app)
            sInstance = new SavedFlags(app);
        return sInstance;
    }

    private SavedFlags(Context ctx) {
        mAppContext = ctx;
        mPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean serverStarted() {
        return mPrefs.getBoolean(KEY_STARTED, false);
    }

    public boolean serverActivated() {
        return mPrefs.getBoolean(KEY_ACTIVATED, false);
    }

    public void setServerStarted(boolean value) {
        mPrefs.edit().putBoolean(KEY_STARTED, value).apply();
    }

    public void setServerActivated(boolean value) {
        mPrefs.edit().putBoolean(KEY_ACTIVATED, value).apply();
    }
}
