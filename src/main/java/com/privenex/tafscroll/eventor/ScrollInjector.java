/*
 * Every scroll command ends the running session and starts a new one. endSession bumps mSession
 * and clears pending handler tasks, then dispatchNext builds one straight swipe from the mode,
 * direction, speed and start position and hands it to the service. Gesture, page and timeout
 * callbacks carry the session number they were made for, and are dropped once that number is
 * stale. Completion chains the next swipe: continuous strokes follow each other, a leap stops
 * after its flings, and paging waits mPagingDelayMs between pages. State is guarded by this
 * object's monitor, and start must succeed before any command is accepted.
 */
package com.privenex.tafscroll.eventor;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewConfiguration;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;

/**
 * Scrolls the app in front with swipe gestures that the accessibility service dispatches.
 * A scroll session is continuous scrolling, paging or a leap; one runs at a time, and a new
 * command replaces it. Listeners hear onScrollStarted when a session starts and onScrollStopped
 * once when it ends, always outside this object's lock.
 * A direction names where the content goes: DOWN shows what is below, so the finger moves up.
 */
@TargetApi(Build.VERSION_CODES.N)
public class ScrollInjector {
    private static String TAG = ScrollInjector.class.getSimpleName();

    /**
     * Values of mMode; MODE_NONE means no session runs.
     */
    static final int MODE_NONE = 0;
    static final int MODE_CONTINUOUS = 1;
    static final int MODE_PAGING = 2;
    static final int MODE_LEAP = 3;

    /** Screen extents per second at speed 0 and at speed 100. */
    static final float MIN_SPEED_SCREENS = 0.05f;
    static final float MAX_SPEED_SCREENS = 1.5f;
    /** Target duration of one continuous stroke. */
    static final int STROKE_MS = 500;
    /** The longest continuous stroke, as a share of the screen extent. */
    static final float MAX_STROKE_SCREENS = 0.4f;
    /**
     * Lower bound in ms on a swipe's duration.
     */
    static final int MIN_DURATION_MS = 50;
    /**
     * Number of swipes a leap sends before it ends.
     */
    static final int LEAP_FLINGS = 3;
    static final int LEAP_FLING_MS = 60;
    static final float LEAP_FLING_SCREENS = 0.6f;
    /** Paging moves one screen extent in this many ms; shorter pages take proportionally less. */
    static final int PAGE_MS = 1000;

    private Context mContext;
    private AccessibilityService mService;
    private Handler mHandler;
    private WeakArrayList<Listener> mListeners;

    /**
     * Set only by a successful start and cleared by stop; commands are dropped while it is false.
     */
    private boolean mStarted;
    private Point mStartPosition;
    /**
     * Mid speed by default, which is 0.05 + 1.45 × 0.5 = 0.775 screens per second.
     */
    private int mSpeed = 50;
    private Eventor.PagingMode mPagingMode = Eventor.PagingMode.NONE;
    private int mPagingDelayMs = 500;
    private boolean mInfinitePaging = true;
    private int mTimeoutMs = 0;

    // The running session; a callback of an older session (a higher number replaced it) is ignored.
    private int mSession = 0;
    private int mMode = MODE_NONE;
    private Eventor.Direction mDirection;
    /**
     * Flings left in the running leap; dispatchNext decrements it for each swipe.
     */
    private int mLeapsLeft;

    public ScrollInjector(Context context, AccessibilityService service) {
        mContext = context;
        mService = service;
        mListeners = new WeakArrayList<>();
        // Callbacks and delayed tasks run on the main thread, while the public methods take the
        // lock, so they may be called from any thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public interface Listener {
        void onScrollStopped();
        void onScrollStarted();
    }

    public void addListener(Listener l) {
        mListeners.addUnique(l);
    }

    public void removeListener(Listener l) {
        mListeners.remove(l);
    }

    /**
     * Throws when gestures cannot be dispatched: no connected service or an API below 24.
     */
    public synchronized void start() {
        if (mService == null)
            throw new IllegalStateException("Accessibility service is not connected");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            throw new IllegalStateException("Gesture dispatch needs API 24");
        mStarted = true;
    }

    public void stop() {
        boolean wasScrolling;
        synchronized (this) {
            mStarted = false;
            // Listeners are notified only after the lock is released, and only if a session was
            // actually running.
            wasScrolling = endSession();
        }
        if (wasScrolling)
            notifyStopped();
    }

    public synchronized boolean isScrolling() {
        return mMode != MODE_NONE;
    }

    public synchronized void setScrollStartPosition(Point p) {
        mStartPosition = p == null ? null : new Point(p);
    }

    /**
     * 0 (slowest) to 100 (fastest).
     */
    public synchronized void setScrollSpeed(int speed) {
        mSpeed = Math.max(0, Math.min(100, speed));
    }

    public synchronized void setPagingParams(Eventor.PagingMode mode, int pagingDelayMs, boolean infinite) {
        mPagingMode = mode;
        // A negative delay becomes 0, so the next page is queued at once.
        mPagingDelayMs = Math.max(0, pagingDelayMs);
        mInfinitePaging = infinite;
    }

    /**
     * 0 means no timeout.
     */
    public synchronized void setScrollTimeout(int ms) {
        mTimeoutMs = Math.max(0, ms);
    }

    public void startScrolling(Eventor.Direction dir) {
        startSession(MODE_CONTINUOUS, dir);
    }

    public void startPaging(Eventor.Direction dir) {
        startSession(MODE_PAGING, dir);
    }

    public void leap(Eventor.Direction dir) {
        startSession(MODE_LEAP, dir);
    }

    private void startSession(int mode, Eventor.Direction dir) {
        boolean replaced;
        boolean started = false;
        synchronized (this) {
            if (!mStarted) {
                LogHelper.log(TAG, "not started, command ignored");
                return;
            }
            // Any running session ends first, so its pending callbacks and tasks are ignored from
            // here on.
            replaced = endSession();
            mMode = mode;
            mDirection = dir;
            // Reset for every session, though only leaps read it.
            mLeapsLeft = LEAP_FLINGS;
            // The first swipe goes out inside the lock. If the service refuses it, the session
            // ends at once and no listener hears that it started.
            if (dispatchNext(mSession)) {
                started = true;
                // Posted after endSession cleared the handler, so this timeout can only stop this
                // session.
                if (mTimeoutMs > 0)
                    mHandler.postDelayed(new TimeoutTask(this, mSession), mTimeoutMs);
            } else {
                endSession();
            }
        }
        // A replaced session is reported stopped before the new one is reported started.
        if (replaced)
            notifyStopped();
        if (started)
            notifyStarted();
    }

    /**
     * Ends the running session under the lock; returns whether one was running. The caller
     * notifies the listeners after leaving the lock.
     */
    private boolean endSession() {
        boolean wasRunning = mMode != MODE_NONE;
        // Bumping the number is what makes callbacks already handed to the service stale.
        mSession++;
        mMode = MODE_NONE;
        // Removes the pending page and timeout tasks of the ended session.
        mHandler.removeCallbacksAndMessages(null);
        return wasRunning;
    }

    private void stopSession(int session) {
        boolean stopped = false;
        synchronized (this) {
            // A stale session number, or a session that already ended, does nothing.
            if (session == mSession && mMode != MODE_NONE)
                stopped = endSession();
        }
        if (stopped)
            notifyStopped();
    }

    void onGestureCompleted(int session) {
        boolean ended = false;
        synchronized (this) {
            if (session != mSession || mMode == MODE_NONE)
                return;
            if (mMode == MODE_CONTINUOUS) {
                // Continuous mode has no end of its own: it chains swipes until stopped, timed
                // out, cancelled or refused.
                ended = !dispatchNext(session);
            } else if (mMode == MODE_LEAP) {
                // mLeapsLeft drops when each fling is dispatched, so with LEAP_FLINGS 3 the third
                // completion ends the leap.
                ended = mLeapsLeft <= 0 || !dispatchNext(session);
            } else if (mMode == MODE_PAGING) {
                // Without infinite paging, a single page ends the session.
                if (mInfinitePaging)
                    mHandler.postDelayed(new NextPageTask(this, session), mPagingDelayMs);
                else
                    ended = true;
            }
            if (ended)
                endSession();
        }
        if (ended)
            notifyStopped();
    }

    void onNextPage(int session) {
        boolean ended = false;
        synchronized (this) {
            if (session != mSession || mMode != MODE_PAGING)
                return;
            if (!dispatchNext(session)) {
                endSession();
                ended = true;
            }
        }
        if (ended)
            notifyStopped();
    }

    /**
     * Dispatches the session's next swipe; false when the service refused it.
     */
    private boolean dispatchNext(int session) {
        // Any direction other than UP or DOWN counts as horizontal.
        boolean vertical = mDirection == Eventor.Direction.UP || mDirection == Eventor.Direction.DOWN;
        // Gestures use whole-screen coordinates.
        Size screen = DisplayHelper.getScreenSize(mContext);
        int extent = vertical ? screen.height : screen.width;
        Point start = getStartPosition(screen);
        // The start coordinate along the scroll axis.
        int from = vertical ? start.y : start.x;
        // DOWN and RIGHT move the finger towards lower coordinates.
        int sign = (mDirection == Eventor.Direction.DOWN || mDirection == Eventor.Direction.RIGHT) ? -1 : 1;
        // Keeps every point of the swipe at least one pixel inside the screen.
        int margin = 1;

        int length;
        long duration;
        if (mMode == MODE_CONTINUOUS) {
            // Example: an extent of 2000 px at speed 50 gives 2000 × 0.775 / 1000 = 1.55 px per
            // ms.
            float pxPerMs = extent * speedScreensPerSec() / 1000f;
            // The distance the finger can travel from the start towards the screen edge it moves
            // to.
            int room = sign < 0 ? from - margin : extent - margin - from;
            int minLength = Math.min(3 * ViewConfiguration.get(mContext).getScaledTouchSlop(), room);
            length = (int) (pxPerMs * STROKE_MS);
            // Continuing the example: 1.55 × 500 = 775 px, capped at 0.4 × 2000 = 800 and at room;
            // going down from the centre 1000 leaves room 999, so the stroke is 775 px. The
            // minimum of three touch slops beats both caps but never exceeds room.
            length = Math.max(minLength, Math.min(length, Math.min(room, (int) (extent * MAX_STROKE_SCREENS))));
            // Derived from the clamped length, so a shortened stroke keeps the same speed: 775 /
            // 1.55 gives 500 ms.
            duration = (long) (length / pxPerMs);
        } else {
            float share;
            if (mMode == MODE_LEAP) {
                share = LEAP_FLING_SCREENS;
            } else if (mPagingMode == Eventor.PagingMode.QUARTER) {
                share = 0.25f;
            } else if (mPagingMode == Eventor.PagingMode.HALF) {
                share = 0.5f;
            } else {
                share = 1f;
            }
            // Example: with extent 2000, half paging gives 1000 px, and full paging gives 1998 px
            // after the margins.
            length = Math.min((int) (extent * share), extent - 2 * margin);
            // Paging time scales with length, so 1000 px of 2000 take 500 ms.
            duration = mMode == MODE_LEAP ? LEAP_FLING_MS : (long) PAGE_MS * length / extent;
            // The swipe is centred on the start position and kept on the screen.
            from = from - sign * length / 2;
            from = Math.max(margin, Math.min(from, extent - margin));
            int to = from + sign * length;
            // When the end would leave the screen, the whole swipe shifts back in and keeps its
            // length.
            if (to < margin)
                from += margin - to;
            else if (to > extent - margin)
                from -= to - (extent - margin);
        }
        // A zero length, as from a continuous start already at the edge it moves to, leaves
        // nothing to swipe and ends the session.
        if (length <= 0)
            return false;
        // Clamped between 50 ms and the longest gesture the platform allows.
        duration = Math.max(MIN_DURATION_MS, Math.min(duration, GestureDescription.getMaxGestureDuration()));

        Path path = new Path();
        if (vertical) {
            path.moveTo(start.x, from);
            path.lineTo(start.x, from + sign * length);
        } else {
            path.moveTo(from, start.y);
            path.lineTo(from + sign * length, start.y);
        }
        // Counted at dispatch time, so onGestureCompleted can end the leap once the count reaches
        // 0.
        if (mMode == MODE_LEAP)
            mLeapsLeft--;

        try {
            GestureDescription gesture = new GestureDescription.Builder()
                    .addStroke(new GestureDescription.StrokeDescription(path, 0, duration))
                    .build();
            // The callback is bound to this session number, and passing mHandler makes it run on
            // the main thread.
            return mService.dispatchGesture(gesture, new GestureCallback(this, session), mHandler);
        } catch (Exception e) {
            LogHelper.logx(e);
            return false;
        }
    }

    private float speedScreensPerSec() {
        // Linear in speed: 0 gives 0.05, and 100 gives 1.5 screens per second.
        return MIN_SPEED_SCREENS + (MAX_SPEED_SCREENS - MIN_SPEED_SCREENS) * mSpeed / 100f;
    }

    /**
     * The set position, or the screen centre while none is set.
     */
    private Point getStartPosition(Size screen) {
        // Zero or negative coordinates count as unset, so a position on the top or left screen
        // edge falls back to the centre.
        if (mStartPosition == null || mStartPosition.x <= 0 || mStartPosition.y <= 0)
            return new Point(screen.width / 2, screen.height / 2);
        // Clamped to the last pixel, so a position beyond the screen stays on it.
        return new Point(Math.min(mStartPosition.x, screen.width - 1),
                Math.min(mStartPosition.y, screen.height - 1));
    }

    private void notifyStarted() {
        for (Listener l : mListeners)
            l.onScrollStarted();
    }

    private void notifyStopped() {
        for (Listener l : mListeners)
            l.onScrollStopped();
    }

    /**
     * Holds the injector weakly and the session by number, so a collected injector or a replaced
     * session ignores the result.
     */
    static class GestureCallback extends AccessibilityService.GestureResultCallback {
        WeakReference<ScrollInjector> outerPtr;
        int session;

        GestureCallback(ScrollInjector o, int session) {
            outerPtr = new WeakReference<>(o);
            this.session = session;
        }

        @Override
        public void onCompleted(GestureDescription gestureDescription) {
            ScrollInjector outer = outerPtr.get();
            if (outer != null)
                outer.onGestureCompleted(session);
        }

        /**
         * A cancelled gesture means the user touched the screen, so scrolling stops.
         */
        @Override
        public void onCancelled(GestureDescription gestureDescription) {
            ScrollInjector outer = outerPtr.get();
            if (outer != null)
                outer.stopSession(session);
        }
    }

    /**
     * Posted on the main handler by onGestureCompleted; endSession removes it, and onNextPage
     * ignores it if its session is stale.
     */
    static class NextPageTask implements Runnable {
        WeakReference<ScrollInjector> outerPtr;
        int session;

        NextPageTask(ScrollInjector o, int session) {
            outerPtr = new WeakReference<>(o);
            this.session = session;
        }

        @Override
        public void run() {
            ScrollInjector outer = outerPtr.get();
            if (outer != null)
                outer.onNextPage(session);
        }
    }

    /**
     * Posted by startSession. It stops only the session it was made for, because the stop goes
     * through stopSession with the stored number.
     */
    static class TimeoutTask implements Runnable {
        WeakReference<ScrollInjector> outerPtr;
        int session;

        TimeoutTask(ScrollInjector o, int session) {
            outerPtr = new WeakReference<>(o);
            this.session = session;
        }

        @Override
        public void run() {
            ScrollInjector outer = outerPtr.get();
            if (outer != null)
                outer.stopSession(session);
        }
    }
}
