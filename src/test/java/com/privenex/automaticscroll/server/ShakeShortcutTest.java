/*
 * Tests the shake shortcut. Shake settings are written before the Server starts, and fake
 * accelerometer readings go to whatever listeners the sensor manager holds. Every reading is
 * stamped from the test's own nanosecond clock mNs, which jumps ahead so each shake follows a
 * quiet gap. The tests cover the sensitivity threshold, toggling global activation, a detector
 * that stays off when both settings are off, and stopping and restarting the detector on screen
 * off and on.
 */
package com.privenex.automaticscroll.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.widget.Widget;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Shaking the phone starts and stops global activation. */
public class ShakeShortcutTest extends ServerHarness {
    /**
     * Added in beforeServer, so the accelerometer exists when the Server is created.
     */
    Sensor mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Timestamp in ns. It only grows across shakes within a test.
     */
    long mNs;

    ShadowSensorManager sensors() {
        return shadowOf((SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE));
    }

    @Override
    void beforeServer() {
        sensors().addSensor(mAccelerometer);
    }

    void start(boolean activation, boolean deactivation, int sensitivity) throws Exception {
        App.settings().setShakeActivation(activation);
        App.settings().setShakeDeactivation(deactivation);
        App.settings().setShakeSensitivity(sensitivity);
        ServerManager.start(mApp);
        assertTrue(await(() -> mServer.isStarted()));
    }

    /** Two readings of g times gravity, after a pause longer than the detector's quiet time. */
    void shake(float g) throws Exception {
        // A 3 s gap, then two readings 100 ms apart along x. For g = 2.5 each reading is about
        // 24.5 m/s².
        mNs += 3_000_000_000L;
        for (int i = 0; i < 2; i++) {
            mNs += 100_000_000L;
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mAccelerometer)
                    .setValues(new float[]{g * SensorManager.GRAVITY_EARTH, 0, 0}).setTimestamp(mNs).build());
        }
        // The sleep and the await pass let the detector's handling reach the Server before the
        // caller checks.
        Thread.sleep(50);
        await(() -> true);
    }

    @Test
    public void shakeActivatesAndTheNextDeactivates() throws Exception {
        start(true, true, 65);
        // At sensitivity 65, 1.2 g is ignored and 2.5 g activates with the widget shown. The next
        // 2.5 g shake deactivates, because deactivation is on.
        shake(1.2f);
        assertFalse(mServer.isActivated());
        shake(2.5f);
        assertTrue(await(() -> mServer.isGlobalActivation() && Widget.i().isShowing()));
        shake(2.5f);
        assertTrue(await(() -> !mServer.isActivated() && !Widget.i().isShowing()));
    }

    @Test
    public void lowSensitivityNeedsAStrongerShake() throws Exception {
        // At sensitivity 10, 2.5 g is ignored and only 3.5 g activates.
        start(true, false, 10);
        shake(2.5f);
        assertFalse(mServer.isActivated());
        shake(3.5f);
        assertTrue(await(() -> mServer.isGlobalActivation()));
    }

    @Test
    public void bothSettingsOffLeaveTheDetectorStopped() throws Exception {
        start(false, false, 65);
        // With both settings off, no sensor listener is registered, so the shake reaches nothing.
        assertTrue(sensors().getListeners().isEmpty());
        shake(3f);
        assertFalse(mServer.isActivated());
    }

    @Test
    public void screenOffStopsTheDetectorAndScreenOnStartsIt() throws Exception {
        start(true, false, 65);
        assertFalse(sensors().getListeners().isEmpty());
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(await(() -> sensors().getListeners().isEmpty()));
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(await(() -> !sensors().getListeners().isEmpty()));
        shake(2.5f);
        assertTrue(await(() -> mServer.isGlobalActivation()));
    }
}
