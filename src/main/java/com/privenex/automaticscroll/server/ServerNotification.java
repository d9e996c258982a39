package com.privenex.automaticscroll.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.privenex.automaticscroll.R;

/**
 * The server's persistent (foreground) notification: it opens the app, and its buttons send the
 * server's actions marked with Server.KEY_FROM_NOTIFICATION.
 */
public class ServerNotification {

    public static final int NOTIFICATION_ID = 123;
    public static final String CHANNEL_ID = "server";

    public static Notification buildNotification(Context ctx, Server server, int iconRes, String title,
                                                 Class<?> activityClass, Class<?> serviceClass,
                                                 int priority, int color) {
        createChannel(ctx);

        Intent open = new Intent(ctx, activityClass);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, open, pendingFlags());

        boolean activated = server != null && server.isActivated();

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(ctx.getString(activated ? R.string.notif_text_activated
                        : R.string.notif_text_deactivated))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(priority)
                .setColor(color);

        if (activated)
            b.addAction(0, ctx.getString(R.string.notif_action_deactivate),
                    actionIntent(ctx, serviceClass, Server.ACTION_STOP_STICKY_ACTIVATION, 1));
        else
            b.addAction(0, ctx.getString(R.string.notif_action_activate),
                    actionIntent(ctx, serviceClass, Server.ACTION_START_STICKY_ACTIVATION, 2));
        b.addAction(0, ctx.getString(R.string.notif_action_settings),
                actionIntent(ctx, serviceClass, Server.ACTION_SETTINGS, 3));
        b.addAction(0, ctx.getString(R.string.notif_action_stop),
                actionIntent(ctx, serviceClass, Server.ACTION_UNLOAD, 4));

        return b.build();
    }

    /** Replaces the shown notification (same id as the foreground one). */
    public static void updateNotification(Context ctx, Notification notification) {
        manager(ctx).notify(NOTIFICATION_ID, notification);
    }

    public static void cancelAll(Context ctx) {
        manager(ctx).cancelAll();
    }

    private static PendingIntent actionIntent(Context ctx, Class<?> serviceClass, String action, int requestCode) {
        Intent i = new Intent(ctx, serviceClass);
        i.setAction(action);
        i.putExtra(Server.KEY_FROM_NOTIFICATION, true);
        return PendingIntent.getService(ctx, requestCode, i, pendingFlags());
    }

    private static int pendingFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return flags;
    }

    private static void createChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    ctx.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager(ctx).createNotificationChannel(channel);
        }
    }

    private static NotificationManager manager(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
