/*
 * Starts system screens and web pages; every call goes through start, which adds the new-task flag
 * and turns a missing handler into a logged false.
 */
package com.privenex.taflib.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class IntentHelper {

    /**
     * Opens the address in a browser. An address without a scheme, e.g. "www.example.com/x" or
     * "example.com/x", gets "https://"; blanks are encoded. Works with the application context.
     */
    public static void openURL(Context ctx, String url) {
        if (url == null)
            return;
        String u = url.trim();
        if (!u.matches("(?i)^[a-z][a-z0-9+.-]*://.*"))
            u = "https://" + u;
        u = u.replace(" ", "%20");
        start(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
    }

    /** Opens the system's details screen of the package. */
    public static void showAppDetails(Context ctx, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        start(ctx, intent);
    }

    /** Starts the intent in a new task (the context may be the application's); false if none handles it. */
    static boolean start(Context ctx, Intent intent) {
        // Without this flag startActivity from a non-activity context throws, which is why the
        // application context works here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogHelper.logx(e);
            return false;
        }
    }
}
