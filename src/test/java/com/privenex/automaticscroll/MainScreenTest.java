package com.privenex.automaticscroll;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.automaticscroll.db.TargetAppDB;
import com.privenex.automaticscroll.db.TargetAppEntity;
import com.privenex.automaticscroll.perapp.PerAppSettingsActivity;
import com.privenex.automaticscroll.pro.ProConfig;
import com.privenex.automaticscroll.server.MainAccessibilityService;
import com.privenex.automaticscroll.server.Server;
import com.privenex.automaticscroll.server.ServerManager;
import com.privenex.automaticscroll.ui.listDialog.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The main screen as the launcher starts it: MainActivity hosting MainFragment. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    Application app;
    Server server;
    MainActivity act;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetServerManager(false);
        // The host's part: the system creates the Server when the app binds to it.
        server = Robolectric.buildService(Server.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Server.class), server.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        resetServerManager(true);
    }

    /** ServerManager is a process-wide singleton; each test's application gets its own. */
    void resetServerManager(boolean always) throws Exception {
        Field f = ServerManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        ServerManager sm = (ServerManager) f.get(null);
        if (sm != null && (always || sm.getContext() != app)) {
            f.set(null, null);
            if (!always) ServerManager.i().registerSettingsListener();
        }
    }

    static void install(String pkg, String label, boolean system) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    /** Runs the main looper and hands the service intents to the Server, as the system would. */
    void waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 400; i++) {
            Intent si;
            while ((si = shadowOf(app).getNextStartedService()) != null)
                if (si.getComponent() != null && Server.class.getName().equals(si.getComponent().getClassName()))
                    server.onStartCommand(si, 0, i);
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    MainActivity launch() throws Exception {
        act = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        waitFor(() -> ServerManager.i().connected());
        return act;
    }

    RecyclerView list() {
        RecyclerView rv = (RecyclerView) act.findViewById(R.id.list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    List<String> labels() {
        RecyclerView rv = list();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return out;
    }

    SwitchCompat sw(int id) {
        return (SwitchCompat) act.findViewById(id);
    }

    static void store(String pkg) {
        TargetAppDB.add(new TargetAppEntity(pkg, TargetAppEntity.LIST_TYPE_ACTIVATION, false));
    }

    @Test
    public void launchShowsTitleSwitchesAndStoredApps() throws Exception {
        install("com.example.alpha", "Alpha", false);
        store("com.example.alpha");
        launch();
        waitFor(() -> labels().contains("Alpha"));

        assertEquals("Automatic Scroll", act.getSupportActionBar().getTitle().toString());
        assertEquals("Start service", sw(R.id.start_server).getText().toString());
        assertEquals("Activate in all apps", sw(R.id.global_activation).getText().toString());
        assertFalse(sw(R.id.start_server).isChecked());
        assertFalse(sw(R.id.global_activation).isChecked());
    }

    AlertDialog openAddDialog() {
        act.findViewById(R.id.add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> titles(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(((Entry) lv.getAdapter().getItem(i)).getTitle());
        return out;
    }

    static void pick(ListView lv, String title) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((Entry) lv.getAdapter().getItem(i)).getTitle().equals(title))
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    @Test
    public void addAppsStoresSelectionUpToTheFreeLimit() throws Exception {
        install("com.example.alpha", "Alpha", false);
        install("com.example.charlie", "Charlie", false);
        install("com.example.bravo", "Bravo", false);
        install("com.example.sys", "Sysapp", true);
        store("com.example.alpha");
        launch();

        AlertDialog d = openAddDialog();
        ListView lv = (ListView) d.findViewById(R.id.entries);
        assertEquals(java.util.Arrays.asList("User apps", "Bravo", "Charlie", "System apps", "Sysapp"), titles(lv));
        pick(lv, "Bravo");
        pick(lv, "Charlie");
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> labels().size() == 3);
        assertEquals(java.util.Arrays.asList("Alpha", "Bravo", "Charlie"), labels());
        assertEquals(ProConfig.RESTRICTION_MAX_APPS, TargetAppDB.getAll().size());

        // At the limit a non-pro user gets the upgrade alert and nothing more is stored.
        d = openAddDialog();
        lv = (ListView) d.findViewById(R.id.entries);
        assertEquals(java.util.Arrays.asList("User apps", "System apps", "Sysapp"), titles(lv));
        pick(lv, "Sysapp");
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(d, alert);
        assertEquals("Upgrade", alert.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(3, TargetAppDB.getAll().size());
        assertFalse(TargetAppDB.exists("com.example.sys"));
    }

    @Test
    public void tappingAnEntryOpensItsSettings() throws Exception {
        install("com.example.alpha", "Alpha", false);
        store("com.example.alpha");
        launch();
        waitFor(() -> labels().size() == 1);
        list().getChildAt(0).performClick();

        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(PerAppSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.example.alpha", next.getStringExtra(PerAppSettingsActivity.KEY_TARGET_APP));
    }

    @Test
    public void startSwitchWithoutAccessibilityShowsDialog() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        sw(R.id.start_server).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        TextView msg = (TextView) d.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.perm_msg_enableAccessibility), msg.getText().toString());
        assertFalse(sw(R.id.start_server).isChecked());
        assertFalse(ServerManager.i().isStarted());
    }

    @Test
    public void startSwitchStartsTheService() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, MainAccessibilityService.class).flattenToString());
        // The host's part: the system connects an enabled accessibility service.
        ServiceController<MainAccessibilityService> a11y = Robolectric.buildService(MainAccessibilityService.class).create();
        ReflectionHelpers.callInstanceMethod(a11y.get(), "onServiceConnected");
        launch();
        sw(R.id.start_server).performClick();
        waitFor(() -> sw(R.id.start_server).isEnabled() && ServerManager.i().isStarted());
        assertTrue(sw(R.id.start_server).isChecked());
        a11y.destroy();
    }

    @Test
    public void activationWithServiceStoppedShowsErrorAndUnchecks() throws Exception {
        launch();
        sw(R.id.global_activation).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog d = ShadowDialog.getLatestDialog();
        TextView msg = (TextView) d.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.msg_error_serverIsNotStarted), msg.getText().toString());
        assertFalse(sw(R.id.global_activation).isChecked());
        assertFalse(ServerManager.i().isStickyActivationStarted());
    }
}
