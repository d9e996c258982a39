package com.privenex.automaticscroll.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.widget.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The floating widget shown through the Server's sticky activation. */
@RunWith(RobolectricTestRunner.class)
public class WidgetOverlayTest extends WidgetAreaHarness {

    List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** The widget window's buttons, in screen order. */
    List<ImageView> buttons() {
        List<ImageView> out = new ArrayList<>();
        collect(windows().get(0), out);
        return out;
    }

    static void collect(View v, List<ImageView> out) {
        if (v instanceof ImageView) out.add((ImageView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    ImageView button(int icon) {
        for (ImageView b : buttons()) if (icon(b) == icon) return b;
        throw new AssertionError("no button " + icon);
    }

    static int[] icons(List<ImageView> buttons) {
        int[] r = new int[buttons.size()];
        for (int i = 0; i < r.length; i++) r[i] = icon(buttons.get(i));
        return r;
    }

    void touch(View root, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Drags the window by the view's centre by (dx, dy). */
    void drag(View handle, int dx, int dy) throws Exception {
        View root = windows().get(0);
        int[] r = new int[2], h = new int[2];
        root.getLocationInWindow(r);
        handle.getLocationInWindow(h);
        float x = h[0] - r[0] + handle.getWidth() / 2f, y = h[1] - r[1] + handle.getHeight() / 2f;
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        touch(root, MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f);
        touch(root, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(root, MotionEvent.ACTION_UP, x + dx, y + dy);
        await(() -> true);
    }

    static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    @Test
    public void activationShowsTheHomePanelWhoseButtonsReachTheEventor() throws Exception {
        startAndActivate();
        assertTrue(await(() -> Widget.i().isShowing() && windows().size() == 1));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params(windows().get(0)).type);
        int[] vertical = {R.drawable.ic_widget_orientation_h, R.drawable.ic_widget_leap_top,
                R.drawable.ic_widget_scroll_up, R.drawable.ic_widget_handle, R.drawable.ic_widget_scroll_down,
                R.drawable.ic_widget_leap_bottom, R.drawable.ic_widget_close};
        assertEquals(java.util.Arrays.toString(vertical), java.util.Arrays.toString(icons(buttons())));

        button(R.drawable.ic_widget_leap_top).performClick();
        assertTrue(await(() -> gestures().getGesturesDispatched().size() == 1));
        // scrolling collapses the panel to the handle, shown as pause
        assertTrue(await(() -> buttons().size() == 1 && icon(buttons().get(0)) == R.drawable.ic_widget_pause_scroll));
        gestures().getGesturesDispatched().get(0).callback().onCancelled(null);
        assertTrue(await(() -> buttons().size() == 7));

        button(R.drawable.ic_widget_scroll_down).performClick();
        assertTrue(await(() -> gestures().getGesturesDispatched().size() == 2 && mServer.flags().isScrolling()));
    }

    @Test
    public void orientationButtonSwitchesAndCloseEndsStickyActivation() throws Exception {
        startAndActivate();
        assertTrue(await(() -> buttons().size() == 7));
        button(R.drawable.ic_widget_orientation_h).performClick();
        await(() -> true);
        int[] horizontal = {R.drawable.ic_widget_orientation_v, R.drawable.ic_widget_leap_leftmost,
                R.drawable.ic_widget_scroll_left, R.drawable.ic_widget_handle, R.drawable.ic_widget_scroll_right,
                R.drawable.ic_widget_leap_rightmost, R.drawable.ic_widget_close};
        assertEquals(java.util.Arrays.toString(horizontal), java.util.Arrays.toString(icons(buttons())));
        assertEquals(Widget.WidgetOrientation.HORIZONTAL, App.settings().getWidgetOrientation());

        button(R.drawable.ic_widget_close).performClick();
        assertTrue(await(() -> !mServer.isActivated() && !Widget.i().isShowing()));
        assertFalse(mServer.isGlobalActivation());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void dragMovesPinsAndHideKeepsThePosition() throws Exception {
        startAndActivate();
        assertTrue(await(() -> buttons().size() == 7 && windows().get(0).getWidth() > 0));
        View frame = windows().get(0);
        drag(button(R.drawable.ic_widget_handle), 100, 80);
        assertEquals(100, params(frame).x);
        assertEquals(80, params(frame).y);
        // a touch starting on another button does not drag
        drag(button(R.drawable.ic_widget_scroll_up), 50, 50);
        assertEquals(100, params(frame).x);

        drag(button(R.drawable.ic_widget_handle), -95, 0);
        assertEquals(1, windows().size());
        ImageView pinned = (ImageView) windows().get(0);
        assertEquals(R.drawable.ic_widget_left_pinned, icon(pinned));
        touch(pinned, MotionEvent.ACTION_DOWN, 1, 1);
        touch(pinned, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(await(() -> windows().size() == 1 && windows().get(0) == frame));

        drag(button(R.drawable.ic_widget_handle), 40, 20);
        ServerManager.stopStickyActivation(mApp);
        assertTrue(await(() -> !Widget.i().isShowing()));
        assertEquals(new Point(40, 100), App.settings().getWidgetPos());
        ServerManager.startStickyActivation(mApp);
        assertTrue(await(() -> windows().size() == 1));
        assertEquals(40, params(windows().get(0)).x);
        assertEquals(100, params(windows().get(0)).y);
    }

    @Test
    public void transparencyAndColourSettingsUpdateTheShownWidget() throws Exception {
        startAndActivate();
        assertTrue(await(() -> buttons().size() == 7));
        View content = windows().get(0).findViewById(R.id.content);
        App.settings().setWidgetTransparency(60);
        assertTrue(await(() -> Math.abs(content.getAlpha() - 0.4f) < 0.01f));
        App.settings().setWidgetBackgroundColor(Color.RED);
        assertTrue(await(() -> ((GradientDrawable) content.getBackground()).getColor().getDefaultColor() == Color.RED));
    }
}
