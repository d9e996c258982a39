/*
 * Reports which scrolling modes and device features are available by delegating to RootHelper,
 * ApiHelper and the sensor service. Each check is static and is recomputed on every call.
 */
package com.privenex.automaticscroll.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.tafshell.helpers.RootHelper;

public class FeatureUtil {
    public static boolean hasRootScroll(){
        boolean ret = RootHelper.isRooted();




        return ret;
    }

    public static boolean hasAccessibilityScroll(){
        // Accessibility scrolling depends only on the API level being 24 or higher.
        boolean ret = ApiHelper.isFrom24();

        return ret;
    }

    public static boolean hasAccelerometerSensor(Context ctx){
        boolean ret = false;
        try {
            SensorManager sensorManager = (SensorManager) ctx.getSystemService(
                    Context.SENSOR_SERVICE);


            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                ret = true;
            }else{
                // No accelerometer present.
                ret = false;
            }

        }catch(Exception e){
            // Any failure, including a null sensor service, is logged and reported as no
            // accelerometer.
            LogHelper.logx(e);
        }


        return ret;
    }

    public static boolean appsWatcherNeedsAccessibility(){
        boolean ret = ApiHelper.appsWatcherNeedsAccessibility();

        return ret;
    }

    public static boolean  hasActivationConditions(){
        // Returns true unconditionally.
        boolean ret = true;
        return ret;
    }

}
