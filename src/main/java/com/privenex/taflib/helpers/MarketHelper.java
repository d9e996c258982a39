/*
 * Opens the app's store listing, trying the store app first and the store's web page second, both
 * through IntentHelper.start.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketHelper {

    static final String STORE_URI = "market://details?id=";
    static final String WEB_URI = "https://play.google.com/store/apps/details?id=";

    /** Opens this app's page in the store app, or the store's web page when no store app handles it. */
    public static void showProductPage(Context ctx) {
        String pkg = ctx.getPackageName();
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URI + pkg));
        // Falls through to the web page both when no activity resolves the store intent and when
        // starting it fails.
        if (store.resolveActivity(ctx.getPackageManager()) != null && IntentHelper.start(ctx, store))
            return;
        IntentHelper.start(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_URI + pkg)));
    }
}
