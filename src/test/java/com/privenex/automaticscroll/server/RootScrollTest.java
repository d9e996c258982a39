package com.privenex.automaticscroll.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.MainActivity;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.eventor.NativeEventor;
import com.privenex.automaticscroll.eventor.NativeServerHelper;
import com.privenex.automaticscroll.prefs.DefaultPrefs;
import com.privenex.tafscroll.eventor.AccessibilityEventor;
import com.privenex.tafshell.helpers.Shell;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Scrolling through root on a "rooted phone": the test plays the host. It puts su in the device's
 * command folder (this machine's su, or a denying one) and the stand-in native server in the
 * app's native-library folder, as the APK install would.
 */
public class RootScrollTest extends ServerHarness {
    File mSuDir;

    @Override
    void beforeServer() throws Exception {
        boolean unused = DefaultPrefs.USE_ROOT; // its root check runs before this test's su is in place
        mSuDir = Files.createTempDirectory("device-bin").toFile();
        System.setProperty(Shell.SEARCH_PATH_PROPERTY, mSuDir.getPath());

        File libDir = new File(mApp.getApplicationInfo().dataDir, "lib");
        libDir.mkdirs();
        mApp.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        Files.copy(new File("stubs/native/eventor-server.sh").toPath(),
                new File(libDir, NativeServerHelper.getServerTempName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(mApp, MainAccessibilityService.class).flattenToString());
    }

    @After
    public void tearDown() {
        System.clearProperty(Shell.SEARCH_PATH_PROPERTY);
        new File(mSuDir, "su").delete();
        mSuDir.delete();
    }

    /** Installs su in the device's command folder; script == null links this machine's su. */
    void installSu(String script) throws Exception {
        File su = new File(mSuDir, "su");
        String machineSu = null;
        for (String dir : System.getenv("PATH").split(":"))
            if (new File(dir, "su").canExecute()) { machineSu = new File(dir, "su").getPath(); break; }
        if (script == null && machineSu != null) {
            Files.createSymbolicLink(su.toPath(), new File(machineSu).toPath());
            return;
        }
        if (script == null) // no su on this machine: the host's su runs the command itself
            script = "[ \"$1\" = -c ] && shift\nexec /bin/sh -c \"$1\"\n";
        Files.write(su.toPath(), ("#!/bin/sh\n" + script).getBytes());
        su.setExecutable(true);
    }

    /** Whether a process has the path among its arguments (the stand-in runs as "sh <path>"). */
    static boolean running(String path) throws Exception {
        File[] procs = new File("/proc").listFiles((d, n) -> n.matches("\\d+"));
        for (File p : procs) {
            try {
                for (String a : new String(Files.readAllBytes(new File(p, "cmdline").toPath())).split("\u0000"))
                    if (a.equals(path)) return true;
            } catch (Exception gone) { }
        }
        return false;
    }

    @Test
    public void useRootStartsTheNativeServerAndDrivesIt() throws Exception {
        installSu(null);
        App.settings().setUseRoot(true);
        ServerManager m = ServerManager.i();
        m.connect();
        assertTrue(await(m::connected));

        Result start = new Result();
        m.startAsync(start);
        assertTrue(call(start));
        NativeEventor eventor = (NativeEventor) eventor();
        String path = NativeServerHelper.getServerPath(mApp);
        assertTrue(new File(path).canExecute());
        assertFalse(NativeServerHelper.serverTempPathExists(mApp));
        assertTrue(running(path));
        assertFalse(eventor.isActivated());

        Result activate = new Result();
        m.startStickyActivationAsync(activate);
        assertTrue(call(activate));
        assertTrue(eventor.isActivated()); // action 7 answered by the stand-in

        assertTrue(mServer.scrollUpAction(null));
        assertTrue(await(() -> mServer.flags().isScrolling()));
        // a leap ends the scroll
        assertTrue(mServer.scrollToTopAction(null));
        assertTrue(await(() -> !mServer.flags().isScrolling()));

        ServerManager.stopStickyActivation(mApp);
        assertTrue(await(() -> !m.isActivated()));
        assertFalse(eventor.isActivated());

        Result stop = new Result();
        m.stopAsync(stop);
        assertTrue(call(stop));
        assertTrue(await(() -> !running(path)));
        assertFalse(new File(path).exists());
        assertFalse(NativeServerHelper.serverDirExists(mApp));
    }

    @Test
    public void deniedRootFailsAndTheMainScreenRetriesWithoutRoot() throws Exception {
        installSu("echo 'Permission denied' >&2\nexit 1\n");
        NativeEventor eventor = new NativeEventor(mApp);
        assertFalse(eventor.start());
        eventor.setScrollTimeout(3); // seconds, as Server passes them
        assertEquals(3000, eventor.getParams().scrollTimeoutMs);

        App.settings().setUseRoot(true);
        MainActivity act = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertTrue(await(() -> ServerManager.i().connected()));
        SwitchCompat sw = (SwitchCompat) act.findViewById(R.id.start_server);
        sw.performClick();
        assertTrue(await(() -> sw.isEnabled() && ServerManager.i().isStarted()));
        assertTrue(sw.isChecked());
        assertFalse(App.settings().getUseRoot());
        assertTrue(eventor() instanceof AccessibilityEventor);
    }
}
