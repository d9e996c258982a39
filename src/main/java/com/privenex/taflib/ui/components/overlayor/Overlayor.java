/*
 * Keeps one content window and at most one pinned window attached through the window manager, and
 * switches between them as the user drags and taps. setContentView wraps the content in a
 * DragFrame, and show adds that frame as an overlay window. The frame's touch handling feeds
 * onFrameTouch, which moves the window through moveTo and, on a drop, may call pinTo to swap in an
 * edge view. A PinnedTouchListener on the pinned view calls unpin on release, which adds the frame
 * again at the pinned edge. mIsShown, mFrameAdded, mAddedPinnedView and mPinned together record
 * which window is attached at any moment.
 */
package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a content view as a system overlay window. A touch that starts on one of the drag handles
 * moves the window once it passes the touch slop; every other touch reaches the content's views.
 * Dropped within the pin sensitivity of an enabled screen edge, the content is replaced by that
 * edge's pinned view, and a tap on the pinned view brings the content back.
 * Every method except the constructor must run on the UI thread.
 */
public class Overlayor {

    /**
     * Values of mPinned: which edge view, if any, currently stands in for the content window.
     */
    static final int PIN_NONE = 0;
    static final int PIN_LEFT = 1;
    static final int PIN_RIGHT = 2;

    private Context mContext;
    private WindowManager mWindowManager;
    /**
     * Minimum finger travel in pixels, scaled to the display density, before a touch on a drag
     * handle becomes a drag.
     */
    private int mTouchSlop;

    /**
     * Root view of the content window. setContentView creates it and release drops it, and show
     * does nothing while it is null.
     */
    private DragFrame mFrame;
    private ViewGroup mContentView;
    /**
     * Views that start a drag, compared by identity in isOnDragHandle; always a private list and
     * never null.
     */
    private List<View> mDragHandles;
    /**
     * Layout of the content window, created again by each show. Its x and y keep the last position
     * while pinned and after hide.
     */
    private WindowManager.LayoutParams mParams;

    private View mLeftPinnedView;
    private View mRightPinnedView;
    private boolean mLeftPinning, mRightPinning;
    private float mLeftPinSensitivity, mRightPinSensitivity;
    private View.OnTouchListener mPinnedViewTouchListener;
    /**
     * Layout of the pinned window. Its x stays 0, so the edge gravity puts the view flush against
     * its side, and its y copies the content's y.
     */
    private WindowManager.LayoutParams mPinnedParams;
    /**
     * Only set by a successful pinTo and reset by removePinnedWindow, so it is non-zero only while
     * a pinned window is attached.
     */
    private int mPinned = PIN_NONE;
    /**
     * The pinned view actually attached, kept so that removal targets that view even if the left
     * or right view is replaced meanwhile.
     */
    private View mAddedPinnedView;
    /**
     * Whether mFrame is attached; false while pinned, after hide, or when adding it failed.
     */
    private boolean mFrameAdded;

    private boolean mIsShown;
    private WeakArrayList<OverlayorListener> mListeners;

    // Touch-drag state.
    private boolean mDragCandidate, mDragging;
    /**
     * Finger position in screen coordinates and window position at ACTION_DOWN. Moves are computed
     * from these rather than accumulated, so rounding does not drift.
     */
    private float mDownRawX, mDownRawY;
    private int mDownPosX, mDownPosY;

    /**
     * Only stores what it needs, so it can be built on any thread.
     */
    public Overlayor(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mListeners = new WeakArrayList<>();
        mDragHandles = new ArrayList<>();
    }

    public void setContentView(ViewGroup view) {
        // The frame is built once and reused when the content changes, so a shown window keeps its
        // root view.
        if (mFrame == null)
            mFrame = new DragFrame(mContext, this);
        // Detaches the previous content so the frame holds only one child.
        if (mContentView != null)
            mFrame.removeView(mContentView);
        mContentView = view;
        // A view can have only one parent, and addView throws if it already has one.
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        // Wrapped size lets the window, itself WRAP_CONTENT, shrink to fit the content.
        mFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setDragHandles(List<View> handles) {
        // Copied so that later changes to the caller's list do not alter which views drag; null
        // clears all handles.
        mDragHandles = handles != null ? new ArrayList<>(handles) : new ArrayList<View>();
    }

    public void resetTouchDrag() {
        // With the candidate flag cleared, the remaining moves of the current gesture no longer
        // move the window until the next ACTION_DOWN.
        mDragCandidate = false;
        mDragging = false;
    }

    public void setLeftPinnedView(View view) {
        mLeftPinnedView = view;
    }

    public void setRightPinnedView(View view) {
        mRightPinnedView = view;
    }

    public void enableLeftPinning(boolean enable) {
        mLeftPinning = enable;
    }

    public void enableRightPinning(boolean enable) {
        mRightPinning = enable;
    }

    /**
     * A fraction of the screen width: 0.1f pins a drop whose left edge is within the left tenth.
     */
    public void setLeftPinSensitivity(float sensitivity) {
        mLeftPinSensitivity = sensitivity;
    }

    public void setRightPinSensitivity(float sensitivity) {
        mRightPinSensitivity = sensitivity;
    }

    /**
     * Called first for every touch on a pinned view; the tap that restores the content still
     * happens whatever it returns.
     */
    public void setPinnedViewTouchListener(View.OnTouchListener listener) {
        mPinnedViewTouchListener = listener;
    }

    public void addListener(OverlayorListener l) {
        mListeners.addUnique(l);
    }

    public void removeListener(OverlayorListener l) {
        mListeners.remove(l);
    }

    /**
     * Adds the content window with its top-left corner at (x, y) in screen pixels.
     */
    public void show(int x, int y) {
        // A second show while shown is ignored, and so is a show before setContentView.
        if (mIsShown || mFrame == null)
            return;
        // Negative coordinates are clamped to 0 here. The far edges are clamped only later, by
        // moveTo, because the frame has no size before layout.
        mParams = createParams(Math.max(0, x), Math.max(0, y));
        // When adding fails, no state changes and listeners hear nothing, so the overlay stays
        // hidden.
        if (addWindow(mFrame, mParams)) {
            mFrameAdded = true;
            mIsShown = true;
            // A fresh show always starts unpinned.
            mPinned = PIN_NONE;
            notifyPositionChanged();
        }
    }

    /**
     * Listeners get onPreHide while the windows are still shown, so getPosition is valid there.
     */
    public void hide() {
        if (!mIsShown)
            return;
        for (OverlayorListener l : mListeners)
            l.onPreHide();

        // Both removals run because either window may be the attached one; each does nothing for a
        // window that is not attached.
        removeFrameWindow();
        removePinnedWindow();
        resetTouchDrag();
        mIsShown = false;
    }

    /**
     * Drops the views, handles and listeners; the next show needs setContentView again.
     */
    public void release() {
        // hide runs first so that the windows are detached before the frame and the content are
        // let go.
        hide();
        if (mFrame != null && mContentView != null)
            mFrame.removeView(mContentView);
        mContentView = null;
        mFrame = null;
        mDragHandles = new ArrayList<>();
        mLeftPinnedView = null;
        mRightPinnedView = null;
        mPinnedViewTouchListener = null;
        mListeners.clear();
    }

    /**
     * The content window's top-left corner, also while pinned; null before the first show.
     */
    public Point getPosition() {
        if (mParams == null)
            return null;
        return new Point(mParams.x, mParams.y);
    }

    /**
     * Clamps the position so the whole frame stays on the screen. Example: widthPixels 1080 and
     * frame width 200 give maxX 880, so moveTo(1000, y) sets x to 880. Before layout the frame
     * width is 0, and only the screen width bounds x.
     */
    public void moveTo(int x, int y) {
        if (mParams == null)
            return;
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int maxX = mFrame != null && mFrame.getWidth() > 0 ? dm.widthPixels - mFrame.getWidth() : dm.widthPixels;
        int maxY = mFrame != null && mFrame.getHeight() > 0 ? dm.heightPixels - mFrame.getHeight() : dm.heightPixels;
        // The inner max(0, …) covers a frame wider than the screen, which puts x at 0.
        mParams.x = Math.max(0, Math.min(x, Math.max(0, maxX)));
        mParams.y = Math.max(0, Math.min(y, Math.max(0, maxY)));
        // While pinned or hidden, only the stored position changes; it takes effect when the frame
        // is next added.
        if (mFrameAdded) {
            try {
                mWindowManager.updateViewLayout(mFrame, mParams);
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
        // Listeners are notified even when the window update failed or no window is attached.
        notifyPositionChanged();
    }

    /**
     * Pins the content to the nearer enabled edge.
     */
    public void pin() {
        // Ignored while hidden or already pinned.
        if (!mIsShown || mPinned != PIN_NONE)
            return;
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // Compares the frame's centre with the screen's centre. Example: screen 1080, x 300 and
        // width 200 give 400 < 540, so the left edge is nearer.
        boolean nearLeft = mParams.x + mFrame.getWidth() / 2 < screenWidth / 2;
        // Left also wins when right pinning is off, even for a frame nearer the right. Right is
        // tried only when left was not chosen, including when no left view is set.
        if (mLeftPinning && mLeftPinnedView != null && (nearLeft || !mRightPinning))
            pinTo(PIN_LEFT);
        else if (mRightPinning && mRightPinnedView != null)
            pinTo(PIN_RIGHT);
    }

    private void pinTo(int side) {
        // Both callers check that the chosen side's view is set before calling.
        final View pinned = side == PIN_LEFT ? mLeftPinnedView : mRightPinnedView;
        // A view with a ViewGroup parent is detached first, since the root view of a window must
        // have no parent.
        if (pinned.getParent() instanceof ViewGroup)
            ((ViewGroup) pinned.getParent()).removeView(pinned);
        // Set on every pin, replacing any touch listener the caller had put on this view.
        pinned.setOnTouchListener(new PinnedTouchListener(this));

        // Keeps the pinned view at the same height on the screen as the content window.
        mPinnedParams = createParams(0, mParams.y);
        mPinnedParams.gravity = Gravity.TOP | (side == PIN_LEFT ? Gravity.LEFT : Gravity.RIGHT);
        // The pinned window is added before the frame is removed, so a failed add leaves the
        // content shown and mPinned at PIN_NONE.
        if (addWindow(pinned, mPinnedParams)) {
            mAddedPinnedView = pinned;
            removeFrameWindow();
            mPinned = side;
        }
    }

    private void unpin() {
        if (mPinned == PIN_NONE)
            return;
        int side = mPinned;
        // This resets mPinned, which is why the side is saved above first.
        removePinnedWindow();
        // The content comes back touching the edge it was pinned to.
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // Example: screen 1080 and frame width 200 bring right-pinned content back at x 880.
        mParams.x = side == PIN_LEFT ? 0 : Math.max(0, screenWidth - mFrame.getWidth());
        // Records whether the frame is attached again; the pinned window is gone either way.
        mFrameAdded = addWindow(mFrame, mParams);
        notifyPositionChanged();
    }

    private void removePinnedWindow() {
        if (mAddedPinnedView != null)
            removeWindow(mAddedPinnedView);
        mAddedPinnedView = null;
        // Also clears the pin state, so both hide and unpin leave mPinned at PIN_NONE.
        mPinned = PIN_NONE;
    }

    private void removeFrameWindow() {
        if (mFrameAdded)
            removeWindow(mFrame);
        mFrameAdded = false;
    }

    /**
     * Returns false instead of throwing, so callers can skip their state changes when the window
     * manager refuses the view.
     */
    private boolean addWindow(View v, WindowManager.LayoutParams params) {
        try {
            mWindowManager.addView(v, params);
            return true;
        } catch (Exception e) {
            // For example without the overlay permission.
            LogHelper.logx(e);
            return false;
        }
    }

    private void removeWindow(View v) {
        try {
            // removeViewImmediate detaches synchronously, so the view can be added again at once,
            // as pinTo and unpin do.
            mWindowManager.removeViewImmediate(v);
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    private WindowManager.LayoutParams createParams(int x, int y) {
        int type;
        // TYPE_APPLICATION_OVERLAY is required from Android O on; older releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            type = WindowManager.LayoutParams.TYPE_PHONE;

        // Not focusable, so key input keeps going to the app behind. Layout in screen lets x and y
        // be measured from the screen corner.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // With top-left gravity, x and y give the window's top-left corner in pixels.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = x;
        params.y = y;
        return params;
    }

    private void notifyPositionChanged() {
        for (OverlayorListener l : mListeners)
            l.onPositionChanged();
    }

    /**
     * True when the innermost view under (x, y) (frame coordinates) is a drag handle, or lies in a
     * handle without a clickable view in between.
     */
    private boolean isOnDragHandle(float x, float y) {
        // With no handles, a touch never drags.
        if (mContentView == null || mDragHandles.isEmpty())
            return false;
        // Maps the point in frame coordinates down to the deepest visible view under it.
        View v = findViewAt(mFrame, (int) x, (int) y);
        while (v != null && v != mFrame) {
            if (mDragHandles.contains(v))
                return true;
            // A clickable view between the hit view and a handle keeps the touch, so a button
            // inside a handle still clicks.
            if (v.isClickable())
                return false;
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return false;
    }

    private static View findViewAt(View v, int x, int y) {
        // Coordinates are local to v. A point outside its bounds, or in an invisible or gone view,
        // is a miss.
        if (v.getVisibility() != View.VISIBLE || x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight())
            return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are tried from last to first, because the last child is drawn on top.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View c = g.getChildAt(i);
                // Converts to the child's coordinates by adding the parent's scroll and
                // subtracting the child's offset. Example: x 50 with scrollX 0 and child left 30
                // gives 20.
                View hit = findViewAt(c, x + v.getScrollX() - c.getLeft(), y + v.getScrollY() - c.getTop());
                if (hit != null)
                    return hit;
            }
        }
        // No child contains the point, so v itself is the innermost hit.
        return v;
    }

    /**
     * Returns true once the touch has become a drag, so the frame takes over the gesture.
     */
    boolean onFrameTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every down resets the drag and records the start, even when the touch is not on
                // a handle.
                mDragging = false;
                mDragCandidate = isOnDragHandle(ev.getX(), ev.getY());
                mDownRawX = ev.getRawX();
                mDownRawY = ev.getRawY();
                mDownPosX = mParams != null ? mParams.x : 0;
                mDownPosY = mParams != null ? mParams.y : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragCandidate)
                    break;
                float dx = ev.getRawX() - mDownRawX;
                float dy = ev.getRawY() - mDownRawY;
                // Example: slop 24 px and a move of dx 15, dy 20 give a distance of 25, which
                // starts the drag. Once started, it stays a drag until up or cancel.
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop)
                    mDragging = true;
                if (mDragging)
                    moveTo(mDownPosX + (int) dx, mDownPosY + (int) dy);
                break;
            case MotionEvent.ACTION_UP:
                // Read before resetTouchDrag clears it.
                boolean dropped = mDragging;
                resetTouchDrag();
                if (dropped) {
                    onDrop();
                    // Returning true for a drop makes DragFrame keep the up event for itself.
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                resetTouchDrag();
                break;
        }
        // True while dragging, which makes onInterceptTouchEvent take the gesture from the child
        // views.
        return mDragging;
    }

    private void onDrop() {
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // Left pins when the frame's left edge is within the sensitivity share of the width; width
        // 1080 and 0.1 pin at x ≤ 108. Right pins when the right edge reaches (1 − sensitivity) of
        // the width; with 0.1 that is at least 972. Left is tested first, so it wins when both
        // match.
        if (mLeftPinning && mLeftPinnedView != null && mParams.x <= screenWidth * mLeftPinSensitivity)
            pinTo(PIN_LEFT);
        else if (mRightPinning && mRightPinnedView != null
                && mParams.x + mFrame.getWidth() >= screenWidth * (1f - mRightPinSensitivity))
            pinTo(PIN_RIGHT);
    }

    /**
     * The window's root: it watches every touch and takes over the ones that turn into a drag.
     */
    static class DragFrame extends FrameLayout {
        /**
         * Weak, so the frame does not keep its Overlayor reachable; once that is collected,
         * touches pass through.
         */
        WeakReference<Overlayor> outerPtr;

        DragFrame(Context context, Overlayor o) {
            super(context);
            outerPtr = new WeakReference<>(o);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            Overlayor outer = outerPtr.get();
            // Every event of every gesture passes here before the children see it.
            return outer != null && outer.onFrameTouch(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            Overlayor outer = outerPtr.get();
            if (outer == null)
                return false;
            // Reached when no child took the touch, or after interception.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A down reaches here only when no child took it. Claiming it on a handle lets the
                // rest of the gesture arrive here; otherwise the touch goes no further in this
                // window.
                outer.onFrameTouch(ev);
                return outer.mDragCandidate;
            }
            // Later events of a claimed or intercepted gesture keep feeding the drag logic.
            outer.onFrameTouch(ev);
            return true;
        }
    }

    static class PinnedTouchListener implements View.OnTouchListener {
        WeakReference<Overlayor> outerPtr;

        PinnedTouchListener(Overlayor o) {
            outerPtr = new WeakReference<>(o);
        }

        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            Overlayor outer = outerPtr.get();
            if (outer == null)
                return false;
            if (outer.mPinnedViewTouchListener != null)
                outer.mPinnedViewTouchListener.onTouch(view, ev);
            // Any release restores the content, even after the finger has moved off the view.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP)
                outer.unpin();
            // Consuming the down makes the view receive the rest of the gesture, including the up.
            return true;
        }
    }

    /**
     * Both callbacks do nothing by default; subclasses override the ones they need.
     */
    public static class OverlayorListener {
        public void onPreHide() {
        }

        public void onPositionChanged() {
        }
    }
}
