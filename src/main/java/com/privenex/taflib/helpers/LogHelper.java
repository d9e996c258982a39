/*
 * Every tagged call passes its tag through tagOf, so a null or empty tag falls back to "taf", and
 * String.valueOf prints a null message as "null" instead of failing.
 */
package com.privenex.taflib.helpers;

import android.util.Log;

/**
 * Logging through android.util.Log. log() writes debug lines, logx() writes an exception with its
 * stack trace, doLog() writes an info line.
 */
public class LogHelper {

    public static final String TAG = "taf";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tagOf(tag), String.valueOf(msg));
    }

    public static void log(String tag, String where, String msg) {
        // String concatenation likewise prints a null where or msg as "null".
        Log.d(tagOf(tag), where + ": " + msg);
    }

    public static void logx(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logx(String tag, Throwable e) {
        Log.e(tagOf(tag), String.valueOf(e), e);
    }

    public static void doLog(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    private static String tagOf(String tag) {
        return tag == null || tag.isEmpty() ? TAG : tag;
    }
}
