/*
 * Answers platform-version questions by comparing Build.VERSION.SDK_INT with fixed version codes.
 * All methods are static and keep no state, and only isFromMarshmallow also consults a preview
 * field.
 */
package com.privenex.automaticscroll.utils;

import android.os.Build;

import java.lang.reflect.Field;

public class ApiHelper {
    public static boolean appsWatcherNeedsAccessibility(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }
    /**
     * True only on API level 23 itself, not on later levels.
     */
    public static boolean appsWatcherMayNeedAccessibility(){
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    public static boolean isFromLollipop(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
    public static boolean isFromMarshmallow(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return true;

        // M preview builds also count as Marshmallow
        if( isMPreview())
            return true;


        return false;

    }
    public static boolean isFromKitkat(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
    public static boolean isFrom24(){
        // N is API level 24.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }


    /**
     * Reads Build.VERSION.PREVIEW_SDK_INT by reflection, and only from API 22 up. A positive value
     * means true, and a missing or inaccessible field leaves false rather than throwing.
     */
    private static boolean isMPreview() {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {

                Field previewSdkField = Build.VERSION.class.getField("PREVIEW_SDK_INT");
                int previewSdk = previewSdkField.getInt(null);
                if (previewSdk > 0) {
                    ret = true;
                }
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException ignored) {
            }

        }
        return ret;
    }

}
