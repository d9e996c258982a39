/*
 * Builds the app title from app_name, with uiPro_mark appended when App.isPro is true, and shows
 * the free version's limit dialogs. Both alert entry points format their message and pass it to
 * alertRestriction. That method builds the dialog through MsgDialog, titled with the same app
 * title, and connects its upgrade button to the caller's callback.
 */
package com.privenex.automaticscroll.pro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.ui.MsgDialog;
import com.privenex.taflib.helpers.LogHelper;

/**
 * The app title (with the pro mark for a pro user) and the free version's restriction alerts.
 */
public class ProHelper {
    public static String TAG = ProHelper.class.getSimpleName();

    public static String getAppTitle(Context ctx) {
        String title = ctx.getString(R.string.app_name);
        if (App.isPro())
            title = title + " " + ctx.getString(R.string.uiPro_mark);
        return title;
    }

    public static void alertMaxAppsRestriction(Activity activity, Runnable upgradeCb) {
        // RESTRICTION_MAX_APPS is the format argument, so with 3 the message states a limit of 3.
        String msg = activity.getString(R.string.uiPro_maxAppsRestriction, ProConfig.RESTRICTION_MAX_APPS);
        alertRestriction(activity, msg, upgradeCb);
    }

    public static void alertSpeedRestriction(Activity activity, Runnable upgradeCb) {
        alertRestriction(activity, activity.getString(R.string.uiPro_speedRestriction), upgradeCb);
    }

    /**
     * The upgrade button runs the callback; the negative button only dismisses.
     */
    private static AlertDialog alertRestriction(Activity activity, String msg, final Runnable upgradeCb) {
        // No dialog is shown for a missing or finishing activity, since showing one there can
        // fail; callers then get null.
        if (activity == null || activity.isFinishing())
            return null;
        LogHelper.log(TAG, "alertRestriction " + msg);

        AlertDialog.Builder builder = MsgDialog.createDialog(activity, getAppTitle(activity), msg,
                R.drawable.ic_alert_info_small);
        builder.setPositiveButton(R.string.uiPro_upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null callback leaves the upgrade button only dismissing the dialog.
                if (upgradeCb != null)
                    upgradeCb.run();
            }
        });
        builder.setNegativeButton(R.string.uiPro_notNow, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // Returned already shown; the alert methods above ignore it.
        return dialog;
    }
}
