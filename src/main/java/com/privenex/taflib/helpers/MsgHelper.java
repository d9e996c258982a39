/*
 * Toast calls all end in show, which uses the application context and runs the toast on the main
 * looper; alerts need a live Activity and are built and shown at once on the caller's thread.
 */
package com.privenex.taflib.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts and alerts. The toasts may be called from any thread: they are shown on the main thread.
 */
public class MsgHelper {

    public static void toast(Context ctx, String msg) {
        show(ctx, msg, Toast.LENGTH_SHORT);
    }

    /** A toast that stays longer. */
    public static void toastSlow(Context ctx, String msg) {
        show(ctx, msg, Toast.LENGTH_LONG);
    }

    public static void toastSlow(Context ctx, int resId) {
        // The resource is resolved on the calling thread before the toast is queued.
        show(ctx, ctx.getResources().getString(resId), Toast.LENGTH_LONG);
    }

    /** An alert with an OK button; nothing is shown when the activity is finishing. */
    public static void alert(Activity activity, String msg) {
        alert(activity, msg, null);
    }

    /** An alert with an OK button that runs onOk (may be null) when pressed. */
    public static void alert(Activity activity, String msg, final Runnable onOk) {
        if (activity == null || activity.isFinishing())
            return;
        // With onOk set, back and outside taps cannot close the alert, so the user leaves it
        // through OK, which runs onOk.
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(onOk == null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The alert is dismissed before onOk runs.
                        dialog.dismiss();
                        if (onOk != null)
                            onOk.run();
                    }
                })
                .show();
    }

    private static void show(Context ctx, final String msg, final int duration) {
        // The application context keeps the queued toast from holding an activity.
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, msg, duration).show();
            }
        };
        // On the main thread the toast shows at once; from any other thread it is posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }
}
