/*
 * A full-screen overlay that lets the user pick a point on the screen by dragging a plus-shaped
 * marker with a hand image beneath it. start stores the requested point and a listener, then shows
 * the view. After the next layout pass, onViewLoaded reads the overlay's screen offset and places
 * the marker. A touch that starts on the marker or the hand drags both, clamped inside the view. A
 * tap anywhere else reports the marker's centre, in screen coordinates, to the listener and hides
 * the view. The back key reports a cancel. Public methods take and return screen coordinates,
 * while the private ones work in layout margins within this view.
 */
package com.privenex.automaticscroll.prefs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privenex.automaticscroll.R;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ViewHelper;

public class AreaSelectorView extends RelativeLayout {
    public static String TAG = AreaSelectorView.class.getSimpleName();
    protected Context mContext;
    private boolean mIsVisible = false;

    private ImageView mPositionPointerHand;
    private PlusView mPositionPointerPlus;

    /**
     * The marker size, taken from the selector drawable's intrinsic width and used for both sides,
     * so the marker is square.
     */
    private int mPositionPointerPlusWidth;
    private int mPositionPointerPlusHeight;
    /**
     * The screen point requested in start, held until layout has provided the overlay offset
     * needed to place it.
     */
    private int mPositionPointerPlusX;
    private int mPositionPointerPlusY;

    /**
     * True while a drag that began on the marker or the hand is in progress; it decides whether
     * the next release ends a drag or counts as a tap.
     */
    private boolean mIsPositionPointerMoving = false;
    /**
     * The offset of the touch from the marker's top-left corner at the start of a drag.
     * movePositionPointer subtracts it so the marker does not jump under the finger.
     */
    private int mPositionPointerHandlerDx = 0;
    private int mPositionPointerHandlerDy = 0;
    private Region mPositionPointerRegion = null;
    private Region mPositionPointerPlusRegion = null;
    /**
     * The screen position of this view's top-left corner, set in onViewLoaded; it stays at 0,0
     * until then.
     */
    private Point mOverlayScreenLocation;
    protected PositionListener mListener = null;
    private boolean mIsPositionPointerStarted = false;

    public static class PositionListener {
        public void onPositionChanged(Point location) {};
        public void onCancel() {};
    };



    public AreaSelectorView(Context context) {
        super(context);
        mContext = context;
        initView();

    }

    public AreaSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public AreaSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }


    void initView() {

        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT ,
                LinearLayout.LayoutParams.MATCH_PARENT);

        this.setLayoutParams(llLayoutParams);
        initPositionPointer();

        this.setFocusable(true); 
        this.setFocusableInTouchMode(true);
        this.setClickable(true); // must, to intercept touch events

        // Hidden until start is called.
        setVisibility(View.GONE);

        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final int action = event.getAction();
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        onTouchDown( x,  y);
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        onMove( x,  y);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        onTouchUp( x,  y);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        break;
                    }
                }
                // Returning false passes the event on to onTouchEvent, which consumes it because
                // the view is clickable, so MOVE and UP events keep arriving after DOWN.
                return false;
            }
        });

        mOverlayScreenLocation = new Point();

    }


    void initPositionPointer() {
        Drawable d = ResHelper.getResDrawable(mContext, R.drawable.ic_scroll_area_selector);

        mPositionPointerPlusWidth = d.getIntrinsicWidth();
        mPositionPointerPlusHeight = mPositionPointerPlusWidth;
        mPositionPointerPlus = new PlusView(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                mPositionPointerPlusWidth,
                mPositionPointerPlusHeight);
        ViewHelper.setBackgroundOnUi(mContext, mPositionPointerPlus, ResHelper.getResDrawable(mContext, R.drawable.area_pointer_bg));

        addView(mPositionPointerPlus, layoutParams);


        RelativeLayout.LayoutParams handLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // This runs before any layout, so the plus view still measures 0 by 0 and the hand starts
        // at the top-left; movePositionPointer later sets the real margins.
        handLayoutParams.topMargin = mPositionPointerPlus.getHeight();
        handLayoutParams.leftMargin = mPositionPointerPlus.getWidth();


        mPositionPointerHand = new ImageView(mContext);
        ViewHelper.setBackgroundOnUi(mContext, mPositionPointerHand, ResHelper.getResDrawable(mContext, R.drawable.ic_area_pointer));
        addView(mPositionPointerHand, handLayoutParams);
    }


    /**
     * Converts a screen point to the marker's top-left margin by subtracting half the marker size
     * and the overlay's screen offset. For example, size 40, offset (0,50) and point (200,300)
     * give margins (180,230).
     */
    public void  setPositionPointer(int x, int y) {
        movePositionPointer(x - (mPositionPointerPlusWidth/2 + mOverlayScreenLocation.x), y - (mPositionPointerPlusHeight/2 +mOverlayScreenLocation.y));
    }

    /**
     * The inverse of setPositionPointer: margins plus overlay offset plus half the size give the
     * marker's centre on screen. With the numbers above, margins (180,230) return (200,300).
     */
    public Point getPositionPointer() {
        Point point =  getPositionPointerPlusPosition();
        point.x += mOverlayScreenLocation.x + mPositionPointerPlusWidth/2;
        point.y += mOverlayScreenLocation.y + mPositionPointerPlusHeight/2;
        return point;
    }


    /**
     * The drag offsets are reset so that the first placement made through setPositionPointer is
     * not shifted by an earlier drag.
     */
    synchronized public void start(int x, int y, PositionListener listener) {



        LogHelper.log(" start :" +x+" ,"+y);
        mListener = listener;

        mPositionPointerHandlerDx = 0;
        mPositionPointerHandlerDy = 0;

        mPositionPointerPlusX = x;
        mPositionPointerPlusY = y;


        mIsPositionPointerStarted = true;


        final AreaSelectorView view = this;
        ViewTreeObserver vto = getViewTreeObserver();
        // Placement waits for the first layout after the view becomes visible, because only then
        // are the screen offset and the view size used for clamping valid. The listener removes
        // itself, so it runs once per start.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {

                ViewHelper.removeOnGlobalLayoutListener(view, this);
                onViewLoaded();
            }

        });

        setVisibility(View.VISIBLE);
    }


    /**
     * Clearing the listener means a later tap or back key reports nothing.
     */
    synchronized public void end() {
        setVisibility(View.GONE);
        mListener = null;
        mIsPositionPointerStarted = false;
    }

    synchronized public boolean isStarted() {
        return  mIsPositionPointerStarted;
    }


    /**
     * x and y are touch coordinates within this view, and the drag offset turns them into the
     * marker's top-left corner. Clamping keeps the marker fully inside the view; for example, with
     * height 1000 and a 40-pixel marker, a top of 980 becomes 960. The hand is then placed
     * directly below the marker, sharing its left edge.
     */
    private void movePositionPointer(int x, int y) {
        RelativeLayout.LayoutParams layoutParams  = (RelativeLayout.LayoutParams) mPositionPointerPlus.getLayoutParams();

        int top = y - mPositionPointerHandlerDy;
        int left = x - mPositionPointerHandlerDx;

        if(top < 0) top =0;
        if(top  + mPositionPointerPlusHeight>= this.getHeight()) top = this.getHeight()-mPositionPointerPlusHeight;

        if(left < 0) left = 0;
        if(left  + mPositionPointerPlusWidth>= this.getWidth()) left = this.getWidth()-mPositionPointerPlusWidth;

        layoutParams.leftMargin =  left;
        layoutParams.topMargin = top;
        updateViewLayout(mPositionPointerPlus, layoutParams);

        layoutParams  = (RelativeLayout.LayoutParams) mPositionPointerHand.getLayoutParams();
        layoutParams.topMargin = top + mPositionPointerPlusHeight;
        layoutParams.leftMargin =  left;
        updateViewLayout(mPositionPointerHand, layoutParams);
    }

    private void onViewLoaded() {


        LogHelper.log(TAG, "onViewLoaded");

        // The view's absolute screen position is needed because start and the listener use screen
        // coordinates, while margins are relative to this view.
        int[] pos = new int[2];
        getLocationOnScreen(pos);
        mOverlayScreenLocation.x = pos[0];
        mOverlayScreenLocation.y = pos[1];

        setPositionPointer(mPositionPointerPlusX, mPositionPointerPlusY);

    }

    private void onViewUnloaded() {
        LogHelper.log(TAG, "onViewUnloaded");


    }

    /**
     * A hit test against the current margins of both children. The regions are rebuilt on every
     * call, so they follow the latest move.
     */
    private boolean isOnHandler(int x, int y) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPositionPointerHand.getLayoutParams();
        mPositionPointerRegion = new Region(
                new Rect(
                        lp.leftMargin,
                        lp.topMargin,
                        lp.leftMargin + mPositionPointerHand.getWidth(),
                        lp.topMargin + mPositionPointerHand.getHeight()
                ));


        RelativeLayout.LayoutParams plusLayoutParams = (RelativeLayout.LayoutParams) mPositionPointerPlus.getLayoutParams();
        mPositionPointerPlusRegion = new Region(
                new Rect(
                        plusLayoutParams.leftMargin,
                        plusLayoutParams.topMargin,
                        plusLayoutParams.leftMargin + mPositionPointerPlus.getWidth(),
                        plusLayoutParams.topMargin + mPositionPointerPlus.getHeight()
                ));

        return mPositionPointerRegion.contains(x,y) || mPositionPointerPlusRegion.contains(x,y);
    }


    private Point getPositionPointerPosition() {
        Point position = new Point();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPositionPointerHand.getLayoutParams();
        position.x = lp.leftMargin;
        position.y = lp.topMargin+mPositionPointerPlusHeight;
        return position;
    }



    private Point getPositionPointerPlusPosition() {
        Point position = new Point();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPositionPointerPlus.getLayoutParams();
        position.x = lp.leftMargin;
        position.y = lp.topMargin;
        return position;
    }


    void onTouchDown(int x, int y) {
        LogHelper.log(TAG, "onTouchDown " + x + "x" + y);
        if(isOnHandler(x,y)) {
            LogHelper.log(TAG, "isOnHandler " + x + "x" + y);

            // The distance from the touch to the marker's top-left corner; for example, a touch at
            // x=195 with the marker's left edge at 180 gives 15.
            mPositionPointerHandlerDx = Math.abs(Math.abs(x) -Math.abs(getPositionPointerPlusPosition().x));
            mPositionPointerHandlerDy = Math.abs(Math.abs(y)-Math.abs(getPositionPointerPlusPosition().y));

            mIsPositionPointerMoving = true;
        }

    }


    /**
     * A release that ends a drag only clears the flag. A release off both the marker and the hand
     * confirms the choice: the centre is reported once and the overlay closes.
     */
    void onTouchUp(int x, int y) {

        if(mIsPositionPointerMoving) {
            mIsPositionPointerMoving = false;
        } else {
            if (!isOnHandler(x, y)) {

                if (mListener != null) {
                    mListener.onPositionChanged(getPositionPointer());
                    mListener = null;
                }

                end();
            }
        }

    }

    void onMove(int x, int y) {
        LogHelper.log(TAG, "onMove " + x + "x" + y);
        if(mIsPositionPointerMoving)
            movePositionPointer(x,y);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onViewUnloaded();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only reports the cancel and does not call end, so hiding the view is left to the
        // listener. Keys reach this view only while it has focus, which is why initView makes it
        // focusable.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(mIsPositionPointerStarted && mListener!= null)
                mListener. onCancel();
        }


        return super.onKeyDown(keyCode, event);
    }

    /**
     * Draws a white plus sign across the middle half of each side, with the stroke width taken
     * from the scrollarea_plus_size dimension; it sits over the area_pointer_bg background.
     */
    private class PlusView extends View {
        public PlusView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ResHelper.getResDimension(mContext, R.dimen.scrollarea_plus_size));
            paint.setColor(Color.WHITE);
            paint.setStrokeJoin(Paint.Join.ROUND);

            // Vertical line
            float x1 = getWidth()/2;
            // The integer division happens before conversion to float; for example, a width of 41
            // puts the vertical line at x = 20.
            float y1 = getHeight()/4;
            float x2 = getWidth()/2;
            float y2 = getHeight()*3/4;

            canvas.drawLine(x1, y1, x2, y2, paint);

            // Horizontal line
            x1 = getWidth()/4;
            y1 = getHeight()/2;
            x2 = getWidth() * 3/4;
            y2 = getHeight()/2;

            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }

}
