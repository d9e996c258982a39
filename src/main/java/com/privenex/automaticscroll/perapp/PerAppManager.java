/*
 * Reacts to foreground-app changes by pausing, resuming, activating or deactivating the server,
 * and remembers the stored row of the current app. The constructor builds the launcher and ignored
 * lists once, and onRunningAppChanged consults them on every call. A paused-by-app flag in the
 * server's flags records pauses this class caused, so that switching to another app resumes only
 * those pauses. Row lookup and the activation decision run only when the package differs from the
 * last one handled. The return value tells the caller whether that happened.
 */
package com.privenex.automaticscroll.perapp;

import android.content.Context;

import com.privenex.automaticscroll.db.TargetAppDB;
import com.privenex.automaticscroll.db.TargetAppEntity;
import com.privenex.automaticscroll.server.Server;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class PerAppManager {
    public static String TAG = PerAppManager.class.getSimpleName();
    private Context mContext;
    private TargetAppEntity mEntity;
    private Server mServer;
    private List<String> mIgnoredPackages;
    private List<String> mLauncherPackages;
    private List<String> mPausingPackages;
    private String mLastPackageName = "";

    public PerAppManager(Context ctx, Server server) {
        mContext = ctx;
        mServer = server;
        loadPackages();
    }

    /**
     * True only when a row exists for the current app and that row has custom settings turned on.
     */
    public boolean isAppContext() {
        return mEntity != null && mEntity.getUseCustomSettings();
    }

    public TargetAppEntity getApp() {
        return mEntity;
    }

    public boolean onRunningAppChanged(String packageName) {
        boolean appChanged = false;

        LogHelper.log(TAG, "onRunningAppChanged " + packageName);


        // A null package or this app's own package falls through, returning false and leaving
        // mEntity and mLastPackageName unchanged.
        if (packageName != null && !mIgnoredPackages.contains(packageName)) {
            // Pause for a launcher only when the home-deactivation setting is on. The pause
            // happens only if the server is active and not already paused, and it is marked as
            // app-caused so the else branch can undo it.
            if (isPausingPackage(packageName)
                    || (mLauncherPackages.contains(packageName) && mServer.settings().getHomeDeactivation()) ) {
                if (mServer.isActivated() && !mServer.isPaused()) {
                    mServer.flags().setPausedByApp(true);
                    mServer.pauseAction(null);
                }
            } else {
                // Resume only a pause this class set. A pause made elsewhere leaves the flag false
                // and stays in place.
                if (mServer.flags().pausedByApp()) {
                    mServer.flags().setPausedByApp(false);
                    if (mServer.isPaused())
                        mServer.resumeAction(null);
                }

                // Only launchers, packages whose names start with com.android.inputmethod, and
                // launchable apps count. Any other package is logged and leaves all state
                // unchanged.
                if (PackageHelper.isLauncher(mContext,packageName)
                        || packageName.startsWith("com.android.inputmethod")
                                || PackageHelper.isLaunchable(mContext,packageName)) {
                    // Repeated reports of the same package do nothing, so a burst of events for
                    // one app triggers at most one activation change.
                    if (!mLastPackageName.equals(packageName)) {

                        mLastPackageName = packageName;
                        TargetAppEntity targetApp = TargetAppDB.getOneByPackage(packageName);
                        // For an app with no stored row, mEntity becomes null, so isAppContext
                        // turns false.
                        mEntity = targetApp;

                        // In global mode every app is active unless its row is excluded. With no
                        // row, an inactive server is activated. With an excluded row, an active
                        // server is deactivated.
                        if (mServer.flags().globalActivation()) {
                            if (mServer.isActivated() && targetApp != null && targetApp.getExcluded())
                                mServer.deactivateAction(null);
                            else if (!mServer.isActivated()
                                    && (targetApp == null || (targetApp != null && !targetApp.getExcluded())))
                                mServer.activateAction(null);
                        } else {
                            // Otherwise an app is active only when its row exists and is enabled.
                            // An app with no row always triggers deactivateAction.
                            if (targetApp != null) {
                                if (targetApp.getEnabled() && !mServer.isActivated())
                                    mServer.activateAction(null);
                                else if (!targetApp.getEnabled() && mServer.isActivated())
                                    mServer.deactivateAction(null);
                            } else {
                                mServer.deactivateAction(null);
                            }
                        }

                        appChanged = true;
                    }

                } else {
                    LogHelper.log(TAG, "Ignore app " + packageName);
                }
            }



        }



        return appChanged;
    }

    /**
     * The launcher list is a snapshot taken at construction. The check in onRunningAppChanged also
     * asks PackageHelper.isLauncher live.
     */
    private void loadPackages(){
        mPausingPackages = new ArrayList<String>();

        mLauncherPackages = new ArrayList<String>();
        List<String> launcherApps = PackageHelper.getLauncherApps(mContext);
        for (String app : launcherApps)
            mLauncherPackages.add(app);

        mIgnoredPackages = new ArrayList<>();
        mIgnoredPackages.add("com.privenex.automaticscroll");
    }

    /**
     * Prefix match: an entry "com.a" matches both "com.a" and "com.a.b".
     */
    private boolean isPausingPackage(String packageName) {
        if(packageName != null) {
            for (String pkg : mPausingPackages) {
                if (packageName.startsWith(pkg))
                    return true;
            }
        }
        return false;
    }
}
