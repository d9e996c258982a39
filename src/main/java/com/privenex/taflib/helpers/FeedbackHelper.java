/*
 * Starts an email compose screen via IntentHelper.start, which logs and returns when no email app
 * is installed.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FeedbackHelper {

    /** Opens an email app with a new mail to the address, the title as its subject. */
    public static void showSendEmailView(Context ctx, String email, String title) {
        // A mailto URI with ACTION_SENDTO limits the choice to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        IntentHelper.start(ctx, intent);
    }
}
