/*
 * Wraps one SharedPreferences file through BasePrefsHelper's typed getters and putters. Each
 * getter supplies a default from DefaultPrefs, or from a local constant, when its key is absent.
 * Keys shared with the per-app settings reuse PerAppSettingsHelper's strings, so both stores use
 * the same names. Points are stored as Point2 strings and read back as new Point objects, falling
 * back to DefaultPrefs.WIDGET_POS. Callers normally use the cached instance from i(), which is
 * rebuilt whenever a different application context is passed in.
 */
package com.privenex.automaticscroll.prefs;

import android.content.Context;
import android.graphics.Point;

import com.privenex.automaticscroll.perapp.PerAppSettingsHelper;
import com.privenex.automaticscroll.widget.Widget;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.types.Point2;
import com.privenex.tafscroll.eventor.Eventor;

/**
 * The app's global settings, in their own SharedPreferences file. Defaults come from DefaultPrefs.
 * Int settings are stored as ints; the paging mode is stored as a string, as its list preference
 * writes it.
 */
public class SettingsHelper extends BasePrefsHelper {

    /**
     * The file name; changing it leaves earlier values in the old file, and every getter returns
     * its default.
     */
    public static String SHARED_PREFERENCES_NAME = "appPrefs";

    // keys the per-app screen shares with this file's screen hold the same strings
    public static String KEY_PREF_SCROLL_SPEED = PerAppSettingsHelper.KEY_PREF_SCROLL_SPEED;
    public static String KEY_PREF_PAGING_MODE = PerAppSettingsHelper.KEY_PREF_PAGING_MODE;
    public static String KEY_PREF_PAGING_DELAY = PerAppSettingsHelper.KEY_PREF_PAGING_DELAY;
    public static String KEY_PREF_INFINITE_PAGING = PerAppSettingsHelper.KEY_PREF_INFINITE_PAGING;
    public static String KEY_PREF_SCROLL_START_POS = PerAppSettingsHelper.KEY_PREF_SCROLL_START_POS;
    public static String KEY_PREF_SCROLLABLE_AREA = PerAppSettingsHelper.KEY_PREF_SCROLLABLE_AREA;
    public static String KEY_PREF_SCROLL_TIMEOUT = PerAppSettingsHelper.KEY_PREF_SCROLL_TIMEOUT;

    public static String KEY_PREF_REVERSE_SCROLL_DIRECTION = "prefReverseScrollDirection";
    public static String KEY_PREF_LANGUAGE = "prefLanguage";
    public static String KEY_PREF_THEME = "prefTheme";
    public static String KEY_PREF_USE_ROOT = "prefUseRoot";
    public static String KEY_PREF_AUTOSTART_SERVER_ONBOOT = "prefAutostartServerOnBoot";
    public static String KEY_PREF_PERSISTENT_NOTIFICATION = "prefPersistentNotification";
    public static String KEY_PREF_CAT_SHORTCUTS = "prefCatShortcuts";
    public static String KEY_PREF_SHAKE_ACTIVATION = "prefShakeActivation";
    public static String KEY_PREF_SHAKE_DEACTIVATION = "prefShakeDeactivation";
    public static String KEY_PREF_SHAKE_SENSITIVITY = "prefShakeSensitivity";
    public static String KEY_PREF_HOME_DEACTIVATION = "prefHomeDeactivation";
    public static String KEY_PREF_WIDGET_BACKGROUND_COLOR = "prefWidgetBackgroundColor";
    public static String KEY_PREF_WIDGET_TRANSPARENCY = "prefWidgetTransparency";
    public static String KEY_PREF_PINNED_WIDGET_TRANSPARENCY = "prefPinnedWidgetTransparency";

    // set by the app itself, not on the settings screen
    static String KEY_WIDGET_POS = "keyWidgetPos";
    static String KEY_WIDGET_ORIENTATION = "keyWidgetOrientation";
    static String KEY_INITIAL_APPS_ADDED = "keyInitialAppsAdded";
    static String KEY_OVERLAY_PERMISSION_REQUESTED = "keyOverlayPermissionRequested";
    /**
     * These keys are read and written through the getUpgradedN/setUpgradedN pairs below.
     */
    static String KEY_UPGRADED1 = "keyU1";
    static String KEY_UPGRADED2 = "keyU2";
    static String KEY_UPGRADED3 = "keyU3";
    static String KEY_UPGRADED4 = "keyU4";

    /** The language used when none is chosen; it is one of R.array.prefLanguageValues. */
    static String DEFAULT_LANGUAGE = "en";

    /**
     * The cached instance handed out by i(); its context is compared by identity on every call.
     */
    private static SettingsHelper sInstance;

    /**
     * One instance per application context (a new application, e.g. in a new process, gets its
     * own).
     */
    public static synchronized SettingsHelper i(Context ctx) {
        // Falls back to the given context when it has no application context, so the cache is
        // never keyed on null.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Passing the same application context again reuses the instance; a different one replaces
        // it.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new SettingsHelper(app);
        }
        return sInstance;
    }

    public SettingsHelper(Context ctx) {
        super(ctx);
    }

    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }

    // ---- scrolling

    public int getScrollSpeed() {
        return getInt(KEY_PREF_SCROLL_SPEED, DefaultPrefs.SCROLL_SPEED);
    }

    public void setScrollSpeed(int value) {
        putInt(KEY_PREF_SCROLL_SPEED, value);
    }

    public Eventor.PagingMode getPagingMode() {
        // The default is built as the decimal string of the default mode's value, matching what
        // setPagingMode writes, so both paths go through the same toInt and parse steps.
        String pref = getString(KEY_PREF_PAGING_MODE, "" + DefaultPrefs.PAGING_MODE.getValue());
        return Eventor.PagingMode.parse(LangHelper.toInt(pref));
    }

    public void setPagingMode(Eventor.PagingMode value) {
        // For example, a mode whose getValue is 2 is stored as "2".
        putString(KEY_PREF_PAGING_MODE, "" + value.getValue());
    }

    /** seconds */
    public int getPagingDelay() {
        return getInt(KEY_PREF_PAGING_DELAY, DefaultPrefs.PAGING_DELAY);
    }

    public void setPagingDelay(int seconds) {
        putInt(KEY_PREF_PAGING_DELAY, seconds);
    }

    public boolean getInfinitePaging() {
        return getBoolean(KEY_PREF_INFINITE_PAGING, DefaultPrefs.INFINITE_PAGING);
    }

    public void setInfinitePaging(boolean value) {
        putBoolean(KEY_PREF_INFINITE_PAGING, value);
    }

    /** seconds, 0 = no timeout */
    public int getScrollTimeout() {
        return getInt(KEY_PREF_SCROLL_TIMEOUT, DefaultPrefs.SCROLL_TIMEOUT);
    }

    public void setScrollTimeout(int seconds) {
        putInt(KEY_PREF_SCROLL_TIMEOUT, seconds);
    }

    public boolean getReverseScrollDirection() {
        return getBoolean(KEY_PREF_REVERSE_SCROLL_DIRECTION, DefaultPrefs.INVERT_DIRECTION);
    }

    public void setReverseScrollDirection(boolean value) {
        putBoolean(KEY_PREF_REVERSE_SCROLL_DIRECTION, value);
    }

    /** In native coordinates; a new Point on every call. (0,0) means the screen centre. */
    public Point getScrollStartPos() {
        // An unset or unparsable value yields DefaultPrefs.WIDGET_POS, the same fallback the
        // widget position uses.
        return getPoint(KEY_PREF_SCROLL_START_POS);
    }

    public void setScrollStartPos(Point value) {
        // Passing null stores DefaultPrefs.WIDGET_POS, since putPoint substitutes it.
        putPoint(KEY_PREF_SCROLL_START_POS, value);
    }

    public boolean getUseRoot() {
        return getBoolean(KEY_PREF_USE_ROOT, DefaultPrefs.USE_ROOT);
    }

    public void setUseRoot(boolean value) {
        putBoolean(KEY_PREF_USE_ROOT, value);
    }

    // ---- service

    public boolean getAutostartServerOnBoot() {
        // BootReceiver reads this after the device boots to decide whether to start the service.
        return getBoolean(KEY_PREF_AUTOSTART_SERVER_ONBOOT, DefaultPrefs.AUTOSTART_SERVER_ONBOOT);
    }

    public boolean getPersistentNotification() {
        return getBoolean(KEY_PREF_PERSISTENT_NOTIFICATION, DefaultPrefs.PERSISTENT_NOTIFICATION);
    }

    public void setPersistentNotification(boolean value) {
        putBoolean(KEY_PREF_PERSISTENT_NOTIFICATION, value);
    }

    public boolean getShakeActivation() {
        return getBoolean(KEY_PREF_SHAKE_ACTIVATION, DefaultPrefs.SHAKE_ACTIVATION);
    }

    public void setShakeActivation(boolean value) {
        putBoolean(KEY_PREF_SHAKE_ACTIVATION, value);
    }

    public boolean getShakeDeactivation() {
        return getBoolean(KEY_PREF_SHAKE_DEACTIVATION, DefaultPrefs.SHAKE_DEACTIVATION);
    }

    public void setShakeDeactivation(boolean value) {
        putBoolean(KEY_PREF_SHAKE_DEACTIVATION, value);
    }

    /** a percent */
    public int getShakeSensitivity() {
        return getInt(KEY_PREF_SHAKE_SENSITIVITY, DefaultPrefs.SHAKE_SENSITIVITY);
    }

    public void setShakeSensitivity(int value) {
        putInt(KEY_PREF_SHAKE_SENSITIVITY, value);
    }

    public boolean getHomeDeactivation() {
        return getBoolean(KEY_PREF_HOME_DEACTIVATION, DefaultPrefs.HOME_DEACTIVATION);
    }

    public void setHomeDeactivation(boolean value) {
        putBoolean(KEY_PREF_HOME_DEACTIVATION, value);
    }

    // ---- widget

    public int getWidgetBackgroundColor() {
        // A packed colour int, stored unchanged.
        return getInt(KEY_PREF_WIDGET_BACKGROUND_COLOR, DefaultPrefs.WIDGET_BACKGROUND_COLOR);
    }

    public void setWidgetBackgroundColor(int color) {
        putInt(KEY_PREF_WIDGET_BACKGROUND_COLOR, color);
    }

    /** a percent */
    public int getWidgetTransparency() {
        return getInt(KEY_PREF_WIDGET_TRANSPARENCY, DefaultPrefs.WIDGET_TRANSPARENCY);
    }

    public void setWidgetTransparency(int value) {
        putInt(KEY_PREF_WIDGET_TRANSPARENCY, value);
    }

    /** a percent */
    public int getPinnedWidgetTransparency() {
        return getInt(KEY_PREF_PINNED_WIDGET_TRANSPARENCY, DefaultPrefs.PINNED_WIDGET_TRANSPARENCY);
    }

    public void setPinnedWidgetTransparency(int value) {
        putInt(KEY_PREF_PINNED_WIDGET_TRANSPARENCY, value);
    }

    public Widget.WidgetOrientation getWidgetOrientation() {
        // Stored as the enum's int value, unlike the paging mode, which is stored as a string.
        return Widget.WidgetOrientation.parse(
                getInt(KEY_WIDGET_ORIENTATION, DefaultPrefs.WIDGET_ORIENTATION.getValue()));
    }

    public void setWidgetOrientation(Widget.WidgetOrientation value) {
        putInt(KEY_WIDGET_ORIENTATION, value.getValue());
    }

    /** A new Point on every call. */
    public Point getWidgetPos() {
        return getPoint(KEY_WIDGET_POS);
    }

    /** A null position (no overlay shown yet) is not stored. */
    public void setWidgetPos(Point value) {
        // Without this check putPoint would overwrite the saved position with
        // DefaultPrefs.WIDGET_POS.
        if (value != null)
            putPoint(KEY_WIDGET_POS, value);
    }

    // ---- app

    public String getLanguage() {
        // The default is the local DEFAULT_LANGUAGE, not a DefaultPrefs value.
        return getString(KEY_PREF_LANGUAGE, DEFAULT_LANGUAGE);
    }

    public String getTheme() {
        return getString(KEY_PREF_THEME, DefaultPrefs.THEME);
    }

    public boolean getInitialAppsAdded() {
        // False until set, so a fresh install reads as "not yet done".
        return getBoolean(KEY_INITIAL_APPS_ADDED, false);
    }

    public void setInitialAppsAdded(boolean value) {
        putBoolean(KEY_INITIAL_APPS_ADDED, value);
    }

    public boolean getOverlayPermissionRequested() {
        return getBoolean(KEY_OVERLAY_PERMISSION_REQUESTED, false);
    }

    public void setOverlayPermissionRequested(boolean value) {
        putBoolean(KEY_OVERLAY_PERMISSION_REQUESTED, value);
    }

    // The stored pro state. The defaults do not satisfy IAB's rule, so nothing stored means not pro.
    public int getUpgraded1() { return getInt(KEY_UPGRADED1, 0); }
    public int getUpgraded2() { return getInt(KEY_UPGRADED2, 0); }
    public int getUpgraded3() { return getInt(KEY_UPGRADED3, -1); }
    public int getUpgraded4() { return getInt(KEY_UPGRADED4, 0); }
    public void setUpgraded1(int value) { putInt(KEY_UPGRADED1, value); }
    public void setUpgraded2(int value) { putInt(KEY_UPGRADED2, value); }
    public void setUpgraded3(int value) { putInt(KEY_UPGRADED3, value); }
    public void setUpgraded4(int value) { putInt(KEY_UPGRADED4, value); }

    // ----

    private Point getPoint(String key) {
        // A missing key gives null and skips parsing; a stored string that Point2 cannot parse
        // also ends in the default.
        String str = getString(key, null);
        Point2 p = str != null ? new Point2().fromString(str) : null;
        if (p == null)
            return new Point(DefaultPrefs.WIDGET_POS);
        return new Point(p.x, p.y);
    }

    private void putPoint(String key, Point value) {
        // Serialised through Point2's string form, which getPoint parses back.
        putString(key, new Point2(value != null ? value : new Point(DefaultPrefs.WIDGET_POS)).toString());
    }
}
