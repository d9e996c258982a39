/*
 * Covers two preference paths. A listener added through App.settings() must get exactly one key
 * when the settings file is written directly, and the helper's getter must then see the new value.
 * PerAppSettingsHelper must round-trip the scroll start point and fall back to (0, 0) when the
 * stored string can't be parsed.
 */
package com.privenex.taflib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.perapp.PerAppSettingsHelper;
import com.privenex.automaticscroll.prefs.SettingsHelper;
import com.privenex.taflib.helpers.BasePrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaflibPrefsListenerTest {

    /**
     * Keeps keys in order, so the test can check that exactly one notification arrived.
     */
    static class Recorder extends BasePrefsHelper.PrefsListener {
        final List<String> keys = new ArrayList<>();

        @Override
        public void onPrefChanged(String key) {
            keys.add(key);
        }
    }

    /** The settings screen's PreferenceFragment writes straight into the named file. */
    @Test
    public void editOutsideSettingsHelperReachesPrefsListener() {
        Context ctx = RuntimeEnvironment.getApplication();
        Recorder recorder = new Recorder();
        App.settings().addPrefsListener(recorder);
        // SharedPreferences holds its change listeners weakly: the helper's must survive a GC.
        System.gc();

        SharedPreferences file = ctx.getSharedPreferences(SettingsHelper.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously; idling the main looper then lets any posted change
        // notification run before the check.
        file.edit().putInt(SettingsHelper.KEY_PREF_SCROLL_SPEED, 80).commit();
        shadowOf(Looper.getMainLooper()).idle();

        // A single-element list means the key was reported once, with no duplicate.
        assertEquals(Collections.singletonList(SettingsHelper.KEY_PREF_SCROLL_SPEED), recorder.keys);
        assertEquals(80, App.settings().getScrollSpeed());
    }

    /** The start position is stored as a Point2 string; the default is Android's "Point(0, 0)". */
    @Test
    public void perAppScrollStartPosFallsBackToCentreOnBadString() {
        PerAppSettingsHelper helper = new PerAppSettingsHelper(RuntimeEnvironment.getApplication());
        assertEquals(new Point(0, 0), helper.getScrollStartPos());

        helper.setScrollStartPos(new Point(12, 34));
        assertEquals(new Point(12, 34), helper.getScrollStartPos());

        helper.getSharedPreferences().edit()
                .putString(PerAppSettingsHelper.KEY_PREF_SCROLL_START_POS, "12;x").commit();
        // "12;x" cannot be parsed, so the getter gives (0, 0), which DisplayHelper.fromNativePos
        // treats as the screen centre.
        assertEquals(new Point(0, 0), helper.getScrollStartPos());
    }
}
