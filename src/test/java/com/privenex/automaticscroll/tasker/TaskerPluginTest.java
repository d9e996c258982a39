/*
 * Plays the plug-in host against the edit screen and the fire receiver. Edit tests build
 * EditActivity from an EDIT_SETTING intent carrying a stored bundle, then read back the result
 * code, bundle and blurb. The fire tests call FireReceiver directly with bad input, or broadcast
 * valid bundles to it. The last test makes a Server, registers it as the binder for bind requests
 * and connects the accessibility service. await then pumps the main looper and hands
 * started-service intents to that Server by hand. mServer is shared state that await needs, so it
 * must be set before await runs.
 */
package com.privenex.automaticscroll.tasker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.RadioButton;

import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.server.MainAccessibilityService;
import com.privenex.automaticscroll.server.Server;
import com.privenex.automaticscroll.server.ServerManager;
import com.privenex.automaticscroll.tasker.bundle.PluginBundleManager;
import com.privenex.automaticscroll.tasker.receiver.FireReceiver;
import com.privenex.automaticscroll.tasker.ui.AbstractPluginActivity;
import com.privenex.automaticscroll.tasker.ui.EditActivity;
import com.privenex.automaticscroll.widget.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** The Locale/Tasker plug-in; the test plays the host app. */
@RunWith(RobolectricTestRunner.class)
public class TaskerPluginTest {
    /**
     * The host protocol's extras and action are written out as literal strings, so the tests check
     * the exact keys the plug-in must accept.
     */
    static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    /**
     * A valid plug-in bundle holds this key alone: the fire test shows that a bundle with an extra
     * key is ignored.
     */
    static final String KEY_ACTION = "com.privenex.automaticscroll.extra.INT_ACTION";

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Any int is accepted here, so bundle(3) builds an action value that the receiver must reject.
     */
    static Bundle bundle(int action) {
        Bundle b = new Bundle();
        b.putInt(KEY_ACTION, action);
        return b;
    }

    EditActivity edit(Bundle stored) {
        Intent i = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .setClass(app, EditActivity.class).putExtra(EXTRA_BUNDLE, stored);
        // setup() runs the full create/start/resume lifecycle, so the radios already show the
        // stored bundle; edit(null) puts a null extra, which the activity treats as a new action.
        return Robolectric.buildActivity(EditActivity.class, i).setup().get();
    }

    static RadioButton radio(Activity a, int id) {
        return (RadioButton) a.findViewById(id);
    }

    @Test
    public void editNewActionThenBackReturnsBundleAndBlurb() {
        EditActivity a = edit(null);
        // A new action starts with neither choice selected.
        assertFalse(radio(a, R.id.radio_activate).isChecked());
        assertFalse(radio(a, R.id.radio_deactivate).isChecked());
        radio(a, R.id.radio_activate).performClick();
        a.onBackPressed(); // the plug-in convention: back keeps the edit

        // Back must finish with RESULT_OK and an intent carrying both the bundle and a blurb.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        Bundle b = result.getBundleExtra(EXTRA_BUNDLE);
        assertTrue(PluginBundleManager.isBundleValid(b));
        assertEquals(PluginBundleManager.ACTION_ACTIVATE, b.getInt(KEY_ACTION));
        // The expected blurb is the scrub string, one space, then the activate string.
        assertEquals(app.getString(R.string.tasker_scrub) + " " + app.getString(R.string.tasker_config_activate),
                result.getStringExtra(EXTRA_BLURB));
    }

    @Test
    public void editStoredDeactivateThenCancelReturnsNothing() {
        EditActivity a = edit(bundle(PluginBundleManager.ACTION_DEACTIVATE));
        // The stored deactivate action preselects its radio.
        assertTrue(radio(a, R.id.radio_deactivate).isChecked());
        assertFalse(radio(a, R.id.radio_activate).isChecked());
        radio(a, R.id.radio_activate).performClick();
        // Clicking activate first proves that "don't save" throws away an unsaved change; the true
        // return shows the activity handled the item.
        assertTrue(shadowOf(a).clickMenuItem(AbstractPluginActivity.MENU_ID_DONT_SAVE));

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // A cancel carries no result intent at all, not even an empty one.
        assertNull(shadowOf(a).getResultIntent());
    }

    @Test
    public void fireIgnoresInvalidBundlesAndOtherActions() {
        Bundle extraKey = bundle(PluginBundleManager.ACTION_ACTIVATE);
        extraKey.putString("other", "x");
        // Null, empty, out-of-range action, and valid action plus an extra key: each is sent with
        // the right FIRE action, and none may start anything.
        for (Bundle b : new Bundle[]{null, new Bundle(), bundle(3), extraKey})
            new FireReceiver().onReceive(app, new Intent(FIRE).putExtra(EXTRA_BUNDLE, b));
        // A valid bundle under a different action must also be ignored.
        new FireReceiver().onReceive(app, new Intent("com.example.OTHER")
                .putExtra(EXTRA_BUNDLE, bundle(PluginBundleManager.ACTION_ACTIVATE)));
        // Nothing has drained the started-service queue, so null here means none of the five calls
        // started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Set only by the last test; await passes every started-service intent to it, so it must be
     * assigned before await is called.
     */
    Server mServer;

    /** Runs the main looper and hands started-service intents to the Server, as the system does. */
    boolean await(Callable<Boolean> cond) throws Exception {
        // Polls up to 300 rounds with a 10 ms sleep, about 3 s in all, and returns false on
        // timeout so the assertion fails instead of hanging. Each round first idles the main
        // looper so queued broadcasts and posted work run. It then drains every queued start
        // intent, since one round may queue several, passing each to onStartCommand with flags 0
        // and startId 1. Only after that is cond checked.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                mServer.onStartCommand(intent, 0, 1);
            if (cond.call()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    void fire(int action) {
        // setClass makes this an explicit broadcast; unlike the direct onReceive calls, it is
        // delivered only when await idles the main looper.
        app.sendBroadcast(new Intent(FIRE).setClass(app, FireReceiver.class).putExtra(EXTRA_BUNDLE, bundle(action)));
    }

    @Test
    public void fireActivatesAndDeactivatesTheStartedService() throws Exception {
        // a fresh process: singletons of an earlier test's application are dropped
        ReflectionHelpers.setStaticField(ServerManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Widget.class, "sInstance", null);
        // Only create() runs; the service is not started by the controller, since start requests
        // go through await.
        ServiceController<Server> ctl = Robolectric.buildService(Server.class).create();
        mServer = ctl.get();
        // Any bindService to the Server component gets the created server's own binder, so the app
        // and the test talk to one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Server.class), mServer.onBind(new Intent()));
        // the system connects the enabled accessibility service
        ReflectionHelpers.callInstanceMethod(
                Robolectric.buildService(MainAccessibilityService.class).create().get(), "onServiceConnected");

        // The start request reaches mServer only inside await, which forwards the queued start
        // intent.
        ServerManager.start(app);
        assertTrue(await(() -> mServer.isStarted()));

        fire(PluginBundleManager.ACTION_ACTIVATE);
        // Activation must show both in the server's state and in its global activation flag.
        assertTrue(await(() -> mServer.isActivated() && mServer.flags().globalActivation()));

        fire(PluginBundleManager.ACTION_DEACTIVATE);
        assertTrue(await(() -> !mServer.isActivated() && !mServer.flags().globalActivation()));
        // Deactivating turns off activation but leaves the server running.
        assertTrue(mServer.isStarted());

        mServer.stopAction(null);
        // Idling after stopAction lets whatever it posted run before the service is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        ctl.destroy();
    }
}
