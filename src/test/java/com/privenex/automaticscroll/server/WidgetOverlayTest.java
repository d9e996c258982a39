/*
 * Tests the floating widget that the Server shows under sticky activation, seen through
 * Robolectric's window manager shadow, which lists added windows. Buttons are found by the
 * drawable resource they were created from. collect walks the view tree depth first, records each
 * ImageView's icon and returns the first one whose icon equals find. Drags are touch sequences
 * dispatched to the window root, and window positions are read from the layout params.
 */
package com.privenex.automaticscroll.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.widget.Widget;
import com.privenex.tafscroll.eventor.Eventor;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The floating widget shown through the Server's sticky activation. */
public class WidgetOverlayTest extends ServerHarness {

    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    List<Integer> icons() {
        List<Integer> out = new ArrayList<>();
        collect(windows().get(0), out, 0);
        return out;
    }

    static ImageView collect(View v, List<Integer> out, int find) {
        // ArrayList.add returns true, so each ImageView's icon is recorded before the match test.
        // A match stops the walk, so out then holds the icons only up to that view.
        if (v instanceof ImageView && (out.add(icon((ImageView) v)) && icon((ImageView) v) == find))
            return (ImageView) v;
        // The loop body runs only for ViewGroups. A leaf that is not a match returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView b = collect(((ViewGroup) v).getChildAt(i), out, find);
            if (b != null) return b;
        }
        return null;
    }

    ImageView button(int icon) {
        return collect(windows().get(0), new ArrayList<>(), icon);
    }

    static void touch(View root, int action, float x, float y) {
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Presses at the handle's centre in window coordinates, moves through half and then the full
     * offset, and releases. One await pass then lets posted updates run.
     */
    void drag(View handle, int dx, int dy) throws Exception {
        View root = windows().get(0);
        int[] h = new int[2];
        handle.getLocationInWindow(h);
        float x = h[0] + handle.getWidth() / 2f, y = h[1] + handle.getHeight() / 2f;
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        touch(root, MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f);
        touch(root, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(root, MotionEvent.ACTION_UP, x + dx, y + dy);
        await(() -> true);
    }

    /**
     * The layout params x and y hold the overlay window's position.
     */
    static Point pos(View window) {
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) window.getLayoutParams();
        return new Point(p.x, p.y);
    }

    @Test
    public void activationShowsTheHomePanelWhoseButtonsReachTheEventor() throws Exception {
        startAndActivate();
        // The home panel has seven icons in one overlay window: leap-to-top at index 1 and the
        // handle at index 3.
        assertTrue(await(() -> windows().size() == 1 && icons().size() == 7));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) windows().get(0).getLayoutParams()).type);
        assertEquals(R.drawable.ic_widget_leap_top, (int) icons().get(1));
        assertEquals(R.drawable.ic_widget_handle, (int) icons().get(3));

        button(R.drawable.ic_widget_leap_top).performClick();
        assertTrue(await(() -> gestures().getGesturesDispatched().size() == 1));
        // while scrolling the panel collapses to the handle, shown as pause
        assertTrue(await(() -> icons().size() == 1 && icons().get(0) == R.drawable.ic_widget_pause_scroll));
        // Cancelling the fling ends scrolling, and the full seven-icon panel returns.
        gestures().getGesturesDispatched().get(0).callback().onCancelled(null);
        assertTrue(await(() -> icons().size() == 7));
        button(R.drawable.ic_widget_scroll_down).performClick();
        assertTrue(await(() -> gestures().getGesturesDispatched().size() == 2 && mServer.flags().isScrolling()));
    }

    @Test
    public void infinitePagingShowsTheScrollingState() throws Exception {
        // Quarter paging in infinite mode keeps scrolling until the gesture is cancelled.
        // Meanwhile the panel shows only its single scrolling-state icon.
        App.settings().setPagingMode(Eventor.PagingMode.QUARTER);
        App.settings().setInfinitePaging(true);
        startAndActivate();
        assertTrue(await(() -> icons().size() == 7));
        button(R.drawable.ic_widget_scroll_down).performClick();
        assertTrue(await(() -> mServer.flags().isScrolling() && icons().size() == 1));
        gestures().getGesturesDispatched().get(0).callback().onCancelled(null);   // a touch stops it
        assertTrue(await(() -> !mServer.flags().isScrolling() && icons().size() == 7));
    }

    @Test
    public void settingsRestyleItAndOrientationAndCloseButtonsWork() throws Exception {
        startAndActivate();
        assertTrue(await(() -> icons().size() == 7));
        View content = windows().get(0).findViewById(R.id.content);
        App.settings().setWidgetTransparency(60);
        // Transparency 60 gives an alpha of 1 - 60/100 = 0.4.
        assertTrue(await(() -> Math.abs(content.getAlpha() - 0.4f) < 0.01f));
        App.settings().setWidgetBackgroundColor(Color.RED);
        assertTrue(await(() -> ((GradientDrawable) content.getBackground()).getColor().getDefaultColor() == Color.RED));

        // The orientation button switches to horizontal. The first icon becomes the vertical
        // option, index 2 becomes scroll-left, and the setting is saved.
        button(R.drawable.ic_widget_orientation_h).performClick();
        assertTrue(await(() -> icons().get(0) == R.drawable.ic_widget_orientation_v));
        assertEquals(R.drawable.ic_widget_scroll_left, (int) icons().get(2));
        assertEquals(Widget.WidgetOrientation.HORIZONTAL, App.settings().getWidgetOrientation());

        // Close ends global activation and removes the window.
        button(R.drawable.ic_widget_close).performClick();
        assertTrue(await(() -> !mServer.isGlobalActivation() && windows().isEmpty()));
    }

    @Test
    public void dragMovesPinsAndHideKeepsThePosition() throws Exception {
        startAndActivate();
        assertTrue(await(() -> icons().size() == 7 && windows().get(0).getWidth() > 0));
        View frame = windows().get(0);
        // Starting from 0,0, a drag of 100,80 on the handle moves the window to 100,80. Dragging
        // the scroll-up button leaves it in place.
        drag(button(R.drawable.ic_widget_handle), 100, 80);
        assertEquals(new Point(100, 80), pos(frame));
        drag(button(R.drawable.ic_widget_scroll_up), 50, 50); // not a handle
        assertEquals(new Point(100, 80), pos(frame));

        // A drag of -95 to x = 5 pins the widget to the left edge, replacing the window with a
        // single pinned ImageView. Tapping it brings back the same frame view.
        drag(button(R.drawable.ic_widget_handle), -95, 0);
        ImageView pinned = (ImageView) windows().get(0);
        assertEquals(R.drawable.ic_widget_left_pinned, icon(pinned));
        touch(pinned, MotionEvent.ACTION_DOWN, 1, 1);
        touch(pinned, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(await(() -> windows().get(0) == frame));

        // After unpinning, x is back at 0 and y is still 80, so a drag of 40,20 gives 40,100.
        // Hiding stores that point, and showing again restores it.
        drag(button(R.drawable.ic_widget_handle), 40, 20);
        ServerManager.stopStickyActivation(mApp);
        assertTrue(await(() -> !Widget.i().isShowing()));
        assertEquals(new Point(40, 100), App.settings().getWidgetPos());
        ServerManager.startStickyActivation(mApp);
        assertTrue(await(() -> windows().size() == 1));
        assertEquals(new Point(40, 100), pos(windows().get(0)));
    }
}
