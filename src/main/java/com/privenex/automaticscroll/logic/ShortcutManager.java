/*
 * Lets only one shake be in flight at a time, tracked by mBusy. onShake sets mBusy and posts the
 * single reusable ShakeTask to the handler given in setup. handleShake then checks the Server's
 * state and shake settings to decide whether to activate, deactivate or do nothing. Shakes are
 * ignored until setup supplies a handler and after release removes it. release also cancels a task
 * that was posted but has not yet run.
 */
package com.privenex.automaticscroll.logic;

import android.content.Context;
import android.os.Handler;

import com.privenex.automaticscroll.server.Server;
import com.privenex.taflib.helpers.LogHelper;

import java.lang.ref.WeakReference;

/**
 * Turns shakes into global activation and deactivation, as the shake settings allow. The work
 * runs on the Server's background handler. While a shake is being handled further shakes are
 * ignored, until the Server calls resume() after its activation or deactivation, or reset().
 */
public class ShortcutManager {
    private static String TAG = ShortcutManager.class.getSimpleName();

    private Server mServer;
    private Handler mHandler;
    private boolean mBusy;
    /**
     * One instance is reused for every post, which is what lets removeCallbacks in release cancel
     * a pending shake.
     */
    private ShakeTask mShakeTask;

    public ShortcutManager(Context context, Server server) {
        mServer = server;
        mShakeTask = new ShakeTask(this);
    }

    public synchronized void setup(Handler handler) {
        mHandler = handler;
        mBusy = false;
    }

    public synchronized void release() {
        // Drops a posted task that has not run yet, and clears mBusy so that a later setup starts
        // with no shake pending.
        if (mHandler != null)
            mHandler.removeCallbacks(mShakeTask);
        mHandler = null;
        mBusy = false;
    }

    /**
     * Forgets a shake still being handled, e.g. when the screen turns on.
     */
    public synchronized void reset() {
        mBusy = false;
    }

    public synchronized void resume() {
        mBusy = false;
    }

    public synchronized void onShake() {
        if (mHandler == null || mBusy) {
            LogHelper.log(TAG, "shake ignored");
            return;
        }
        mBusy = true;
        mHandler.post(mShakeTask);
    }

    /**
     * Runs on the Server's handler. Both Server actions end with resume(); when neither applies
     * the busy mark is cleared here.
     */
    void handleShake() {
        // Started and not activated, with shake activation on: start. Started and activated, with
        // shake deactivation on: stop. Every other case, including a stopped server, falls through
        // to resume so the next shake is accepted.
        if (mServer.isStarted()) {
            if (!mServer.isActivated()) {
                if (mServer.settings().getShakeActivation()) {
                    mServer.startGlobalActivation(null);
                    return;
                }
            } else if (mServer.settings().getShakeDeactivation()) {
                mServer.stopGlobalActivation(null);
                return;
            }
        }
        resume();
    }

    static class ShakeTask implements Runnable {
        /**
         * A weak reference, so a task still queued on the handler does not keep the manager alive.
         */
        WeakReference<ShortcutManager> outerPtr;

        ShakeTask(ShortcutManager o) {
            outerPtr = new WeakReference<>(o);
        }

        @Override
        public void run() {
            ShortcutManager outer = outerPtr.get();
            if (outer != null)
                outer.handleShake();
        }
    }
}
