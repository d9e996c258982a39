/*
 * Process-wide singleton, reached through i(), that turns a stream of foreground-package reports
 * into change events. start() and stop() clear the remembered package. onForegroundAppChanged
 * compares each report against it under the lock, then notifies the listeners outside the lock
 * from a snapshot of the weak list.
 */
package com.privenex.taflib.managers;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

/**
 * Reports the app in front. The accessibility service feeds it with onForegroundAppChanged(); while
 * started, each change of the foreground package reaches the listeners (held weakly) on the
 * feeding thread. Repeats of the current package are not reported.
 */
public class RunningAppsManager {

    public static final String TAG = RunningAppsManager.class.getSimpleName();

    public interface RunningAppsListener {
        void onRunningAppChanged(String packageName);
    }

    private static RunningAppsManager sInstance;

    /**
     * Created lazily under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized RunningAppsManager i() {
        if (sInstance == null)
            sInstance = new RunningAppsManager();
        return sInstance;
    }

    /**
     * Held weakly: a listener that nothing else references stops being called without removing
     * itself, so a caller must keep its own reference.
     */
    private final WeakArrayList<RunningAppsListener> mListeners = new WeakArrayList<>();
    private boolean mStarted;
    private String mForegroundPackage;

    public void addListener(RunningAppsListener l) {
        mListeners.addUnique(l);
    }

    public void removeListener(RunningAppsListener l) {
        mListeners.remove(l);
    }

    /** Starts reporting; the first package fed after this is always reported. */
    public synchronized void start() {
        mStarted = true;
        mForegroundPackage = null;
    }

    public synchronized void stop() {
        mStarted = false;
        // Clearing the package on stop as well means a later start reports the app in front even
        // if it has not changed.
        mForegroundPackage = null;
    }

    /**
     * Called by the app watcher (the accessibility service) with the package now in front. Null
     * is ignored; a package other than the current one is reported while started.
     */
    public void onForegroundAppChanged(String packageName) {
        if (packageName == null)
            return;
        synchronized (this) {
            if (!mStarted || packageName.equals(mForegroundPackage))
                return;
            // The package is updated under the lock before notifying, so two threads reporting the
            // same package produce only one event.
            mForegroundPackage = packageName;
        }
        LogHelper.log(TAG, "foreground app " + packageName);
        // Listeners run outside the lock, so one may call removeListener or stop from inside the
        // callback.
        for (RunningAppsListener l : mListeners)
            l.onRunningAppChanged(packageName);
    }
}
