/*
 * Seeds the target-app store with exclusion entries for a fixed list of keyboard package names.
 * Packages that are not installed on the device, or are already stored, are skipped. Each new
 * entry is an exception-list TargetAppEntity marked excluded, so repeated calls add nothing for
 * packages already stored.
 */
package com.privenex.automaticscroll.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.privenex.automaticscroll.db.TargetAppDB;
import com.privenex.automaticscroll.db.TargetAppEntity;

import java.util.ArrayList;
import java.util.List;

public class DataUtil {
    public static void loadInitialExcludedApps(Context ctx) {


        List<String> apps = keyboardApps();
        // Installed keyboards not stored yet become excluded entries.
        for (String pkg : apps) {
            try {
                ctx.getPackageManager().getApplicationInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, so that package is skipped.
                continue;
            }
            if (!TargetAppDB.exists(pkg)) {
                TargetAppEntity entity = new TargetAppEntity(pkg, TargetAppEntity.LIST_TYPE_EXCEPTION, false);
                entity.setExcluded(true);
                TargetAppDB.add(entity);
            }
        }

    }

    private static List<String> keyboardApps() {
        // A new list is built on every call, so callers may change it.
        List<String> ka = new ArrayList<>();

        ka.add("com.syntellia.fleksy.keyboard");
        ka.add("com.google.android.inputmethod.latin");
        ka.add("com.cootek.smartinputv5");
        ka.add("com.touchtype.swiftkey");
        ka.add("com.nuance.swype.dtc");
        ka.add("com.jb.gokeyboard");
        ka.add("com.nuance.swype.trial");
        ka.add("com.nuance.swype");
        ka.add("com.touchtype.swiftkey.beta");
        ka.add("com.qisiemoji.inputmethod");
        ka.add("com.pinssible.fancykey");

        return ka;

    }
}
