/*
 * Detects vendor ROM variants and checks the floating-window permission on them, so the app can
 * decide whether to show a dialog that opens the app's details page. Detection uses system
 * properties read through BuildProperties, Build.MODEL, Build.MANUFACTURER and a reflective probe
 * of Build. needsOverlayPermissionDialog ORs three of these checks and treats an exception as
 * false. The permission checks use either an app-op query or application flag bits, depending on
 * the ROM version and API level, and let exceptions reach the caller.
 */
package com.privenex.automaticscroll.utils;

import android.app.AppOpsManager;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.R;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.io.IOException;
import java.lang.reflect.Method;

public class RomPermissionUtil {

    private static final String TAG = "MIUIPermissionUtil";

    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

    /**
     * Lowercase substrings that isHongMi looks for in the lowercased Build.MODEL.
     */
    private static final String[] hms = {"hm", "2012022","2012023","2013022","2013023","2013028","2014011","2014017"};



    public static AppCompatDialog createRequestOverlayPermissionDialog(final Fragment fragment){

        return PermissionManager.createRequestPermissionDialog(fragment,R.string.perm_msg_enableOverlayLegacyPermission
                ,R.string.perm_action_openSettings, new Runnable() {

                    @Override
                    public void run() {
                        RomPermissionUtil.showPermissionPage(App.getContext(),App.getContext().getPackageName());
                    }
                } );

    }

    public static boolean needsOverlayPermissionDialog(){
        boolean result = false;
        try {
            if (isFlyme() || isHongMi() || isXiaomi())
                result = true;
        }catch (Exception  e){
            LogHelper.logx(e);
        }

        return result;
    }

    public static boolean isMIUI() {
        boolean result = false;
        try {
            final BuildProperties prop = BuildProperties.newInstance();

            // Logs each property before the check; the same properties are read again below.
            LogHelper.log("KEY_MIUI_VERSION_CODE "+prop.getProperty(KEY_MIUI_VERSION_CODE, null));
            LogHelper.log("KEY_MIUI_VERSION_NAME "+prop.getProperty(KEY_MIUI_VERSION_NAME, null));
            LogHelper.log("KEY_MIUI_INTERNAL_STORAGE "+prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null));

            // The presence of any one of the three properties is enough. An IOException from
            // BuildProperties leaves the result false.
            result = prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null
                    || prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null
                    || prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null;
        } catch (final IOException e) {}

        return result;
    }

    public static boolean isMiuiFloatWindowEnablePreV7(Context context) throws  Exception {
        // Dispatches on isMIUI6: the app-op check when it returns true, the application flag bits
        // otherwise.
        if( isMIUI6() ){
            return isMiuiFloatWindowEnable4V6(context);
        }else {
            return isMiuiFloatWindowEnablePreV6(context);
        }
    }

    public static boolean isHongMi() {
        boolean value = false;

        for(String str: hms){
            // Substring match, so any model containing one of the entries counts; the loop stops
            // at the first hit.
            if(Build.MODEL.toLowerCase().contains(str)){
                value = true;
                break;
            }
        }
        return value;
    }


    public static boolean isFlyme() {
        boolean result = false;
        try {
            final Method method = Build.class.getMethod("hasSmartBar");
            // getMethod throws when hasSmartBar is absent, so reaching this line means the method
            // exists and the result is true.
            result = method != null;
        } catch (final Exception  e) {
        }

        return result;
    }


    public static boolean isMIUI6(){

        try {
            final BuildProperties prop = BuildProperties.newInstance();
            String miuiVersion = prop.getProperty(KEY_MIUI_VERSION_NAME, null);
            // Any version name containing the character 6 counts.
            if(miuiVersion != null)
                    return  miuiVersion.contains("6");
            }catch(Exception   e){
            LogHelper.logx(e);
        }
        return false;
    }

    public static boolean isXiaomi() {
        String device = Build.MANUFACTURER;
        System.out.println("Build.MANUFACTURER = " + device);
        // Exact, case-sensitive comparison with the manufacturer string.
        if (device.equals("Xiaomi")){
            return true;
        }
        return false;
    }

    public static boolean isMiuiFloatWindowEnable4V6(Context context) throws Exception{
        return checkOp(context, 24); // app op 24 is the system alert window op
    }

    public static boolean isMiuiFloatWindowEnablePreV6(Context context) throws Exception {
        boolean result = true;
        int currentapiVersion = Build.VERSION.SDK_INT;
        PackageManager pm = context.getPackageManager();
        // getPackageInfo can throw NameNotFoundException, which reaches the caller through the
        // throws clause.
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
        ApplicationInfo ai = pi.applicationInfo;
        // The bit tested depends on whether the level is exactly KitKat; every other level tests
        // the second bit.
        if(currentapiVersion == Build.VERSION_CODES.KITKAT){
            result = ((ai.flags & (1 << 25)) != 0);
        }else {
            result = ((ai.flags & (1 << 27)) != 0);
        }

        LogHelper.log("isFloatingWindowAllowed enabled "+result);

        return result;
    }



    /**
     * @return true if op enabled
     */
    private static boolean checkOp(Context context, int op) throws Exception {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class clazz = AppOpsManager.class;
            // checkOp(int, int, String) is looked up by reflection and invoked with the calling
            // uid and this app's package name. Only MODE_ALLOWED counts as enabled, so every other
            // mode yields false.
            Method dispatchMethod = clazz.getMethod("checkOp", new Class[]{int.class, int.class, String.class});
            int mode = (Integer) dispatchMethod.invoke(manager, op, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
            result = ( AppOpsManager.MODE_ALLOWED == mode );
        } else {
            // AppOpsManager exists only from KitKat, so below it the op is reported as disabled.
            Log.e(TAG, "Below API 19 cannot invoke!");
            result = false;
        }
        return result;
    }

    /**
     * Opens the app-details screen for the given package through IntentHelper.
     */
    public static void showPermissionPage(Context ctx, String pckgName){
        IntentHelper.showAppDetails(ctx, pckgName);

    }



}
