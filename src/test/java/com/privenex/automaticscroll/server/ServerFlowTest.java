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

/** Server and ServerManager joined as the app joins them; the test plays the host's part. */
public class ServerFlowTest extends ServerHarness {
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
        mManager = ServerManager.i();
        mManager.connect();
        assertTrue(await(() -> mManager.connected()));
    }

    public static void addActivity(ShadowPackageManager pm, String pkg, String category) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(cn, filter);
    }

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
        Eventor first = eventor();

        start();
        assertTrue(first == eventor());

        Result stop = new Result();
        mManager.stopAsync(stop);
        assertTrue(call(stop));
        assertFalse(mManager.isStarted());
        assertFalse(SavedFlags.i(mApp).serverStarted());
    }

    @Test
    public void stickyActivation() throws Exception {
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

        // the two actions the server now dispatches (their async calls used to time out)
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
    }

    @Test
    public void perAppRulesFollowTheForegroundApp() throws Exception {
        TargetAppDB.add(new TargetAppEntity(READER, false));
        TargetAppEntity notes = new TargetAppEntity(NOTES, false);
        notes.setEnabled(false);
        TargetAppDB.add(notes);
        TargetAppDB.add(new TargetAppEntity(KEYS, TargetAppEntity.LIST_TYPE_EXCEPTION, false));
        start();

        foreground(READER);
        assertTrue(mServer.isActivated());
        foreground(NOTES);
        assertFalse(mServer.isActivated());
        foreground(READER);
        foreground(MAIL); // no entry
        assertFalse(mServer.isActivated());

        mManager.startStickyActivationAsync(new Result());
        assertTrue(await(() -> mManager.isStickyActivationStarted()));
        foreground(KEYS);
        assertFalse(mServer.isActivated());
        foreground(MAIL);
        assertTrue(mServer.isActivated());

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
