package com.privenex.automaticscroll.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.privenex.automaticscroll.widget.Widget;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** The Server and the accessibility service as the system runs them; the test plays the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetAreaHarness {
    Application mApp;
    ServiceController<Server> mCtl;
    Server mServer;
    MainAccessibilityService mAccessibility;

    void beforeServer() {
    }

    @Before
    public void setUpHarness() {
        mApp = RuntimeEnvironment.getApplication();
        beforeServer();
        mCtl = Robolectric.buildService(Server.class).create();
        mServer = mCtl.get();
        mAccessibility = Robolectric.buildService(MainAccessibilityService.class).create().get();
        mAccessibility.onServiceConnected();
    }

    @After
    public void tearDownHarness() throws Exception {
        // Widget's posted hide reads Server.i(), so the widget goes before the service does.
        if (Widget.i().isShowing()) {
            ServerManager.stopStickyActivation(mApp);
            await(() -> !Widget.i().isShowing());
        }
        mCtl.destroy();
        Field f = Widget.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper and delivers started-service intents until cond holds. */
    boolean await(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null)
                mServer.onStartCommand(intent, 0, 1);
            if (cond.call())
                return true;
            Thread.sleep(10);
        }
        return false;
    }

    void startAndActivate() throws Exception {
        ServerManager.start(mApp);
        assertTrue(await(() -> mServer.isStarted()));
        ServerManager.startStickyActivation(mApp);
        assertTrue(await(() -> mServer.isGlobalActivation()));
    }

    ShadowAccessibilityService gestures() {
        return shadowOf(mAccessibility);
    }
}
