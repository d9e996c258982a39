/*
 * Reacts only to ACTION_BOOT_COMPLETED: it reads the autostart setting through App.settings() and
 * calls ServerManager.start when that setting is on. A null intent or any other action is ignored.
 */
package com.privenex.automaticscroll.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.server.ServerManager;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Starts the service after the device boots, when the autostart setting is on.
 */
public class BootReceiver extends BroadcastReceiver {
    public static String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            return;

        // Falls back to DefaultPrefs.AUTOSTART_SERVER_ONBOOT when the user never changed it.
        boolean autostart = App.settings().getAutostartServerOnBoot();
        LogHelper.log(TAG, "boot completed, autostart " + autostart);
        if (autostart)
            ServerManager.start(context);
    }
}
