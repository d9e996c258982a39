/*
 * Holds app-wide actions: switching the locale, reading the version name and restarting the task.
 * setLocale turns the code into a Locale with toLocale, makes it the default and writes it into
 * each distinct Resources object through apply; views already on screen are not redrawn by this,
 * and restartClearActivityOutside rebuilds them by restarting the task.
 */
package com.privenex.taflib.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class AppHelper {

    /**
     * Applies the language to the configuration of the context's resources and of the
     * application's, and makes it the default locale. The language is a code such as "en",
     * "pt_BR", "pt-rBR" or "pt-BR"; null, "", "default", "system" or "auto" select the system's
     * language.
     */
    public static void setLocale(Context ctx, String lang) {
        Locale locale = toLocale(lang);
        Locale.setDefault(locale);
        apply(ctx.getResources(), locale);
        Context app = ctx.getApplicationContext();
        // When ctx is the application itself both share one Resources object; the identity check
        // keeps it from being updated twice.
        if (app != null && app.getResources() != ctx.getResources())
            apply(app.getResources(), locale);
    }

    /** The app's version name, "" when unknown. */
    public static String getVersionName(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // A package without a version name gives "" rather than null.
            return pi.versionName != null ? pi.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Restarts the app's task: its launch activity is started in a new, cleared task, so every
     * activity of the old task (this one included) is closed and the screens are rebuilt, e.g.
     * with a new language or theme.
     */
    public static void restartClearActivityOutside(Activity activity) {
        if (activity == null)
            return;
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // A package without a launcher activity has no launch intent, so the current activity's
        // class is started instead.
        if (intent == null)
            intent = new Intent(activity, activity.getClass());
        // CLEAR_TASK only takes effect together with NEW_TASK; together they empty the task before
        // the activity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private static void apply(Resources res, Locale locale) {
        // Works on a copy so the resources' own configuration changes only through
        // updateConfiguration.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Also switches to right-to-left layout for languages written that way.
        config.setLayoutDirection(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private static Locale toLocale(String lang) {
        if (lang == null)
            lang = "";
        lang = lang.trim();
        if (lang.isEmpty() || lang.equalsIgnoreCase("default") || lang.equalsIgnoreCase("system")
                || lang.equalsIgnoreCase("auto")) {
            return Resources.getSystem().getConfiguration().locale;
        }
        // Example: "pt-rBR" splits into ["pt", "rBR"]; the three-letter country starting with r
        // loses it, giving Locale("pt", "BR"). Parts after the second are ignored.
        String[] parts = lang.split("[_-]");
        if (parts.length >= 2) {
            String country = parts[1];
            if (country.length() == 3 && (country.charAt(0) == 'r' || country.charAt(0) == 'R'))
                country = country.substring(1);
            return new Locale(parts[0], country.toUpperCase(Locale.ROOT));
        }
        // A single part such as "en" gives a language-only locale.
        return new Locale(lang);
    }
}
