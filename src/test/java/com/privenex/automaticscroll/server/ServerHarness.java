/*
 * Base test class that builds, for each test, a Robolectric application and a created Server. The
 * Server's binder is registered so bindService resolves to it in-process. The class also sets up a
 * fresh ServerManager singleton with its settings listener and a connected
 * MainAccessibilityService. Subclasses seed host state in beforeServer. The tests rely on await as
 * their pump: it idles the main looper and passes queued started-service intents to
 * Server.onStartCommand, since Robolectric only records startService calls.
 */
package com.privenex.automaticscroll.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.privenex.automaticscroll.widget.Widget;
import com.privenex.taflib.interfaces.CallbackListener;
import com.privenex.tafscroll.eventor.Eventor;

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

/** The Server, its client and the accessibility service as the system runs them; the test plays the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerHarness {
    Application mApp;
    ServiceController<Server> mCtl;
    Server mServer;
    MainAccessibilityService mAccessibility;

    /**
     * value stays null until a reply arrives. It is volatile so the polling loop in call() sees a
     * write made on another thread.
     */
    static class Result extends CallbackListener {
        volatile Boolean value;
        @Override public void onFinish(boolean result) { value = result; }
    }

    /** Host state the test needs before the Server is created. */
    void beforeServer() throws Exception {
    }

    @Before
    public void setUpHarness() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Runs before the Server is created, so host state added here is in place when the Server
        // first reads it.
        beforeServer();
        // a fresh process: the client singleton as App.onCreate sets it up
        ServerManager.sInstance = null;
        ServerManager.i().registerSettingsListener();
        mCtl = Robolectric.buildService(Server.class).create();
        mServer = mCtl.get();
        // From here on, bindService for the Server component returns this binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, Server.class), mServer.onBind(new Intent()));
        mAccessibility = Robolectric.buildService(MainAccessibilityService.class).create().get();
        // Called by hand, as the system would call it once the service is bound.
        mAccessibility.onServiceConnected();
    }

    @After
    public void tearDownHarness() throws Exception {
        // stopped first: the widget's posted hide runs WidgetView.release(), which reads Server.i()
        mServer.stopAction(null);
        // Idling runs the posted hide before destroy. Both singletons are then cleared, Widget's
        // through reflection, so the next test starts with none.
        shadowOf(Looper.getMainLooper()).idle();
        mCtl.destroy();
        Field f = Widget.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        ServerManager.sInstance = null;
    }

    /** Runs the main looper and delivers started-service intents until cond holds (10 s or more). */
    boolean await(Callable<Boolean> cond) throws Exception {
        // 1000 passes with a 10 ms sleep each take at least 10 s. The method returns false if cond
        // never holds, and any exception thrown by cond propagates.
        for (int i = 0; i < 1000; i++) {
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

    /**
     * Fails the test if no reply arrives within await, then unboxes the reply.
     */
    boolean call(Result r) throws Exception {
        assertTrue(await(() -> r.value != null));
        return r.value;
    }

    /**
     * Reads the Server's private mEventor field by reflection.
     */
    Eventor eventor() throws Exception {
        Field f = Server.class.getDeclaredField("mEventor");
        f.setAccessible(true);
        return (Eventor) f.get(mServer);
    }

    /**
     * Each step is awaited because both go through intents that only await delivers.
     */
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
