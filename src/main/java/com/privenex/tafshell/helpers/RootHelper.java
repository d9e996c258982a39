/*
 * Checks for root at two levels. isRooted only finds an su binary, while getRootAccess runs id
 * through su and stores whether it reported uid 0, for cheap later reads through
 * isRootAccessGiven.
 */
package com.privenex.tafshell.helpers;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Root checks through the su binary of the device.
 */
public class RootHelper {
    static String TAG = "RootHelper";

    /**
     * Volatile, so a result stored by getRootAccess on a worker thread is seen by
     * isRootAccessGiven on any thread.
     */
    private static volatile boolean sRootAccessGiven = false;

    /**
     * True when an su binary is in the device's command folders (Shell.getSearchPath()). It says
     * nothing about whether su will grant root.
     */
    public static boolean isRooted(){
        return Shell.which("su") != null;
    }

    /**
     * Asks su for root and checks that the command really ran as uid 0. The answer is kept for
     * isRootAccessGiven(). On a phone su may show its grant prompt, so this can block for a while
     * and must not run on the main thread.
     */
    public static synchronized boolean getRootAccess(){
        boolean ret = false;
        if(isRooted()){
            Shell.Result r = Shell.su("id");
            // Both a zero exit code and "uid=0" in the output are needed; the output includes
            // stderr.
            ret = r.ok() && r.output.contains("uid=0");
            LogHelper.log(TAG, "getRootAccess " + r.exitCode + " " + r.output.trim());
        }
        // This is stored even when isRooted is false, so a missing su resets an earlier true.
        sRootAccessGiven = ret;
        return ret;
    }

    /**
     * The result of the last getRootAccess(); false before the first call.
     */
    public static boolean isRootAccessGiven(){
        return sRootAccessGiven;
    }
}
