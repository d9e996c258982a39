/*
 * Tests the ServerManager client against the real Server, bound in-process by the harness. It
 * covers starting, stopping, sticky activation, state queries, per-app rules and the
 * notification's actions. Each async call gets a Result, and call() waits for its value while
 * await runs the looper and delivers started-service intents to the Server. Foreground changes are
 * simulated with window-state accessibility events. The package manager is seeded with launcher
 * and home activities in beforeServer, before the Server is created.
 */
package com.privenex.automaticscroll.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.accessibility.AccessibilityEvent;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.db.TargetAppDB;
import com.privenex.automaticscroll.db.TargetAppEntity;
import com.privenex.automaticscroll.prefs.SettingsHelper;
import com.privenex.automaticscroll.widget.Widget;
import com.privenex.tafscroll.eventor.Eventor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

/** Server and ServerManager joined as the app joins them; the test plays the host's part. */
public class ServerFlowTest extends ServerHarness {
    /**
     * Package names for the fake apps. HOME is registered with the home category and the others
     * with the launcher category.
     */
    static final String READER = "com.example.reader", NOTES = "com.example.notes",
            MAIL = "com.example.mail", KEYS = "com.example.keys", HOME = "com.example.home";

    ServerManager mManager;

    @Override
    void beforeServer() {
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        for (String pkg : new String[]{READER, NOTES, MAIL, KEYS})
            addActivity(pm, pkg, Intent.CATEGORY_LAUNCHER);
        addActivity(pm, HOME, Intent.CATEGORY_HOME);
    }

    @Before
    public void setUp() throws Exception {
        // connect binds to the Server component. The harness mapped that component to the Server's
        // binder, so the bind completes once the looper runs.
        mManager = ServerManager.i();
        mManager.connect();
        assertTrue(await(() -> mManager.connected()));
    }

    /**
     * Registers a pkg.Main activity with an ACTION_MAIN filter in the given category, so intent
     * queries for that category find the package.
     */
    public static void addActivity(ShadowPackageManager pm, String pkg, String category) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(cn, filter);
    }

    /**
     * Feeds a TYPE_WINDOW_STATE_CHANGED event for pkg. The single await pass then runs pending
     * looper work and intents before the caller checks state.
     */
    void foreground(String pkg) throws Exception {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        mAccessibility.onAccessibilityEvent(e);
        await(() -> true);
    }

    void start() throws Exception {
        Result r = new Result();
        mManager.startAsync(r);
        assertTrue(call(r));
    }

    @Test
    public void startTwiceThenStop() throws Exception {
        start();
        assertTrue(mManager.isStarted());
        assertTrue(SavedFlags.i(mApp).serverStarted());
        // A second start keeps the same Eventor instance, so an already started Server is not
        // rebuilt.
        Eventor first = eventor();

        start();
        assertTrue(first == eventor());

        Result stop = new Result();
        mManager.stopAsync(stop);
        assertTrue(call(stop));
        assertFalse(mManager.isStarted());
        assertFalse(SavedFlags.i(mApp).serverStarted());

        // The first unload drops the live connection. connect then begins a new bind, and
        // unloading before that bind completes still unbinds it, which gives two unbound
        // connections.
        mManager.unload();
        mManager.connect();
        mManager.unload();   // the bind is still under way: it is dropped too
        assertEquals(2, shadowOf(mApp).getUnboundServiceConnections().size());
    }

    @Test
    public void restartAfterTheProcessWasKilledRestoresTheActivation() throws Exception {
        // A null intent to onStartCommand is what Android passes when it restarts a sticky
        // service. With these saved flags, both the started state and sticky activation come back.
        SavedFlags.i(mApp).setServerStarted(true);   // what the killed process left
        SavedFlags.i(mApp).setServerActivated(true);
        mServer.onStartCommand(null, 0, 1);
        assertTrue(await(() -> mServer.isStarted() && mManager.isStickyActivationStarted()));
    }

    @Test
    public void stickyActivation() throws Exception {
        // Before the Server has started, both plain and sticky activation reply false and leave
        // nothing activated.
        Result early = new Result();
        mManager.activateAsync(early);   // before the server ever started
        assertFalse(call(early));
        Result failed = new Result();
        mManager.startStickyActivationAsync(failed);
        assertFalse(call(failed));
        assertFalse(mManager.isActivated());

        start();
        Result r = new Result();
        mManager.startStickyActivationAsync(r);
        assertTrue(call(r));
        assertTrue(mManager.isStickyActivationStarted());
        assertTrue(await(() -> Widget.i().isShowing()));

        // a state query is answered under its own code
        int[] code = {-1};
        // Sends the state query with a ResultReceiver. Because sticky activation is on, the reply
        // code must be ACTION_CODE_IS_ACTIVATED.
        mServer.onStartCommand(new Intent(Server.ACTION_IS_ACTIVATED).putExtra(Server.KEY_RECEIVER,
                new ResultReceiver(null) {
                    @Override protected void onReceiveResult(int c, Bundle data) { code[0] = c; }
                }), 0, 1);
        assertTrue(await(() -> code[0] == Server.ACTION_CODE_IS_ACTIVATED));

        // the two actions the server dispatches
        Result restart = new Result(), pauseScroll = new Result();
        mManager.restartActivationAsync(restart);
        assertTrue(call(restart));
        assertTrue(mManager.isStickyActivationStarted());
        mManager.pauseScrollAsync(pauseScroll);
        assertTrue(call(pauseScroll));

        // a setting changed in the file while connected reaches the server
        App.settings().getSharedPreferences().edit().putInt(SettingsHelper.KEY_PREF_SCROLL_SPEED, 80).commit();
        assertTrue(await(() -> eventor().getParams().scrollSpeed == 80));

        // screen off pauses, unlock resumes
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(await(() -> mServer.isPaused()));
        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(await(() -> !mServer.isPaused()));

        ServerManager.stopStickyActivation(mApp);
        assertTrue(await(() -> !mManager.isActivated()));
        assertFalse(mManager.isStickyActivationStarted());
        assertTrue(await(() -> !Widget.i().isShowing()));

        // two requests for one action pending at once each get their own reply
        Result on = new Result(), stop = new Result(), refused = new Result();
        // The three requests are queued before any reply. Sticky activation and stop succeed, and
        // the third arrives after the stop, so it is refused as the early request above was.
        mManager.startStickyActivationAsync(on);
        mManager.stopAsync(stop);
        mManager.startStickyActivationAsync(refused);
        assertTrue(call(on) && call(stop));
        assertFalse(call(refused));

        // a reply that comes after the timeout reports nothing more
        Result late = new Result();
        mManager.startAsync(late);
        // This loop only idles the looper, 11 s per pass, and never hands intents to the Server.
        // The start request therefore goes unanswered until the client's timeout reports false.
        for (int i = 0; i < 500 && late.value == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));   // the reply is withheld
            Thread.sleep(10);
        }
        assertFalse(late.value);
        // start() now delivers the queued intents, including the late request, yet the timed-out
        // Result stays false.
        start();
        assertFalse(late.value);
    }

    @Test
    public void perAppRulesFollowTheForegroundApp() throws Exception {
        // READER is an enabled entry, NOTES a disabled one, and KEYS an exception entry. MAIL has
        // no entry at all.
        TargetAppDB.add(new TargetAppEntity(READER, false));
        TargetAppEntity notes = new TargetAppEntity(NOTES, false);
        notes.setEnabled(false);
        TargetAppDB.add(notes);
        TargetAppDB.add(new TargetAppEntity(KEYS, TargetAppEntity.LIST_TYPE_EXCEPTION, false));
        start();

        // Without sticky activation, only an enabled entry activates the Server. A disabled entry
        // and an unlisted app both leave it off.
        foreground(READER);
        assertTrue(mServer.isActivated());
        foreground(NOTES);
        assertFalse(mServer.isActivated());
        foreground(READER);
        foreground(MAIL); // no entry
        assertFalse(mServer.isActivated());

        // Under sticky activation the rule flips: the exception entry turns activation off and the
        // unlisted app turns it on.
        mManager.startStickyActivationAsync(new Result());
        assertTrue(await(() -> mManager.isStickyActivationStarted()));
        foreground(KEYS);
        assertFalse(mServer.isActivated());
        foreground(MAIL);
        assertTrue(mServer.isActivated());

        // With home deactivation on, the home app pauses. The app's own package leaves the pause
        // in place, and READER resumes with activation on.
        App.settings().setHomeDeactivation(true);
        foreground(HOME);
        assertTrue(mServer.isPaused());
        foreground(App.getContext().getPackageName());
        assertTrue(mServer.isPaused());
        foreground(READER);
        assertFalse(mServer.isPaused());
        assertTrue(mServer.isActivated());
    }

    @Test
    public void notificationOffersTheServerActions() throws Exception {
        start();
        // The foreground notification uses id 123. Its first action activates; the updated
        // notification, fetched under the same id, has a first action that deactivates.
        Notification n = shadowOf(mServer).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals(123, shadowOf(mServer).getLastForegroundNotificationId());

        n.actions[0].actionIntent.send(); // activate
        assertTrue(await(() -> mManager.isStickyActivationStarted()));

        Notification updated = shadowOf(mApp.getSystemService(android.app.NotificationManager.class))
                .getNotification(123);
        updated.actions[0].actionIntent.send(); // deactivate
        assertTrue(await(() -> !mManager.isActivated()));
    }
}
