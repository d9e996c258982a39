/*
 * Does colour arithmetic on packed ARGB ints.
 */
package com.privenex.taflib.helpers;

public class GraphicsHelper {

    /** The colour with its alpha replaced; alpha runs from 0 (transparent) to 1 (opaque). */
    public static int setColorAlpha(int color, float alpha) {
        float a = Math.max(0f, Math.min(1f, alpha));
        // Example: alpha 0.5 gives round(127.5) = 128, the top byte 0x80.
        int alphaByte = Math.round(a * 255);
        return (color & 0x00FFFFFF) | (alphaByte << 24);
    }
}
