/*
 * Static wrappers that read a string, a drawable or a dimension from the context's resources;
 * drawables go through ContextCompat.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class ResHelper {

    public static String getResString(Context ctx, int resId) {
        return ctx.getResources().getString(resId);
    }

    public static Drawable getResDrawable(Context ctx, int resId) {
        return ContextCompat.getDrawable(ctx, resId);
    }

    /** The dimension in pixels for the current display. */
    public static float getResDimension(Context ctx, int resId) {
        // getDimension scales dp or sp units by the display metrics and returns the value
        // unrounded.
        return ctx.getResources().getDimension(resId);
    }
}
