/*
 * Opens the preferences file once in the constructor and registers mChangeListener, which forwards
 * every non-null changed key to the PrefsListeners through notifyPrefChanged. The getters fall
 * back to getAll() when a value was stored under another type, so a number kept as a string still
 * reads as an int; the put methods write with apply().
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;

import com.privenex.taflib.types.WeakArrayList;

/**
 * Typed access to one SharedPreferences file (named by getSharedPreferencesName()) and change
 * reports to PrefsListeners.
 *
 * Every change of the file in this process is reported with its key, whoever wrote it: this
 * helper's put methods, another helper on the same file, or a PreferenceFragment writing straight
 * into it. The reports come on the main thread (SharedPreferences delivers them there); a value
 * written unchanged is not reported. Listeners are held weakly: keep a reference while listening.
 */
public class BasePrefsHelper {

    /** Receives the key of each changed preference. */
    public static class PrefsListener {
        public void onPrefChanged(String key) {
        }
    }

    /**
     * The application context when available, so a helper kept for long holds no activity alive.
     */
    protected Context mContext;
    private final SharedPreferences mPrefs;
    private final WeakArrayList<PrefsListener> mPrefsListeners = new WeakArrayList<>();

    /**
     * Held in a field: SharedPreferences keeps its change listeners only weakly, so without this
     * reference the registration would be collected and the reports would stop.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Since Android 11, clear() reports a null key; no listener here expects one.
                    if (key != null)
                        notifyPrefChanged(key);
                }
            };

    public BasePrefsHelper(Context ctx) {
        Context app = ctx.getApplicationContext();
        mContext = app != null ? app : ctx;
        // Called from the base constructor, so an override runs before the subclass's own fields
        // are initialized and must not rely on them; mContext is already set.
        mPrefs = mContext.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
        mPrefs.registerOnSharedPreferenceChangeListener(mChangeListener);
    }

    /** The name of the preferences file; by default the app's default preferences file. */
    protected String getSharedPreferencesName() {
        // Example: package "com.x" gives "com.x_preferences".
        return mContext.getPackageName() + "_preferences";
    }

    public SharedPreferences getSharedPreferences() {
        return mPrefs;
    }

    public void addPrefsListener(PrefsListener l) {
        mPrefsListeners.addUnique(l);
    }

    public void removePrefsListener(PrefsListener l) {
        mPrefsListeners.remove(l);
    }

    protected void notifyPrefChanged(String key) {
        for (PrefsListener l : mPrefsListeners)
            l.onPrefChanged(key);
    }

    /**
     * Shows the stored value as the preference's summary: a ListPreference shows the entry of the
     * chosen value, other preferences the value itself. A null preference, a switch or check box,
     * and a key with no stored value (except a ListPreference's own choice) are left as they are.
     */
    public void updatePreferenceSummary(Context ctx, Preference pref, String key) {
        if (pref == null || pref instanceof TwoStatePreference)
            return;

        // getAll() returns every stored value typed, so an int 5 becomes "5" and a string set its
        // list text.
        Object stored = key != null ? mPrefs.getAll().get(key) : null;
        String value = stored != null ? String.valueOf(stored) : null;

        if (pref instanceof ListPreference) {
            ListPreference list = (ListPreference) pref;
            CharSequence[] entries = list.getEntries();
            // Example: stored "2" with entry values ["1", "2"] and entries ["Slow", "Fast"] gives
            // index 1 and the summary "Fast".
            int index = value != null ? list.findIndexOfValue(value) : -1;
            // When the stored value matches no entry, the entry of the list's own current value is
            // used, which may come from its default when nothing is stored; the raw value is the
            // last resort.
            if (entries != null && index >= 0 && index < entries.length)
                pref.setSummary(entries[index]);
            else if (list.getEntry() != null)
                pref.setSummary(list.getEntry());
            else if (value != null)
                pref.setSummary(value);
        } else if (value != null && !(stored instanceof Boolean) && !(stored instanceof java.util.Set)) {
            // Booleans and string sets are left alone because their text would read "true" or "[a,
            // b]".
            pref.setSummary(value);
        }
    }

    /** The int stored under the key; a number stored as a string (e.g. by a ListPreference) is parsed. */
    public int getInt(String key, int def) {
        try {
            // SharedPreferences throws ClassCastException when the key holds another type; a
            // missing key gives def without reaching the catch.
            return mPrefs.getInt(key, def);
        } catch (ClassCastException e) {
            Object v = mPrefs.getAll().get(key);
            // A float 2.7 stored under the key reads as 2.
            if (v instanceof Number)
                return ((Number) v).intValue();
            try {
                // The value is non-null here since the key exists: "15" or " 15 " give 15, "abc"
                // gives def.
                return Integer.parseInt(String.valueOf(v).trim());
            } catch (NumberFormatException nfe) {
                return def;
            }
        }
    }

    public void putInt(String key, int value) {
        // apply() updates memory now and writes to disk in the background, without reporting a
        // failed write.
        mPrefs.edit().putInt(key, value).apply();
    }

    /** The string stored under the key; a value of another type is given as its text. */
    public String getString(String key, String def) {
        try {
            return mPrefs.getString(key, def);
        } catch (ClassCastException e) {
            // Example: an int 5 gives "5"; def is not used on this path.
            return String.valueOf(mPrefs.getAll().get(key));
        }
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        try {
            return mPrefs.getBoolean(key, def);
        } catch (ClassCastException e) {
            // Only the text "true", in any case, gives true; any other value, such as an int 1,
            // gives false rather than def.
            return Boolean.parseBoolean(String.valueOf(mPrefs.getAll().get(key)));
        }
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
