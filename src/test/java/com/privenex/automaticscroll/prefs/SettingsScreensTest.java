/*
 * Drives the app's preference screens through Robolectric, opening FragmentWrapperActivity or
 * PerAppSettingsActivity as the app would. The test taps list rows, moves slider dialogs, picks a
 * colour and touches the area selector, then checks stored settings, summaries and what reached
 * the service. The host is played by hand: bindServer registers an IServer.Stub that records the
 * key of every updateSettings call, and openSelector starts the ScrollAreaSelectorActivity the
 * screen asked for. setUp clears the ServerManager and EventBus singletons by reflection and
 * re-registers the settings listener; tearDown restores the locale and drops sticky events. The
 * helpers pump the main looper after each step, so posted work is done before any assertion.
 */
package com.privenex.automaticscroll.prefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.MainActivity;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.db.TargetAppDB;
import com.privenex.automaticscroll.db.TargetAppEntity;
import com.privenex.automaticscroll.events.PerAppListChangeddEvent;
import com.privenex.automaticscroll.perapp.PerAppSettingsActivity;
import com.privenex.automaticscroll.piracy.IAB;
import com.privenex.automaticscroll.server.*;
import com.privenex.automaticscroll.ui.FragmentWrapperActivity;
import com.privenex.taflib.helpers.DisplayHelper;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** The settings screens opened as the app opens them; the test plays the user and the host. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    Application mApp;
    /**
     * Locale's default is JVM-wide; tearDown puts this value back after the language test changes
     * it.
     */
    Locale mLocale;
    /**
     * A CopyOnWriteArrayList lets updateSettings add keys from whatever thread calls the stub
     * while the test reads the list.
     */
    final List<String> mServerKeys = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mLocale = Locale.getDefault();
        // EventBus.getDefault() builds a new bus once its static is null, which drops subscribers
        // and sticky events left by an earlier test; ServerManager's sInstance is cleared the same
        // way.
        for (Field f : new Field[]{ServerManager.class.getDeclaredField("sInstance"),   // a fresh process
                EventBus.class.getDeclaredField("defaultInstance")}) {
            // setAccessible lets set write these non-public static fields; the null receiver
            // targets the static field.
            f.setAccessible(true);
            f.set(null, null);
        }
        // Registered after the reset, so settings changes made in a test reach the current
        // ServerManager; the first test needs this for mServerKeys to fill.
        ServerManager.i().registerSettingsListener();
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** The host's part: a bound service that records the settings updates it is sent. */
    void bindServer() {
        // Only updateSettings records anything; flags() returns a new default Flags, and
        // accessibilityServiceEnabled is always false.
        IServer.Stub stub = new IServer.Stub() {
            public Flags flags() { return new Flags(); }
            // String.valueOf stores a null key as the text "null" instead of null.
            public void updateSettings(ServerSettings s, String key) { mServerKeys.add(String.valueOf(key)); }
            public boolean accessibilityServiceEnabled() { return false; }
        };
        // Must run before ServerManager.connect, or before a screen that connects on resume, so
        // that their bind reaches this stub.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, Server.class), stub);
    }

    /**
     * Idling several times also runs tasks that are posted while earlier ones run, such as work
     * queued by a dialog click.
     */
    static void idle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    ActivityController<FragmentWrapperActivity> mSettings;

    PreferenceFragment openSettings() {
        Intent i = new Intent(mApp, FragmentWrapperActivity.class)
                .putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_SETTINGS);
        // The controller is kept so a test can pause and resume this screen around the selector.
        mSettings = Robolectric.buildActivity(FragmentWrapperActivity.class, i).setup();
        idle();
        // The lookup expects the settings fragment in android.R.id.content; any other fragment
        // there fails the cast.
        return (PreferenceFragment) mSettings.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A tap on the preference's row in the screen's list. */
    public static void click(PreferenceFragment f, String key) {
        Preference pref = f.findPreference(key);
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        ListAdapter a = list.getAdapter();
        // Rows are matched by identity against the adapter's items, so a preference that is not
        // currently listed fails the test rather than doing nothing.
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) == pref) {
                list.performItemClick(null, i, a.getItemId(i));
                idle();
                return;
            }
        fail("no row for " + key);
    }

    /** Opens the slider's dialog, moves it to value and presses OK. */
    static void slide(PreferenceFragment f, String key, int value) {
        click(f, key);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = findSeekBar((android.view.ViewGroup) d.getWindow().getDecorView());
        // This assumes the value label is the first child of the SeekBar's parent.
        TextView shown = (TextView) ((android.view.ViewGroup) bar.getParent()).getChildAt(0);
        // Progress counts up from the slider's minimum, which is derived from the label. For
        // example, a label of 3 with progress 2 gives min 1, so a value of 7 sets progress 6.
        int min = Integer.parseInt(shown.getText().toString()) - bar.getProgress();
        bar.setProgress(value - min);
        // The positive button commits the value; idle then lets the listeners and the summary
        // refresh run.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Searches the dialog's view tree depth-first and returns the first SeekBar, or null. On null,
     * slide fails with a NullPointerException at getParent.
     */
    static SeekBar findSeekBar(android.view.ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            android.view.View v = g.getChildAt(i);
            if (v instanceof SeekBar) return (SeekBar) v;
            if (v instanceof android.view.ViewGroup) {
                SeekBar s = findSeekBar((android.view.ViewGroup) v);
                if (s != null) return s;
            }
        }
        return null;
    }

    @Test
    public void settingsShowStoredValuesAndSendChangesToTheService() {
        // Stored before the screen opens, so the summaries must come from saved settings, not
        // defaults.
        App.settings().setPagingDelay(3);
        App.settings().setPagingMode(com.privenex.tafscroll.eventor.Eventor.PagingMode.HALF);
        App.settings().setScrollStartPos(new Point(120, 300));
        bindServer();
        // connect may start the service. The empty loop that follows drains every started-service
        // intent, so the check after openSettings sees only what opening the screen started.
        ServerManager.i().connect();
        while (shadowOf(mApp).getNextStartedService() != null) ;
        PreferenceFragment f = openSettings();
        for (Intent s; (s = shadowOf(mApp).getNextStartedService()) != null; )   // opening leaves the notification alone
            assertFalse(java.util.Arrays.asList(Server.ACTION_START_FOREGROUND, Server.ACTION_STOP_FOREGROUND).contains(s.getAction()));

        assertEquals("3 (seconds)", f.findPreference("prefPagingDelay").getSummary().toString());
        // Transparency is never set here, so 15/100 is what the screen shows for the untouched
        // setting.
        assertEquals("15/100", f.findPreference("prefWidgetTransparency").getSummary().toString());
        assertEquals("Half page", f.findPreference("prefPagingMode").getSummary().toString());
        // contains rather than equals, because the position appears as 120x300 inside longer text.
        assertTrue(f.findPreference("prefScrollableArea").getSummary().toString().contains("120x300"));

        // Cleared so keys sent while connecting or opening cannot satisfy the check below.
        mServerKeys.clear();
        slide(f, "prefPagingDelay", 7);
        assertEquals(7, App.settings().getPagingDelay());
        assertEquals("7 (seconds)", f.findPreference("prefPagingDelay").getSummary().toString());
        assertTrue(mServerKeys.contains("prefPagingDelay"));
    }

    @Test
    public void speedStaysAt65UnlessPro() {
        PreferenceFragment f = openSettings();
        slide(f, "prefScrollSpeed", 90);
        assertEquals(65, App.settings().getScrollSpeed());
        android.app.Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof android.support.v7.app.AlertDialog);
        assertEquals(mApp.getString(R.string.uiPro_speedRestriction),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();

        IAB.updateProState(true);
        // Reopened so the screen is built after the pro change.
        f = openSettings();
        slide(f, "prefScrollSpeed", 90);
        assertEquals(90, App.settings().getScrollSpeed());
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    public void widgetColourIsPickedAndShown() {
        PreferenceFragment f = openSettings();
        click(f, "prefWidgetBackgroundColor");
        // The colour dialog is a DialogFragment whose tag is the preference key.
        DialogFragment picker = (DialogFragment) f.getFragmentManager().findFragmentByTag("prefWidgetBackgroundColor");
        assertTrue(picker.getDialog().isShowing());

        ColorPicker wheel = (ColorPicker) picker.getDialog().findViewById(R.id.color_picker);
        wheel.setColor(0xFF20C040);
        // The assertions compare against the wheel's own getColor result, not the literal passed
        // to setColor.
        int picked = wheel.getColor();
        ((android.support.v7.app.AlertDialog) picker.getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(picked, App.settings().getWidgetBackgroundColor());
        // %08X prints all four bytes, alpha first, in upper case; 0xFF20C040 would show as
        // #FF20C040.
        assertEquals(String.format("#%08X", picked), f.findPreference("prefWidgetBackgroundColor").getSummary().toString());
    }

    /** Starts the selector the screen asked for, as the host would. */
    ScrollAreaSelectorActivity openSelector(Point expectedPos) {
        // The start intent must name the selector and carry the expected position; the selector is
        // then built from that same intent.
        Intent i = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ScrollAreaSelectorActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(expectedPos, i.getParcelableExtra(ScrollAreaSelectorActivity.EXTRA_POSITION));
        ScrollAreaSelectorActivity a = Robolectric.buildActivity(ScrollAreaSelectorActivity.class, i).setup().get();
        idle();
        return a;
    }

    public static void touch(AreaSelectorView v, int action, int x, int y) {
        // Down time, event time and meta state are all 0, giving a single-pointer event at (x, y).
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void scrollAreaDraggedAndConfirmedIsStoredNative() {
        Point start = new Point(100, 150);
        // The setting holds native coordinates. The selector must still receive start as its
        // extra, so the screen converts back before asking for it.
        App.settings().setScrollStartPos(DisplayHelper.toNativePos(mApp, start));
        PreferenceFragment f = openSettings();
        click(f, "prefScrollableArea");
        mSettings.pause();   // the selector covers the screen
        AreaSelectorView v = (AreaSelectorView) openSelector(start).findViewById(R.id.area_selector);

        touch(v, MotionEvent.ACTION_DOWN, 100, 150);   // drag the pointer by (30, 40)
        touch(v, MotionEvent.ACTION_MOVE, 130, 190);
        touch(v, MotionEvent.ACTION_UP, 130, 190);
        // Five pixels in from the bottom-right corner is taken to be off the pointer, which now
        // sits near (130, 190).
        int farX = v.getWidth() - 5, farY = v.getHeight() - 5;
        touch(v, MotionEvent.ACTION_DOWN, farX, farY);  // a tap outside the pointer confirms
        touch(v, MotionEvent.ACTION_UP, farX, farY);
        idle();

        // The dragged point (130, 190) is stored after the same native conversion that was applied
        // to the start point.
        assertEquals(DisplayHelper.toNativePos(mApp, new Point(130, 190)), App.settings().getScrollStartPos());
        // The summary is checked only after resume, so the screen must refresh it on its return
        // from the selector.
        mSettings.resume();
        Point stored = App.settings().getScrollStartPos();
        assertTrue(f.findPreference("prefScrollableArea").getSummary().toString().contains(stored.x + "x" + stored.y));
    }

    @Test
    public void perAppSettingsAreSavedOnPauseAndCancelStoresNothing() {
        String pkg = "com.example.reader";
        TargetAppDB.add(new TargetAppEntity(pkg, false));
        Point stored = new Point(11, 22);
        // The global position (11, 22) is the reference for the cancel below: backing out of the
        // selector must leave it unchanged.
        App.settings().setScrollStartPos(stored);

        bindServer();   // the screen connects on resume
        ActivityController<PerAppSettingsActivity> c = Robolectric.buildActivity(PerAppSettingsActivity.class,
                new Intent(mApp, PerAppSettingsActivity.class).putExtra(PerAppSettingsActivity.KEY_TARGET_APP, pkg)).setup();
        idle();
        // This activity keeps its fragment in the app's R.id.content, not android.R.id.content.
        PreferenceFragment f = (PreferenceFragment) c.get().getFragmentManager().findFragmentById(R.id.content);
        // The scroll category appears only once custom settings are switched on by the click
        // below.
        assertNull(f.findPreference("prefCatScroll"));
        // once connected, only the switch that applies stays
        assertNull(f.findPreference("prefExcluded"));
        assertNotNull(f.findPreference("prefEnabled"));

        click(f, "prefUseCustomSettings");
        assertNotNull(f.findPreference("prefCatScroll"));
        assertNotNull(f.findPreference("prefCatPaging"));
        slide(f, "prefPagingDelay", 5);

        click(f, "prefScrollableArea");
        com.privenex.taflib.types.Size screen = DisplayHelper.getScreenSize(mApp);   // the app's own, unset: centred
        AreaSelectorView v = (AreaSelectorView) openSelector(new Point(screen.width / 2, screen.height / 2))
                .findViewById(R.id.area_selector);
        // Back goes straight to the view's onKeyDown, closing the selector without storing a
        // position.
        v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(stored, App.settings().getScrollStartPos());

        // The database is read after pause alone, so the row's values must have been written when
        // the screen paused.
        c.pause();
        TargetAppEntity saved = TargetAppDB.getOneByPackage(pkg);
        assertTrue(saved.getUseCustomSettings());
        assertEquals(5, saved.getPagingDelay());
        // The row holds (0, 0), not (11, 22) or the centre: the cancel stored nothing, and the
        // global position was not copied into the row.
        assertEquals(new Point(0, 0), saved.getScrollStartPosition());

        c.stop().destroy();   // the main screen, paused under it, takes the event sticky
        assertNotNull(EventBus.getDefault().getStickyEvent(PerAppListChangeddEvent.class));
    }

    @Test
    public void languageChangeRestartsTheAppInThatLanguage() {
        bindServer();
        // Each entry holds a language code followed by texts expected after restart: two
        // main-screen words, the settings menu title and the language preference title. English
        // comes second, so that pass also shows switching back.
        for (String[] lang : new String[][]{{"de", "Dienst starten", "Ziel-Apps", "Einstellungen", "Sprache"},
                {"en", "Start service", "Target apps", "Settings", "Language"}}) {
            PreferenceFragment f = openSettings();
            // Cleared so getNextStartedActivity returns this pass's restart, not an activity
            // started earlier.
            shadowOf(mApp).clearNextStartedActivities();
            ((ListPreference) f.findPreference("prefLanguage")).setValue(lang[0]);
            idle();
            Intent restart = shadowOf(mApp).getNextStartedActivity();
            // The restart must carry FLAG_ACTIVITY_CLEAR_TASK, and the settings screen must
            // finish.
            assertNotEquals(0, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
            assertTrue(mSettings.get().isFinishing());

            // MainActivity is built from the restart intent itself, so the check follows exactly
            // what the settings screen asked for.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            idle();
            String shown = shadowOf((android.view.View) main.findViewById(R.id.content)).innerText();
            assertTrue(shown, shown.contains(lang[1]) && shown.contains(lang[2]));
            assertEquals(lang[3], shadowOf(main).getOptionsMenu().findItem(R.id.action_main_settings).getTitle().toString());
            assertEquals(lang[4], openSettings().findPreference("prefLanguage").getTitle().toString());
        }
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutostartOn() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        while (shadowOf(mApp).getNextStartedService() != null) ;
        mApp.sendBroadcast(boot);
        idle();
        // With prefAutostartServerOnBoot unset, boot starts nothing; the drain loop before the
        // broadcast keeps earlier starts out of this check.
        assertNull(shadowOf(mApp).getNextStartedService());

        // Written directly into the shared preferences, so the boot receiver must read the key
        // from there.
        App.settings().getSharedPreferences().edit().putBoolean("prefAutostartServerOnBoot", true).commit();
        mApp.sendBroadcast(boot);
        idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(Server.class.getName(), started.getComponent().getClassName());
        assertEquals(Server.ACTION_START, started.getAction());
    }
}
