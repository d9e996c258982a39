/*
 * Sends the user to the accessibility settings screen through IntentHelper.start, which adds the
 * new-task flag and logs instead of throwing when no activity handles it.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class AccessibilityHelper {

    /** Opens the system's accessibility settings, where the user enables the app's service. */
    public static void openAccessibilitySettingsForEnable(Context ctx) {
        IntentHelper.start(ctx, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }
}
