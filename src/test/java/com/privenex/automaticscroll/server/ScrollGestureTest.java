/*
 * Tests that scroll commands become accessibility swipe gestures. Each dispatched stroke is read
 * back through Robolectric shadows as its first and last path points plus its duration. Some tests
 * go through ServerManager and the harness's running Server. Others drive a ScrollInjector
 * directly, with a listener that counts stop reports. The test plays the system by completing or
 * cancelling gesture callbacks by hand, and advances the main looper's clock so delayed follow-up
 * gestures and timeouts fire.
 */
package com.privenex.automaticscroll.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.os.Looper;

import com.privenex.automaticscroll.App;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.types.Size;
import com.privenex.tafscroll.eventor.Eventor;
import com.privenex.tafscroll.eventor.ScrollInjector;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowPath;

import java.time.Duration;
import java.util.List;

/** Scrolling by gestures that MainAccessibilityService dispatches. */
public class ScrollGestureTest extends ServerHarness {
    /**
     * Incremented by mListener on every stop report. Tests assert the running total, which
     * includes stops caused by replacing or finishing a scroll.
     */
    int mStopped;
    final ScrollInjector.Listener mListener = new ScrollInjector.Listener() {
        @Override public void onScrollStopped() { mStopped++; }
        @Override public void onScrollStarted() { }
    };

    int count() {
        return gestures().getGesturesDispatched().size();
    }

    /** {startX, startY, endX, endY, durationMs} of the i-th swipe. */
    float[] swipe(int i) {
        return swipe(gestures(), i);
    }

    /**
     * Reads stroke 0 of the i-th dispatched gesture. Only the path's first and last points and the
     * stroke duration are kept, so intermediate points never affect the checks. It is static so
     * other tests can pass their own shadow.
     */
    public static float[] swipe(ShadowAccessibilityService gestures, int i) {
        GestureDescription.StrokeDescription s = gestures.getGesturesDispatched().get(i).description().getStroke(0);
        List<ShadowPath.Point> p = ((ShadowPath) Shadow.extract(s.getPath())).getPoints();
        ShadowPath.Point a = p.get(0), b = p.get(p.size() - 1);
        return new float[]{a.getX(), a.getY(), b.getX(), b.getY(), s.getDuration()};
    }

    AccessibilityService.GestureResultCallback cb(int i) {
        return gestures().getGesturesDispatched().get(i).callback();
    }

    /**
     * The injector is started before the listener is attached, so any report made during start()
     * is not counted in mStopped.
     */
    ScrollInjector injector() {
        ScrollInjector inj = new ScrollInjector(mApp, mAccessibility);
        inj.start();
        inj.addListener(mListener);
        return inj;
    }

    /**
     * Advances the looper clock by ms and runs every delayed message that falls due within that
     * span.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void scrollDownSwipesUpFromTheStartPositionUntilCancelled() throws Exception {
        startAndActivate();
        ServerManager.scrollDown(mApp);
        // await is needed here because ServerManager works through started-service intents, and
        // only the harness's await hands those to the Server.
        assertTrue(await(() -> count() == 1 && mServer.flags().isScrolling()));
        Size screen = DisplayHelper.getScreenSize(mApp);
        float[] s = swipe(0);
        // The stroke starts at the screen centre, within 1 px. An end y above the start y means
        // the finger moves up, which is how scrolling down is performed.
        assertEquals(screen.width / 2, s[0], 1);
        assertEquals(screen.height / 2, s[1], 1);
        assertTrue(s[3] < s[1]);

        // Completing a gesture dispatches the next one at once, so the count is checked without
        // await. Cancelling the second ends scrolling, and the 5 s idle then proves no further
        // stroke follows.
        cb(0).onCompleted(null);
        assertEquals(2, count());
        cb(1).onCancelled(null);
        assertTrue(await(() -> !mServer.flags().isScrolling()));
        idleFor(5000);
        assertEquals(2, count());
    }

    @Test
    public void higherSpeedStrokesFasterAndTheTimeoutEndsScrolling() {
        ScrollInjector inj = injector();
        inj.setScrollSpeed(10);
        inj.startScrolling(Eventor.Direction.DOWN);
        inj.setScrollSpeed(90);
        inj.setScrollTimeout(2000);
        inj.startScrolling(Eventor.Direction.DOWN); // replaces the first
        float[] slow = swipe(0), fast = swipe(1);
        // Speed is compared in px per ms, as (startY - endY) / duration. At speed 90 the stroke
        // must move more than twice as fast as at speed 10.
        assertTrue((fast[1] - fast[3]) / fast[4] > 2 * (slow[1] - slow[3]) / slow[4]);
        // The second startScrolling replaced the first, which produced exactly one stop report.
        assertEquals(1, mStopped);
        // With a 2000 ms timeout, scrolling is still on at 1900 ms and has stopped by 2100 ms,
        // which brings the stop count to two.
        idleFor(1900);
        assertTrue(inj.isScrolling());
        idleFor(200);
        assertEquals(2, mStopped);
    }

    @Test
    public void halfPagingWaitsForTheDelayOnlyWhenInfinite() {
        ScrollInjector inj = injector();
        inj.setPagingParams(Eventor.PagingMode.HALF, 1000, true);
        inj.startPaging(Eventor.Direction.UP);
        float[] s = swipe(0);
        // HALF paging moves the finger half the screen height, within 2 px. For UP, end y minus
        // start y is positive.
        assertEquals(DisplayHelper.getScreenSize(mApp).height / 2f, s[3] - s[1], 2);
        cb(0).onCompleted(null);
        // In infinite mode the next page waits the 1000 ms delay after completion. At 990 ms there
        // is still one gesture; at 1010 ms there are two.
        idleFor(990);
        assertEquals(1, count());
        idleFor(20);
        assertEquals(2, count());

        // With infinite paging off, one page is dispatched and nothing follows even after 3 s. By
        // then two stops have been reported in all.
        inj.setPagingParams(Eventor.PagingMode.HALF, 1000, false);
        inj.startPaging(Eventor.Direction.UP);
        cb(2).onCompleted(null);
        idleFor(3000);
        assertEquals(3, count());
        assertEquals(2, mStopped);
    }

    @Test
    public void leapToTopFlingsDownAndReverseTurnsScrollDown() throws Exception {
        startAndActivate();
        ServerManager.leapToTop(mApp);
        assertTrue(await(() -> count() == 1));
        // Leaping to the top is three downward flings of at most 100 ms each. Each fling is
        // dispatched when the previous one completes, and no fourth follows. Scrolling is off
        // afterwards.
        for (int i = 0; i < 3; i++) {
            assertTrue(swipe(i)[3] > swipe(i)[1] && swipe(i)[4] <= 100);
            cb(i).onCompleted(null);
        }
        assertEquals(3, count());
        assertFalse(mServer.flags().isScrolling());

        // With the reverse-direction setting on and activation restarted, scrollDown produces a
        // downward swipe instead of an upward one.
        App.settings().setReverseScrollDirection(true);
        ServerManager.stopStickyActivation(mApp);
        startAndActivate();
        ServerManager.scrollDown(mApp);
        assertTrue(await(() -> count() == 4));
        assertTrue(swipe(3)[3] > swipe(3)[1]);
    }
}
