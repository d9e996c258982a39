/*
 * Gives a 25 ms vibration as haptic feedback. Any failure, such as a missing vibrator service, is
 * logged instead of thrown.
 */
package com.privenex.automaticscroll.utils;

import android.content.Context;
import android.os.Vibrator;

import com.privenex.taflib.helpers.LogHelper;

public class FeedbackUtil {
    public static void vibrate(Context ctx){
        try {
            Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(25);

        }catch (Exception e){
            LogHelper.logx(e);
        }
    }
}
