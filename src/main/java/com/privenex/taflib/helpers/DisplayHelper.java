/*
 * Asks DisplayManager for the default display on every call, so each result follows the rotation
 * at that moment. The two position converters undo each other: both derive the natural width and
 * height from getNaturalSize and then apply the formula of the current rotation.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.PowerManager;
import android.view.Display;
import android.view.Surface;

import com.privenex.taflib.types.Size;

/**
 * Screen facts of the default display.
 *
 * "Native" positions are in the display's natural orientation (rotation 0), as raw touch input
 * is; "current" positions are in the rotation shown now, as views and gestures are. A position
 * with a zero x or y means "unset": fromNativePos gives the screen centre for it, toNativePos
 * passes it through unchanged.
 */
public class DisplayHelper {

    /** The real screen size in pixels in the current rotation. */
    public static Size getScreenSize(Context ctx) {
        Point p = new Point();
        // getRealSize gives the full panel, including areas covered by system bars.
        getDisplay(ctx).getRealSize(p);
        return new Size(p.x, p.y);
    }

    /** The current rotation in degrees: 0, 90, 180 or 270. */
    public static int getScreenOrientationAngle(Context ctx) {
        switch (getDisplay(ctx).getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static boolean isScreenOn(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the screen is reported as on.
        return pm == null || pm.isInteractive();
    }

    /** A native position in current-rotation coordinates, as a new Point. Null gives null. */
    public static Point fromNativePos(Context ctx, Point nativePos) {
        if (nativePos == null)
            return null;
        if (isUnset(nativePos)) {
            Size s = getScreenSize(ctx);
            // Example: 1080x1920 in the current rotation gives (540, 960).
            return new Point(s.width / 2, s.height / 2);
        }

        Display d = getDisplay(ctx);
        Point natural = getNaturalSize(d);
        int w = natural.x, h = natural.y;
        int x = nativePos.x, y = nativePos.y;
        switch (d.getRotation()) {
            case Surface.ROTATION_90:
                // Example: natural 1080x1920, native (100, 200) becomes (200, 980).
                return new Point(y, w - x);
            case Surface.ROTATION_180:
                return new Point(w - x, h - y);
            case Surface.ROTATION_270:
                // Example: the same native (100, 200) at 270 becomes (1720, 100).
                return new Point(h - y, x);
            default:
                return new Point(x, y);
        }
    }

    /** A current-rotation position in native coordinates, as a new Point. Null gives null. */
    public static Point toNativePos(Context ctx, Point pos) {
        if (pos == null)
            return null;
        // An unset position comes back as a copy, so the caller's Point is never shared with the
        // result.
        if (isUnset(pos))
            return new Point(pos);

        Display d = getDisplay(ctx);
        Point natural = getNaturalSize(d);
        int w = natural.x, h = natural.y;
        int x = pos.x, y = pos.y;
        switch (d.getRotation()) {
            case Surface.ROTATION_90:
                // Inverse of fromNativePos: current (200, 980) goes back to native (1080 - 980,
                // 200) = (100, 200).
                return new Point(w - y, x);
            case Surface.ROTATION_180:
                return new Point(w - x, h - y);
            case Surface.ROTATION_270:
                // Inverse of the 270 case: (1720, 100) gives (100, 1920 - 1720) = (100, 200).
                return new Point(y, h - x);
            default:
                return new Point(x, y);
        }
    }

    private static boolean isUnset(Point p) {
        // A real point on the left or top edge, with x or y 0, counts as unset as well.
        return p.x == 0 || p.y == 0;
    }

    /** Width and height of the display in its natural orientation. */
    private static Point getNaturalSize(Display d) {
        Point p = new Point();
        d.getRealSize(p);
        int rotation = d.getRotation();
        // getRealSize reports the rotated size, e.g. 1920x1080 at 90 degrees, so the sides are
        // swapped back to 1080x1920.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            return new Point(p.y, p.x);
        return p;
    }

    private static Display getDisplay(Context ctx) {
        DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
        return dm.getDisplay(Display.DEFAULT_DISPLAY);
    }
}
