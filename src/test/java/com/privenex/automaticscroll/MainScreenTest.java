/*
 * Tests the launcher's main screen with Robolectric, driving it as a user would. Each test
 * installs fake packages, stores target apps, launches MainActivity, and clicks switches, list
 * rows and dialogs. setUp creates the Server service and makes binds to it return its binder.
 * waitFor stands in for the system by handing start intents to that Server and running the main
 * looper until a condition holds. Because ServerManager is a process-wide singleton, setUp gives
 * each application a fresh one and tearDown clears it.
 */
package com.privenex.automaticscroll;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.automaticscroll.db.TargetAppDB;
import com.privenex.automaticscroll.db.TargetAppEntity;
import com.privenex.automaticscroll.perapp.PerAppSettingsActivity;
import com.privenex.automaticscroll.perapp.PerAppSettingsHelper;
import com.privenex.automaticscroll.prefs.AreaSelectorView;
import com.privenex.automaticscroll.prefs.ScrollAreaSelectorActivity;
import com.privenex.automaticscroll.prefs.SettingsScreensTest;
import com.privenex.automaticscroll.pro.ProConfig;
import com.privenex.automaticscroll.server.MainAccessibilityService;
import com.privenex.automaticscroll.server.Server;
import com.privenex.automaticscroll.server.ScrollGestureTest;
import com.privenex.automaticscroll.server.ServerFlowTest;
import com.privenex.automaticscroll.server.ServerManager;
import com.privenex.automaticscroll.ui.listDialog.Entry;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.types.Size;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The main screen as the launcher starts it: MainActivity hosting MainFragment. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    Application app;
    /**
     * The single Server instance that binds and start intents reach, and that assertions inspect.
     */
    Server server;
    MainActivity act;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // ServerManager is a process-wide singleton: this test's application gets its own.
        ServerManager sm = ReflectionHelpers.getStaticField(ServerManager.class, "sInstance");
        // Only a singleton created for another application is replaced. The new one from
        // ServerManager.i() then gets its settings listener registered.
        if (sm != null && sm.getContext() != app) {
            ReflectionHelpers.setStaticField(ServerManager.class, "sInstance", null);
            ServerManager.i().registerSettingsListener();
        }
        // The host's part: the system creates the Server when the app binds to it.
        server = Robolectric.buildService(Server.class).create().get();
        // Every bindService to Server now returns this instance's binder, so ServerManager talks
        // to the same Server the tests check.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Server.class), server.onBind(null));
    }

    @After
    public void tearDown() {
        // Cleared after every test, so no ServerManager state reaches the next test's application.
        ReflectionHelpers.setStaticField(ServerManager.class, "sInstance", null);
    }

    void install(String pkg, String label, boolean system) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        // This flag decides the group in the add dialog: a system app is listed under "System
        // apps", the others under "User apps".
        pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // Both calls use the same shadow package manager, so the app sees the package together
        // with a launcher activity.
        ServerFlowTest.addActivity(shadowOf(app.getPackageManager()), pkg, Intent.CATEGORY_LAUNCHER);
    }

    /** Runs the main looper and hands the Server its start intents, as the system would. */
    void waitFor(Callable<Boolean> cond) throws Exception {
        // Up to 1000 rounds with a 10 ms sleep each (about ten seconds plus looper time) before
        // the test fails.
        for (int i = 0; i < 1000; i++) {
            Intent si;
            // Robolectric only records startService calls. Intents aimed at Server are handed to
            // its onStartCommand here, with the round number as start id; all others are dropped.
            while ((si = shadowOf(app).getNextStartedService()) != null)
                if (si.getComponent() != null && Server.class.getName().equals(si.getComponent().getClassName()))
                    server.onStartCommand(si, 0, i);
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after the looper ran, so work posted by the forwarded
            // intents is already done.
            if (cond.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    void launch() throws Exception {
        // setup runs create, start, resume and visibility, as a launcher start would.
        act = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Tests go on only once ServerManager has bound the Server.
        waitFor(() -> ServerManager.i().connected());
    }

    RecyclerView list() {
        RecyclerView rv = (RecyclerView) act.findViewById(R.id.list);
        // Without a measure and a layout, the RecyclerView has no child views and getChildCount
        // returns 0.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    List<String> labels() {
        RecyclerView rv = list();
        List<String> out = new ArrayList<>();
        // Only rows that are laid out are read, in screen order.
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return out;
    }

    SwitchCompat sw(int id) {
        return (SwitchCompat) act.findViewById(id);
    }

    String latestMessage() {
        // Lets a dialog posted by a click be shown before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    void storeAlpha() {
        install("com.example.alpha", "Alpha", false);
        // Stored as an activation-list entry that is not excluded.
        TargetAppDB.add(new TargetAppEntity("com.example.alpha", TargetAppEntity.LIST_TYPE_ACTIVATION, false));
    }

    @Test
    public void launchShowsTitleSwitchesAndStoredApps() throws Exception {
        storeAlpha();
        launch();
        // Alpha is the only stored app, so it is the only row.
        waitFor(() -> labels().equals(Arrays.asList("Alpha")));
        assertEquals("Automatic Scroll", act.getSupportActionBar().getTitle().toString());
        assertEquals("Start service", sw(R.id.start_server).getText().toString());
        assertEquals("Activate in all apps", sw(R.id.global_activation).getText().toString());
        // Both switches start unchecked: the service is not started and global activation is off.
        assertFalse(sw(R.id.start_server).isChecked() || sw(R.id.global_activation).isChecked());
    }

    /** Opens the installed-apps dialog, checks its titles, picks the given ones and presses OK. */
    AlertDialog addApps(List<String> expected, String... picks) {
        act.findViewById(R.id.add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = (ListView) d.findViewById(R.id.entries);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Group headers are entries too, so the expected lists include them between the apps,
            // e.g. "User apps", "Bravo", "Charlie", "System apps".
            titles.add(((Entry) lv.getAdapter().getItem(i)).getTitle());
            if (Arrays.asList(picks).contains(titles.get(i)))
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        }
        assertEquals(expected, titles);
        // OK is pressed only after all picks are made.
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    @Test
    public void addAppsStoresSelectionUpToTheFreeLimit() throws Exception {
        storeAlpha();
        install("com.example.charlie", "Charlie", false);
        install("com.example.bravo", "Bravo", false);
        install("com.example.sys", "Sysapp", true);
        launch();

        // Charlie was installed before Bravo but is listed after it, so the list is not in install
        // order. Alpha is absent because it is already stored.
        addApps(Arrays.asList("User apps", "Bravo", "Charlie", "System apps", "Sysapp"), "Bravo", "Charlie");
        waitFor(() -> labels().equals(Arrays.asList("Alpha", "Bravo", "Charlie")));
        // Alpha plus the two picks make three, and this assertion ties that count to the free
        // limit.
        assertEquals(ProConfig.RESTRICTION_MAX_APPS, TargetAppDB.getAll().size());

        // At the limit a non-pro user gets the upgrade alert and nothing more is stored.
        AlertDialog d = addApps(Arrays.asList("User apps", "System apps", "Sysapp"), "Sysapp");
        // Only Sysapp was offered this time. After OK, running the looper shows a new alert, which
        // must be a different dialog from the picker.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(d, alert);
        assertEquals("Upgrade", alert.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        // The count stays at the limit, so the pick was not stored.
        assertEquals(ProConfig.RESTRICTION_MAX_APPS, TargetAppDB.getAll().size());
    }

    @Test
    public void tappingAnEntryOpensItsSettings() throws Exception {
        storeAlpha();
        launch();
        // Waits for the row to exist before clicking it.
        waitFor(() -> labels().size() == 1);
        list().getChildAt(0).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        // The started activity is the per-app settings screen, and its KEY_TARGET_APP extra names
        // the tapped app.
        assertEquals(PerAppSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.example.alpha", next.getStringExtra(PerAppSettingsActivity.KEY_TARGET_APP));
    }

    @Test
    public void startSwitchWithoutAccessibilityShowsDialog() throws Exception {
        // Overlay permission is granted, so the missing accessibility service is the only obstacle
        // left.
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        sw(R.id.start_server).performClick();
        assertEquals(app.getString(R.string.perm_msg_enableAccessibility), latestMessage());
        assertFalse(sw(R.id.start_server).isChecked());
        // The click must not start the server while the dialog is showing.
        assertFalse(ServerManager.i().isStarted());
    }

    @Test
    public void startSwitchWhileDisconnectedResetsWhenNothingStarts() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Robolectric keeps its unbindable components in a list that is reached here by
        // reflection; adding Server makes the next bind fail.
        List<ComponentName> unbindable = ReflectionHelpers.callInstanceMethod(
                shadowOf(ShadowInstrumentation.getInstrumentation()), "getUnbindableComponents");
        unbindable.add(new ComponentName(app, Server.class));   // the system refuses the bind once
        // Built without launch, so ServerManager has not connected yet.
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two rounds: refused is 1 in the first, when the bind fails, and 0 in the second, after
        // the list was cleared at the end of the first round.
        for (int refused = 1; refused >= 0; refused--) {
            sw(R.id.start_server).performClick();
            // The switch is disabled while a start is pending and enabled again when the attempt
            // ends.
            waitFor(() -> sw(R.id.start_server).isEnabled());
            assertFalse(sw(R.id.start_server).isChecked());
            // No progress dialog shown for the start may still be showing.
            for (Dialog d : ShadowDialog.getShownDialogs())
                assertFalse(d instanceof android.app.ProgressDialog && d.isShowing());
            unbindable.clear();
        }
        // The second round bound the Server, but with no accessibility service enabled the start
        // still ends at that dialog.
        assertTrue(ServerManager.i().connected());
        assertEquals(app.getString(R.string.perm_msg_enableAccessibility), latestMessage());
    }

    @Test
    public void startSwitchStartsTheServiceAndFirstActivationExcludesKeyboards() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Marks MainAccessibilityService as enabled, so the start is not stopped by the
        // accessibility dialog.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, MainAccessibilityService.class).flattenToString());
        // The host's part: the system connects an enabled accessibility service.
        ServiceController<MainAccessibilityService> a11y = Robolectric.buildService(MainAccessibilityService.class).create();
        ReflectionHelpers.callInstanceMethod(a11y.get(), "onServiceConnected");
        install("com.google.android.inputmethod.latin", "Keyboard", false);
        launch();
        sw(R.id.start_server).performClick();
        // The start has finished when the switch is enabled again and ServerManager reports
        // started.
        waitFor(() -> sw(R.id.start_server).isEnabled() && ServerManager.i().isStarted());
        assertTrue(sw(R.id.start_server).isChecked());

        sw(R.id.global_activation).performClick();
        // Global activation puts the installed keyboard into the list.
        waitFor(() -> sw(R.id.global_activation).isEnabled() && labels().contains("Keyboard"));
        // The keyboard entry is stored as excluded, and it is the only stored entry.
        assertTrue(TargetAppDB.getOneByPackage("com.google.android.inputmethod.latin").getExcluded());
        assertEquals(1, TargetAppDB.getAll().size());
        // Ends the accessibility service this test created.
        a11y.destroy();
    }

    @Test
    public void activationWithServiceStoppedShowsErrorAndUnchecks() throws Exception {
        // launch connects to the Server but does not start it.
        launch();
        sw(R.id.global_activation).performClick();
        assertEquals(app.getString(R.string.msg_error_serverIsNotStarted), latestMessage());
        assertFalse(sw(R.id.global_activation).isChecked());
        // Neither the switch nor ServerManager keeps the activation.
        assertFalse(ServerManager.i().isStickyActivationStarted());
    }

    @Test
    public void perAppStartPositionAndDirectionApplyToThatAppOnly() throws Exception {
        ReflectionHelpers.setStaticField(PerAppSettingsHelper.class, "sInstance", null);   // a fresh process
        install("com.example.alpha", "Alpha", false);
        install("com.example.bravo", "Bravo", false);
        MainAccessibilityService a11y = Robolectric.buildService(MainAccessibilityService.class).create().get();
        ReflectionHelpers.callInstanceMethod(a11y, "onServiceConnected");
        launch();
        // Nothing is stored yet, so both apps are offered, and the "System apps" header has no
        // apps under it.
        addApps(Arrays.asList("User apps", "Alpha", "Bravo", "System apps"), "Alpha", "Bravo");
        waitFor(() -> labels().size() == 2);

        // Alpha's settings: custom settings, inverted, the start position dragged from the centre
        list().getChildAt(0).performClick();
        // The intent started by the row click is used to build the per-app settings screen.
        ActivityController<PerAppSettingsActivity> c = Robolectric.buildActivity(PerAppSettingsActivity.class,
                shadowOf(act).getNextStartedActivity()).setup();
        PreferenceFragment f = (PreferenceFragment) c.get().getFragmentManager().findFragmentById(R.id.content);
        // Turns on custom settings, inverts the direction and opens the area selector, in that
        // order.
        SettingsScreensTest.click(f, "prefUseCustomSettings");
        SettingsScreensTest.click(f, "prefInvertDirection");
        SettingsScreensTest.click(f, "prefScrollableArea");
        c.pause();   // the selector covers the screen
        // The selector activity is built from the intent started by the scrollable-area click.
        AreaSelectorView v = (AreaSelectorView) Robolectric.buildActivity(ScrollAreaSelectorActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get().findViewById(R.id.area_selector);
        Size screen = DisplayHelper.getScreenSize(app);
        // The drag starts at the screen centre. On a 1080x1920 screen that is (540, 960), and the
        // drag ends at (570, 1000).
        int x = screen.width / 2, y = screen.height / 2;
        for (int[] t : new int[][]{{MotionEvent.ACTION_DOWN, x, y}, {MotionEvent.ACTION_MOVE, x + 30, y + 40},
                {MotionEvent.ACTION_UP, x + 30, y + 40}, {MotionEvent.ACTION_DOWN, 5, 5}, {MotionEvent.ACTION_UP, 5, 5}})
            SettingsScreensTest.touch(v, t[0], t[1], t[2]);   // drag, then a tap outside confirms
        // Runs what the confirming tap posted before the settings screen resumes.
        shadowOf(Looper.getMainLooper()).idle();
        c.resume();
        // The summary shows the chosen point as "XxY", e.g. "570x1000" in the 1080x1920 case.
        assertTrue(f.findPreference("prefScrollableArea").getSummary().toString().contains((x + 30) + "x" + (y + 40)));
        // The stored point is read from the database only after the settings screen is torn down.
        c.pause().stop().destroy();
        assertEquals(new android.graphics.Point(x + 30, y + 40),
                TargetAppDB.getOneByPackage("com.example.alpha").getScrollStartPosition());
        // The global start position stays (0, 0), so the choice applied to Alpha only.
        assertEquals(new android.graphics.Point(0, 0), App.settings().getScrollStartPos());

        // Alpha in front scrolls from its position in its direction; Bravo takes the global ones
        ServerManager.start(app);
        waitFor(() -> ServerManager.i().isStarted());
        float[][] swipes = new float[2][];
        for (int i = 0; i < 2; i++) {
            // A window-state change names the app in front: Alpha in round 0, Bravo in round 1.
            AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            e.setPackageName(i == 0 ? "com.example.alpha" : "com.example.bravo");
            a11y.onAccessibilityEvent(e);
            waitFor(() -> server.isActivated());
            ServerManager.scrollDown(app);
            // A final copy of the round count for the lambda. The gesture list keeps growing, so
            // round i waits for i+1 gestures.
            int n = i + 1;
            waitFor(() -> shadowOf(a11y).getGesturesDispatched().size() == n);
            swipes[i] = ScrollGestureTest.swipe(shadowOf(a11y), i);
            // Cancelling the gesture ends the scroll, so the next round starts with a Server that
            // is not scrolling.
            shadowOf(a11y).getGesturesDispatched().get(i).callback().onCancelled(null);
            waitFor(() -> !server.flags().isScrolling());
        }
        // Indices 0 and 1 of each swipe are compared with the start point within 1 pixel; index 3
        // is compared with index 1 to check the direction.
        assertArrayEquals(new float[]{x + 30, y + 40}, Arrays.copyOf(swipes[0], 2), 1);
        // Alpha's inverted swipe ends lower on the screen than it starts; Bravo's swipe, using the
        // global settings, ends higher.
        assertTrue(swipes[0][3] > swipes[0][1]);
        // Bravo's swipe starts at the screen centre, although the global start position is (0, 0).
        assertArrayEquals(new float[]{x, y}, Arrays.copyOf(swipes[1], 2), 1);
        assertTrue(swipes[1][3] < swipes[1][1]);
    }
}
