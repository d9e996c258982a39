/*
 * Checks DisplayHelper on a landscape mdpi screen whose display reports ROTATION_90: the angle,
 * the rotated size in px, and mapping points between native and rotated coordinates.
 */
package com.privenex.taflib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.types.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class TaflibDisplayHelperTest {

    /** Native (rotation 0) positions map to the rotated screen and back; unset stays unset. */
    @Test
    @Config(qualifiers = "w800dp-h400dp-land-mdpi")
    public void positionsConvertBetweenNativeAndRotatedScreen() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A 400x800 portrait phone turned a quarter: the screen shows 800x400 at rotation 90.
        Display display = ShadowDisplay.getDefaultDisplay();
        // Setting the rotation is what makes the helper treat the screen as turned; mdpi makes 1
        // dp equal 1 px, so sizes are 800x400.
        shadowOf(display).setRotation(Surface.ROTATION_90);

        assertEquals(90, DisplayHelper.getScreenOrientationAngle(ctx));
        Size size = DisplayHelper.getScreenSize(ctx);
        assertEquals(800, size.width);
        assertEquals(400, size.height);

        // Native (100, 300) on a 400x800 portrait screen is (300, 300) with the screen turned.
        Point current = DisplayHelper.fromNativePos(ctx, new Point(100, 300));
        // The asserted pair matches x' = y and y' = 400 − x: (100, 300) gives (300, 400 − 100) =
        // (300, 300).
        assertEquals(new Point(300, 300), current);
        assertEquals(new Point(100, 300), DisplayHelper.toNativePos(ctx, current));

        // (0, 0) is not rotated like a point but means unset, and maps to the centre (800/2,
        // 400/2).
        assertEquals(new Point(400, 200), DisplayHelper.fromNativePos(ctx, new Point(0, 0)));  // unset: the centre
        assertEquals(null, DisplayHelper.toNativePos(ctx, null));
    }
}
