/*
 * Checks whether a given service class of the calling app is among the running services that the
 * activity manager reports. A missing system service or a missing list counts as not running.
 */
package com.privenex.taflib.helpers;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessHelper {

    /** Whether a service of this app with the given class is running. */
    public static boolean isServiceRunning(Context ctx, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return false;
        // Since Android 8 this lists only the caller's own services, which is all that is asked.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null)
            return false;
        for (ActivityManager.RunningServiceInfo info : services) {
            // Both the class name and this app's package must match, so a service with the same
            // class name in another package is not counted. An entry without a component is
            // skipped.
            if (info.service != null && serviceClass.getName().equals(info.service.getClassName())
                    && ctx.getPackageName().equals(info.service.getPackageName()))
                return true;
        }
        return false;
    }
}
