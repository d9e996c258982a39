/*
 * Turns accelerometer readings into shake events. The registered SensorListener forwards each
 * reading to onSensorChanged, which converts it to g, collects readings above the threshold into a
 * burst and, when a burst completes, notifies the listeners added through addListener. The
 * threshold, burst and quiet-period fields are shared between the thread delivering sensor events
 * and callers of setSensitivity, start and stop, so all of them are guarded by the detector's
 * monitor. Readings count only between start and stop, and each start clears any burst or quiet
 * period left from before.
 */
package com.privenex.automaticscroll.logic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;

/**
 * Detects shakes with the accelerometer while started. A shake is a burst of at least
 * MIN_SAMPLES readings beyond the threshold within BURST_WINDOW_MS; the threshold, in g, falls
 * from MAX_THRESHOLD_G at sensitivity 0 to MIN_THRESHOLD_G at sensitivity 1. After a shake the
 * detector stays quiet for QUIET_MS, so one shake gives one onMotionDetected.
 */
public class ShakeDetector {
    private static String TAG = ShakeDetector.class.getSimpleName();

    static final float MIN_THRESHOLD_G = 1.3f;
    static final float MAX_THRESHOLD_G = 3.3f;
    static final int MIN_SAMPLES = 2;
    static final long BURST_WINDOW_MS = 500;
    static final long QUIET_MS = 1000;

    public interface MotionListener {
        void onMotionDetected(float force);
    }

    /**
     * Null when the system has no sensor service, in which case start does nothing and the
     * detector never runs.
     */
    private SensorManager mSensorManager;
    private SensorListener mSensorListener;
    private WeakArrayList<MotionListener> mListeners;
    private boolean mIsRunning;
    private float mThresholdG;

    /**
     * -1 means no burst has begun; mQuietUntilMs uses -1 the same way for "no quiet period".
     */
    private long mBurstStartMs = -1;
    private int mBurstSamples;
    private float mBurstMaxG;
    private long mQuietUntilMs = -1;

    public ShakeDetector(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensorListener = new SensorListener(this);
        mListeners = new WeakArrayList<>();
        setSensitivity(0.5f);
    }

    public void addListener(MotionListener l) {
        mListeners.addUnique(l);
    }

    /**
     * From 0 (needs the strongest shake) to 1 (the weakest).
     */
    public synchronized void setSensitivity(float sensitivity) {
        // Out-of-range input is clamped, so 2 acts as 1 and -1 acts as 0.
        float s = Math.max(0f, Math.min(1f, sensitivity));
        // Linear between the two limits: sensitivity 0.5 gives 3.3 - 2.0 * 0.5 = 2.3 g,
        // sensitivity 1 gives 1.3 g.
        mThresholdG = MAX_THRESHOLD_G - (MAX_THRESHOLD_G - MIN_THRESHOLD_G) * s;
    }

    public synchronized boolean isRunning() {
        return mIsRunning;
    }

    public synchronized void start() {
        if (mIsRunning || mSensorManager == null)
            return;
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            LogHelper.log(TAG, "no accelerometer");
            return;
        }
        // mIsRunning follows the registration result, so if registration fails the detector stays
        // stopped and a later start tries again.
        mIsRunning = mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        // Without this, a partial burst from before a stop could combine with new readings into a
        // false shake.
        resetBurst();
        mQuietUntilMs = -1;
    }

    public synchronized void stop() {
        if (!mIsRunning)
            return;
        mSensorManager.unregisterListener(mSensorListener);
        mIsRunning = false;
    }

    private void resetBurst() {
        mBurstStartMs = -1;
        mBurstSamples = 0;
        mBurstMaxG = 0;
    }

    void onSensorChanged(SensorEvent event) {
        // Stays -1 unless this reading completes a burst; any real force is at least the
        // threshold, which is at least 1.3, so "> 0" below is enough.
        float detected = -1;
        synchronized (this) {
            if (!mIsRunning || event.values == null || event.values.length < 3)
                return;
            // Sensor timestamps are in nanoseconds; every window and quiet-period comparison uses
            // milliseconds.
            long nowMs = event.timestamp / 1000000L;
            // During the quiet period readings are dropped entirely, so they cannot start the next
            // burst either.
            if (mQuietUntilMs >= 0 && nowMs < mQuietUntilMs)
                return;

            float x = event.values[0], y = event.values[1], z = event.values[2];
            // Magnitude includes gravity, so a device at rest reads about 1 g. For example (0,
            // 19.6, 14.7) gives sqrt(600.3) ≈ 24.5 / 9.81 ≈ 2.5 g, which passes the default 2.3 g
            // threshold.
            float g = (float) Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
            if (g < mThresholdG)
                return;

            // The window is measured from the burst's first reading. Readings at 0 ms and 400 ms
            // make a shake, but readings at 0 ms and 600 ms do not: the second one starts a new
            // burst holding a single sample.
            if (mBurstStartMs < 0 || nowMs - mBurstStartMs > BURST_WINDOW_MS) {
                resetBurst();
                mBurstStartMs = nowMs;
            }
            mBurstSamples++;
            mBurstMaxG = Math.max(mBurstMaxG, g);
            if (mBurstSamples >= MIN_SAMPLES) {
                // The reported force is the burst's peak g, not the reading that completed it.
                detected = mBurstMaxG;
                resetBurst();
                // The quiet period starts at the completing reading's timestamp, so a continued
                // shake gives no second event for 1000 ms.
                mQuietUntilMs = nowMs + QUIET_MS;
            }
        }
        // Listeners run outside the lock.
        if (detected > 0) {
            for (MotionListener l : mListeners)
                l.onMotionDetected(detected);
        }
    }

    /**
     * Static and holding the detector weakly, so the SensorManager's reference to this listener
     * does not keep the detector alive. Once the detector is collected, events are dropped.
     */
    static class SensorListener implements SensorEventListener {
        WeakReference<ShakeDetector> outerPtr;

        SensorListener(ShakeDetector o) {
            outerPtr = new WeakReference<>(o);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            ShakeDetector outer = outerPtr.get();
            if (outer != null)
                outer.onSensorChanged(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
