/*
 * Answers questions about installed packages through PackageManager and builds this app's folder
 * paths by appending names to the data dir. getUserApps filters getInstalledApplications by the
 * system flag, while getSystemApps, getLauncherApps and isLauncher rely on queryPackages, which
 * asks which packages handle ACTION_MAIN in a category. copyBinaryFromLibDir is the only method
 * that touches the file system.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Installed packages and this app's folders. Every folder path ends with "/":
 * data dir, data dir + FILES_FOLDER, files dir + BIN_FOLDER, files dir + TMP_FOLDER.
 */
public class PackageHelper {

    public static final String FILES_FOLDER = "files";
    public static final String BIN_FOLDER = "bin";
    public static final String TMP_FOLDER = "tmp";

    /** The app's label, the package name when the package is unknown, "" for null. */
    public static String getAppLabel(Context ctx, String pkg) {
        if (pkg == null)
            return "";
        PackageManager pm = ctx.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            CharSequence label = pm.getApplicationLabel(ai);
            // A package whose label is null gives "".
            return label != null ? label.toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled package gives its own name, so a caller always has text to show.
            return pkg;
        }
    }

    /** The app's icon, the system's default icon when the package is unknown. */
    public static Drawable getAppIcon(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        if (pkg != null) {
            try {
                return pm.getApplicationIcon(pkg);
            } catch (PackageManager.NameNotFoundException e) {
                LogHelper.log("getAppIcon: unknown package " + pkg);
            }
        }
        // Reached for a null or unknown package.
        return pm.getDefaultActivityIcon();
    }

    /**
     * Installed apps that are not system apps (updated system apps count as system apps).
     *
     * @param includeOwnApp whether this app itself is in the list
     */
    public static List<String> getUserApps(Context ctx, boolean includeOwnApp) {
        List<String> result = new ArrayList<>();
        for (ApplicationInfo ai : ctx.getPackageManager().getInstalledApplications(0)) {
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;
            if (!includeOwnApp && ai.packageName.equals(ctx.getPackageName()))
                continue;
            result.add(ai.packageName);
        }
        return result;
    }

    /** System apps that the user can start from the launcher (the others never come to front). */
    public static List<String> getSystemApps(Context ctx) {
        // Queried once before the loop, so the test per app is a set lookup.
        Set<String> launchable = queryPackages(ctx, Intent.CATEGORY_LAUNCHER);
        List<String> result = new ArrayList<>();
        for (ApplicationInfo ai : ctx.getPackageManager().getInstalledApplications(0)) {
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && launchable.contains(ai.packageName))
                result.add(ai.packageName);
        }
        return result;
    }

    /** Packages with a home screen activity. Never null. */
    public static List<String> getLauncherApps(Context ctx) {
        return new ArrayList<>(queryPackages(ctx, Intent.CATEGORY_HOME));
    }

    public static boolean isLauncher(Context ctx, String pkg) {
        // Queries the package manager on every call.
        return pkg != null && queryPackages(ctx, Intent.CATEGORY_HOME).contains(pkg);
    }

    /** Whether the package has an activity the launcher can start. */
    public static boolean isLaunchable(Context ctx, String pkg) {
        // getLaunchIntentForPackage gives null when no activity of the package can be launched.
        return pkg != null && ctx.getPackageManager().getLaunchIntentForPackage(pkg) != null;
    }

    public static String getDataDir(Context ctx) {
        return withSlash(ctx.getApplicationInfo().dataDir);
    }

    public static String getFilesDir(Context ctx) {
        // Example: a data dir "D" gives "D/files/", and the bin and tmp folders "D/files/bin/" and
        // "D/files/tmp/".
        return getDataDir(ctx) + FILES_FOLDER + "/";
    }

    public static String getBinDir(Context ctx) {
        return getFilesDir(ctx) + BIN_FOLDER + "/";
    }

    public static String getTmpDir(Context ctx) {
        return getFilesDir(ctx) + TMP_FOLDER + "/";
    }

    /**
     * Copies a binary shipped in the app's native library folder (as libNAME.so, or under its
     * plain name) to destDir/destName and makes it executable. Returns false when the binary is
     * missing or the copy fails.
     */
    public static boolean copyBinaryFromLibDir(Context ctx, String libName, String destDir, String destName) {
        String libDir = ctx.getApplicationInfo().nativeLibraryDir;
        if (libDir == null || libName == null || destDir == null || destName == null)
            return false;

        // Example: libName "foo" is looked up as "libfoo.so" first, then as "foo".
        File src = new File(libDir, "lib" + libName + ".so");
        if (!src.isFile())
            src = new File(libDir, libName);
        if (!src.isFile()) {
            LogHelper.log("copyBinaryFromLibDir: not found " + libName + " in " + libDir);
            return false;
        }

        File dst = new File(destDir, destName);
        File parent = dst.getParentFile();
        // A missing destination folder is created with its parents; failing that, nothing is
        // copied.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            return false;

        byte[] buf = new byte[8192];
        // try-with-resources closes both streams on every path; an existing file at dst is
        // overwritten from its start.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
        } catch (Exception e) {
            // Any failure, a partial copy included, is logged and reported as false; the partial
            // file stays.
            LogHelper.logx(e);
            return false;
        }
        // Both flags are set for all users, not only the owner; if setExecutable fails,
        // setReadable is skipped and the result is false.
        return dst.setExecutable(true, false) && dst.setReadable(true, false);
    }

    private static String withSlash(String path) {
        // Example: "D" and "D/" both give "D/".
        return path.endsWith("/") ? path : path + "/";
    }

    private static Set<String> queryPackages(Context ctx, String category) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(category);
        // A LinkedHashSet keeps one entry per package, even one with several matching activities,
        // in the order the query returned them.
        Set<String> result = new LinkedHashSet<>();
        List<ResolveInfo> infos = ctx.getPackageManager().queryIntentActivities(intent, 0);
        if (infos != null) {
            for (ResolveInfo ri : infos) {
                if (ri.activityInfo != null)
                    result.add(ri.activityInfo.packageName);
            }
        }
        return result;
    }
}
