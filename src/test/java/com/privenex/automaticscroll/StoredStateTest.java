/*
 * Checks two kinds of state that outlive a screen. The first is the pro flag, which
 * IAB.applyProState derives from four stored numbers; when the flag is false, a requested speed
 * reads back as 65. The second is a TargetAppEntity row that PerAppSettingsHelper loads into its
 * preferences, edits and stores back, and that TargetAppDB.update then persists. Each test relies
 * on Robolectric giving it a fresh application, so App.onCreate starts with empty settings and an
 * empty database.
 */
package com.privenex.automaticscroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.privenex.automaticscroll.db.TargetAppDB;
import com.privenex.automaticscroll.db.TargetAppEntity;
import com.privenex.automaticscroll.perapp.PerAppSettingsHelper;
import com.privenex.automaticscroll.piracy.IAB;
import com.privenex.automaticscroll.prefs.SettingsHelper;
import com.privenex.tafscroll.eventor.Eventor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {

    /**
     * Writes the four numbers and a speed of 90, then has IAB recompute the pro state, so callers
     * can read both the flag and the speed limit it applies.
     */
    private static void store(int r1, int r2, int r3, int r4) {
        SettingsHelper s = App.settings();
        s.setUpgraded1(r1);
        s.setUpgraded2(r2);
        s.setUpgraded3(r3);
        s.setUpgraded4(r4);
        // Set before applyProState so the limit is visible: 90 survives when pro and reads back as
        // 65 when not.
        s.setScrollSpeed(90);
        IAB.applyProState();
    }

    @Test
    public void proStateFollowsTheStoredNumbers() {
        // The app starts (App.onCreate) with nothing stored: not pro.
        assertFalse(App.isPro());

        store(100, 50, 300, 75); // 300 == 100*2 + 75 + 50/2
        assertTrue(App.isPro());
        assertEquals(90, App.settings().getScrollSpeed());

        store(100, 51, 300, 75); // 51/2 == 25 in int arithmetic: still pro
        assertTrue(App.isPro());

        // 301 is one more than 200 + 75 + 25, so the equality fails and the stored 90 reads back
        // as 65.
        store(100, 50, 301, 75);
        assertFalse(App.isPro());
        assertEquals(65, App.settings().getScrollSpeed());
    }

    @Test
    public void perAppSettingsRoundTripThroughTheDatabase() {
        // The package must be absent here, or the single-row count checked at the end would not
        // hold.
        assertNull(TargetAppDB.getOneByPackage("com.example.reader"));
        TargetAppDB.add(new TargetAppEntity("com.example.reader", false));

        // the per-app screen: load the stored row into its preferences, edit, store, save
        PerAppSettingsHelper helper = PerAppSettingsHelper.i(App.getContext());
        TargetAppEntity app = TargetAppDB.getOneByPackage("com.example.reader");
        // A row built from just the package and false reads back through loadSettings as enabled,
        // with speed 65.
        helper.loadSettings(app);
        assertTrue(helper.getEnabled());
        assertEquals(65, helper.getScrollSpeed());

        helper.setEnabled(false);
        helper.setUseCustomSettings(true);
        helper.setScrollSpeed(40);
        helper.setInvertDirection(true);
        helper.setPagingMode(Eventor.PagingMode.HALF);
        helper.setPagingDelay(3);
        helper.setInfinitePaging(true);
        helper.setScrollStartPos(new Point(120, 340));
        helper.storeSettings(app);
        TargetAppDB.update(app);

        // back is read anew by package, so the assertions check what update wrote, not the app
        // object held in memory.
        TargetAppEntity back = TargetAppDB.getOneByPackage("com.example.reader");
        assertFalse(back.getEnabled());
        assertFalse(back.getExcluded());
        assertTrue(back.getUseCustomSettings());
        assertEquals(40, back.getScrollSpeed());
        assertTrue(back.getInvertDirection());
        assertEquals(Eventor.PagingMode.HALF, back.getPagingMode());
        assertEquals(3, back.getPagingDelay());
        assertTrue(back.getInfinitePaging());
        assertEquals(new Point(120, 340), back.getScrollStartPosition());
        assertEquals(1, TargetAppDB.getAll().size());
        assertTrue(TargetAppDB.exists(TargetAppEntity.LIST_TYPE_ACTIVATION, "com.example.reader"));
        assertFalse(TargetAppDB.exists(TargetAppEntity.LIST_TYPE_EXCEPTION, "com.example.reader"));

        // a stored mode that no longer exists reads as the first one
        helper.getSharedPreferences().edit().putString(PerAppSettingsHelper.KEY_PREF_PAGING_MODE, "0").commit();
        // "0" is written straight into the preference, bypassing the setter; getPagingMode must
        // map it to NONE rather than fail.
        assertEquals(Eventor.PagingMode.NONE, helper.getPagingMode());
    }
}
