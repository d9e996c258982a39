package com.privenex.automaticscroll;

import android.app.Application;
import android.content.Context;

import com.privenex.automaticscroll.piracy.IAB;
import com.privenex.automaticscroll.prefs.SettingsHelper;
import com.privenex.automaticscroll.server.ServerManager;
import com.privenex.taflib.helpers.LogHelper;

/**
 * The application: holds the application context and the settings for the static helpers,
 * applies the stored pro state and connects the settings to the running service.
 */
public class App extends Application {

    public static String VENDOR_EMAIL = "feedback@example.com";

    private static Context sContext;
    private static volatile boolean sIsPro = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();

        try {
            IAB.applyProState();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        // Settings edits reach the running service only through this listener.
        ServerManager.i().registerSettingsListener();
    }

    public static Context getContext() {
        return sContext;
    }

    public static SettingsHelper settings() {
        return SettingsHelper.i(sContext);
    }

    public static boolean isPro() {
        return sIsPro;
    }

    public static void setIsPro(boolean isPro) {
        sIsPro = isPro;
    }
}
