/*
 * Maps the stored theme preference onto styles and themed contexts, and tints or fades icon
 * drawables with colors read from theme attributes. The theme methods read
 * App.settings().getTheme() and compare it with "light" and, in applyTheme, also "dark". Any other
 * value leaves the activity theme unchanged or returns -1 or 0. The icon helpers wrap drawables
 * with DrawableCompat so tinting works across API levels, and only the resource-id tintIcon
 * variant mutates before tinting.
 */
package com.privenex.automaticscroll.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.view.ContextThemeWrapper;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.R;
import com.privenex.taflib.helpers.ThemeHelper;

public class UiUtil {
    public static void closeNotificationBar(Context ctx) {
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which asks the system to close the notification
        // shade and other system dialogs.
        ctx.sendBroadcast(it);
    }

    public static int getDialogTheme(Context ctx) {
        // Resolves customDialog against the app-themed context, so the light theme's value is used
        // when that theme is chosen.
        int theme = ThemeHelper.getResourceId(getAppThemedContext(ctx), R.attr.customDialog);
        return theme;
    }

    public static ContextThemeWrapper getAppThemedContext(Context ctx) {
        // Only "light" picks an explicit style; otherwise 0 is passed.
        int theme = 0;
        if(App.settings().getTheme().equals("light"))
            theme = R.style.AppTheme_Light;

        ContextThemeWrapper themedContext = new ContextThemeWrapper( ctx, theme );
        return themedContext;

    }


    public static Drawable setAlpha(Drawable icon, float alpha) {

        // alpha is a 0.0 to 1.0 fraction scaled to 0 to 255; for example, 0.5 gives 127 after
        // truncation. The drawable passed in is changed and returned.
        icon.setAlpha((int) (alpha * 255));

        return icon;
    }

    public static Drawable tintIcon(Drawable icon, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(wrappedDrawable, color);

        return wrappedDrawable;
    }

    public static Drawable tintIcon(Activity activity, int iconResId, int color) {

        Drawable wrappedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(
                        activity, iconResId));
        // mutate() keeps the tint from reaching other drawables loaded from the same resource,
        // which share state.
        DrawableCompat.setTint(wrappedDrawable.mutate(), color);

        return wrappedDrawable;
    }
    public static Drawable tintDisabledIcon(Activity activity, int iconResId) {
        int tint = ThemeHelper.getColor(activity,R.attr.disabledBtnIconBackground);

        return tintIcon(activity,iconResId,tint);
    }

    public static Drawable tintSettingIcon(Activity activity, int iconResId) {

        return tintSettingIcon(activity,ContextCompat.getDrawable(
                activity, iconResId));
    }
    public static Drawable tintSettingIcon(Activity activity, Drawable icon) {
        int tintColor = ThemeHelper.getColor(activity,R.attr.settingIconTint);


        Drawable wrappedDrawable = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(wrappedDrawable, tintColor);
        return wrappedDrawable;
    }
    public static Drawable tintIcon(Activity activity, int iconResId) {

        return tintIcon(activity,ContextCompat.getDrawable(
                activity, iconResId));
    }
    public static Drawable tintIcon(Activity activity, Drawable icon) {
        int tintColor = ThemeHelper.getColor(activity,R.attr.iconTint);


        Drawable wrappedDrawable = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(wrappedDrawable, tintColor);
        return wrappedDrawable;
    }

    public static void applySettingsTheme(Activity activity){
        String themePref = App.settings().getTheme();
        if(themePref.equals("light"))
            activity.setTheme(R.style.AppTheme_Light_Settings);
    }

    /**
     * Returns -1 as the marker for no settings override when the preference is not light.
     */
    public static int getSettingsTheme(){
        String themePref = App.settings().getTheme();
        if(themePref.equals("light"))
            return R.style.AppTheme_Light_Settings;
        else return -1;
    }

    public static void applyTheme(Activity activity){
        String themePref = App.settings().getTheme();
        // Values other than dark and light keep the activity's current theme.
        if(themePref.equals("dark"))
            activity.setTheme(R.style.AppTheme_Dark);
        else if(themePref.equals("light"))
            activity.setTheme(R.style.AppTheme_Light);
    }
    public static int getActivityTheme(){
        String themePref = App.settings().getTheme();
        if(themePref.equals("light"))
            return R.style.AppTheme_Light;
        else return -1;
    }
}
