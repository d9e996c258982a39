package com.privenex.automaticscroll.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DataUtil {
    public static void loadInitialExcludedApps(Context ctx) {


        List<String> apps = new ArrayList<>();


    }

    /**
     * Package names that must match exactly. A new list is built on each call, so callers may
     * change the result without affecting later calls.
     */
    private static List<String> keyboardApps() {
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
