/*
 * Checks the draw-over-other-apps permission and builds dialogs that send the user to the matching
 * system settings screen. Both specific dialog factories go through createRequestPermissionDialog,
 * which themes an AlertDialog from the fragment's activity and runs the supplied Runnable when its
 * single button is pressed. Texts come from the application context, while the theme and builder
 * use the fragment's activity, so the fragment must be attached when a dialog is created.
 */
package com.privenex.automaticscroll.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.R;
import com.privenex.taflib.helpers.AccessibilityHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ThemeHelper;

public class PermissionManager {


    public static String TAG = PermissionManager.class.getSimpleName();
    public static boolean hasOverlayPermission(){
        // Below Marshmallow there is no runtime check, so true is returned. From M, or an M
        // preview, the live setting is read.
        boolean ret = true;

        if(ApiHelper.isFromMarshmallow())
            ret = Settings.canDrawOverlays(App.getContext());

        return ret;
    }

    public static void showOverlayPermissionSettings(Fragment fragment){

        // open settings
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + App.getContext().getPackageName()));
        // The result arrives in the fragment's onActivityResult with request code 10.
        fragment.startActivityForResult(i, 10);
    }


    public static AppCompatDialog createRequestOverlayPermissionDialog(final Fragment fragment){

        return createRequestPermissionDialog(fragment,R.string.perm_msg_enableOverlayPermission
                ,R.string.perm_action_openSettings, new Runnable() {

                    @Override
                    public void run() {
                        showOverlayPermissionSettings(fragment);
                    }
                } );

    }
    public static AppCompatDialog createRequestAccessibilityPermissionDialog(final Fragment fragment){

        return createRequestPermissionDialog(fragment,R.string.perm_msg_enableAccessibility
                ,R.string.perm_action_openSettings, new Runnable() {

                    @Override
                    public void run() {
                        AccessibilityHelper.openAccessibilitySettingsForEnable(App.getContext());
                    }
                } );

    }


    public static AppCompatDialog createRequestPermissionDialog(
            Fragment fragment
            , int msgRes
            , int buttonTitleRes
            , final Runnable callback){
        Activity activity = fragment.getActivity();

        String title = ResHelper.getResString(App.getContext(), R.string.app_name);
        String message = App.getContext().getString(msgRes);

        int theme = ThemeHelper.getResourceId(activity,R.attr.customDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,theme);


        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(title);
        builder.setMessage(message);

        // This is the only button, so closing the dialog any other way never runs callback.
        builder.setPositiveButton(buttonTitleRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                callback.run();
            }
        });


        AppCompatDialog dialog = builder.create();
        return dialog;

    }

}
