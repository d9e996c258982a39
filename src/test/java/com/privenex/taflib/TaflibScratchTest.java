package com.privenex.taflib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.EditTextPreference;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.prefs.SettingsHelper;
import com.privenex.taflib.helpers.*;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.taflib.types.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class TaflibScratchTest {
    @Test public void all() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        IntentHelper.openURL(ctx, "www.google.com/search?q=ROOT a b&hl=en");
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("URL " + i.getData() + " flags " + i.getFlags());
        MarketHelper.showProductPage(ctx);
        System.out.println("MARKET " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        FeedbackHelper.showSendEmailView(ctx, "a@b.c", "T");
        System.out.println("MAIL " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        System.out.println("DIRS " + PackageHelper.getDataDir(ctx) + " " + PackageHelper.getBinDir(ctx) + " " + PackageHelper.getTmpDir(ctx));
        System.out.println("USER " + PackageHelper.getUserApps(ctx, true) + PackageHelper.getUserApps(ctx, false) + " SYS " + PackageHelper.getSystemApps(ctx) + " L " + PackageHelper.getLauncherApps(ctx));
        System.out.println("LABEL " + PackageHelper.getAppLabel(ctx, ctx.getPackageName()) + " / " + PackageHelper.getAppLabel(ctx, "x.y") + " icon " + PackageHelper.getAppIcon(ctx, "x.y") + " launchable " + PackageHelper.isLaunchable(ctx, ctx.getPackageName()));
        System.out.println("VERSION " + AppHelper.getVersionName(ctx));
        AppHelper.setLocale(ctx, "de");
        System.out.println("LOCALE " + ctx.getResources().getConfiguration().locale + " " + App.getContext().getResources().getConfiguration().locale);
        AppHelper.setLocale(ctx, "en");
        System.out.println("SCREEN " + DisplayHelper.isScreenOn(ctx) + " " + DisplayHelper.getScreenSize(ctx));
        HandlerThread t = new HandlerThread("x"); t.start();
        new Handler(t.getLooper()).post(() -> MsgHelper.toastSlow(ctx, "hello"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelper.restartClearActivityOutside(a);
        System.out.println("RESTART " + shadowOf(a).getNextStartedActivity() + " finishing " + a.isFinishing());
        ListPreference lp = new ListPreference(a);
        lp.setEntries(new CharSequence[]{"English", "Deutsch"});
        lp.setEntryValues(new CharSequence[]{"en", "de"});
        App.settings().getSharedPreferences().edit().putString(SettingsHelper.KEY_PREF_LANGUAGE, "de").commit();
        App.settings().updatePreferenceSummary(ctx, lp, SettingsHelper.KEY_PREF_LANGUAGE);
        EditTextPreference ep = new EditTextPreference(a);
        App.settings().updatePreferenceSummary(ctx, ep, SettingsHelper.KEY_PREF_SCROLL_SPEED);
        App.settings().updatePreferenceSummary(ctx, null, SettingsHelper.KEY_PREF_SCROLL_SPEED);
        System.out.println("SUMMARY " + lp.getSummary() + " / " + ep.getSummary());
        WeakArrayList<Object> w = new WeakArrayList<>();
        Object o1 = new Object(), o2 = new Object();
        w.addUnique(o1); w.addUnique(o1); w.addUnique(null); w.addUnique(o2);
        Iterator<Object> it = w.iterator(); it.next(); it.remove();
        System.out.println("WEAK " + w.size());
        final List<String> got = new ArrayList<>();
        RunningAppsManager.RunningAppsListener l = got::add;
        RunningAppsManager.i().addListener(l);
        RunningAppsManager.i().onForegroundAppChanged("a");
        RunningAppsManager.i().start();
        RunningAppsManager.i().onForegroundAppChanged("a");
        RunningAppsManager.i().onForegroundAppChanged("a");
        RunningAppsManager.i().onForegroundAppChanged("b");
        RunningAppsManager.i().stop();
        RunningAppsManager.i().onForegroundAppChanged("c");
        System.out.println("RAM " + got);
        System.out.println("P2 " + new Point2().fromString("Point(3, -4)").toString() + " " + new Point2().fromString("1,2,3") + " " + new Point2().fromString(""));
        System.out.println("ALPHA " + Integer.toHexString(GraphicsHelper.setColorAlpha(0x000071C6, 1f)));
        System.out.println("RUNNING " + ProcessHelper.isServiceRunning(ctx, com.privenex.automaticscroll.server.Server.class));
        System.out.println("THEME " + ThemeHelper.getResourceId(a, android.R.attr.alertDialogTheme) + " color " + ThemeHelper.getColor(a, android.R.attr.colorPrimary));
        AccessibilityHelper.openAccessibilitySettingsForEnable(ctx);
        System.out.println("ACC " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
