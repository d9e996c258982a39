/*
 * Shows a floating overlay widget plus left and right pinned icons through the inherited
 * Overlayor, as one lazily created shared instance. show() and hide() post their work to the main
 * looper, where a mutex and the mIsShowing flag let only one build or teardown take effect per
 * state change. While shown, a preference listener re-posts setting changes to the main thread to
 * refresh transparency and background. The nested listeners hold the widget weakly: one brightens
 * pinned icons while touched, and one stores the overlay position just before hiding.
 */
package com.privenex.automaticscroll.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.prefs.SettingsHelper;
import com.privenex.automaticscroll.server.Server;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.ui.components.overlayor.Overlayor;
import com.privenex.taflib.ui.components.overlayor.WidgetOverlayBase;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Widget extends WidgetOverlayBase
{
    private static String TAG = Widget.class.getSimpleName();

    /**
     * Maps stored integer values to orientations; parse() falls back to VERTICAL for any unknown
     * value, so parse(3) returns VERTICAL.
     */
    public static enum WidgetOrientation {
        VERTICAL(1),HORIZONTAL(2);

        private int value;
        private WidgetOrientation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }


        /**
         * Filled once by the static block from each constant's value, so lookups in parse() need
         * no iteration.
         */
        private static final Map<Integer, WidgetOrientation> lookup = new HashMap<>();

        static {
            for (WidgetOrientation s : EnumSet.allOf(WidgetOrientation.class))
                lookup.put(s.getValue(), s);
        }

        public static WidgetOrientation parse(int value) {
            WidgetOrientation ret = lookup.get(value);
            if(ret == null)
                ret = VERTICAL;

            return ret;
        }
    }



    private PrefsListener mPrefsListener;


    private static Widget sInstance;

    private WidgetView mWidget;

    private ImageView mRightPinnedView;
    private ImageView mLeftPinnedView;

    private PinnedViewTouchListener mPinnedViewTouchListener;

    private OverlayorListener mOverlayorListener;
    /**
     * Written only inside runnables posted to the main looper while holding mShowMutex;
     * isShowing() reads it under the same mutex.
     */
    volatile private boolean mIsShowing = false;

    private Handler mUiHandler;
    private Object mShowMutex;


    public Widget(Context context) {
        super(context);
        init();
    }

    /**
     * Created on first call with the application context; synchronized so concurrent first callers
     * still get the same instance.
     */
    synchronized public static Widget i()
    {
        if(sInstance == null)
        {
            sInstance = new Widget(App.getContext());
        }

        return sInstance;
    }

    private void init(){
        // Bound to the main looper so show, hide, pinOnUi and preference updates run on the UI
        // thread whatever thread calls them.
        mUiHandler = new Handler(Looper.getMainLooper());
        mShowMutex = new Object();


        mIsShowing = false;

        // Listeners are built once here and reused across every show/hide cycle, unlike the views,
        // which hide() discards.
        mPinnedViewTouchListener = new PinnedViewTouchListener(this);
        mOverlayorListener = new OverlayorListener(this);
        mPrefsListener = new PrefsListener(this);
    }

    @Override
    public void pinOnUi(){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mOverlayor.pin();
            }
        });
    }
    public void updateWidgetAlpha(int alpha) {
        // Converts a transparency percentage into opacity: 30 gives 1 - 0.30 = 0.70. Needs
        // mWidget, which exists only between setupWidgetView() in show() and hide().
        mWidget.updateAlpha(1f - (alpha / 100f));
    }

    public void updateWidgetAlpha(float alpha) {
        mWidget.updateAlpha(alpha);
    }

    public void updatePinnedWidgetAlpha() {
        float alpha = getPinnedViewAlpha(false);
        ViewHelper.setViewAlpha(mLeftPinnedView, alpha);
        ViewHelper.setViewAlpha(mRightPinnedView, alpha);
    }

    public boolean isShowing(){
        synchronized (mShowMutex){
            return  mIsShowing;
        }
    }

    @Override
    public void show() {

        // The work is posted, so show() returns before the overlay appears and isShowing() can
        // still report false right after the call.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mShowMutex){
                    if(!mIsShowing){
                        // Views must exist before they are handed to the overlayor below, and the
                        // alpha update needs mWidget created by setupWidgetView().
                        setupPinnedViews();
                        setupWidgetView();
                        updateWidgetAlpha(Server.i().settings().getWidgetTransparency());

                        mOverlayor.setContentView(mWidget.getView());
                        mOverlayor.setDragHandles(mWidget.getDragHandles());


                        mOverlayor.setRightPinnedView(mRightPinnedView);
                        mOverlayor.enableRightPinning(true);

                        mOverlayor.setLeftPinnedView(mLeftPinnedView);
                        mOverlayor.enableLeftPinning(true);

                        mOverlayor.setPinnedViewTouchListener(mPinnedViewTouchListener);

                        mOverlayor.setLeftPinSensitivity(0.1f);
                        mOverlayor.setRightPinSensitivity(0.1f);

                        mOverlayor.addListener(mOverlayorListener);

                        // The overlay opens at the position held in settings.
                        Point pos = Server.i().settings().getWidgetPos();
                        mOverlayor.show(pos.x, pos.y);


                        // Registered only once mWidget exists, so onPrefChanged() has a widget to
                        // update.
                        Server.i().settings().addPrefsListener(mPrefsListener);

                        mIsShowing = true;
                    }
                }

            }
        });

    }

    @Override
    public void hide() {

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mShowMutex){
                    if(mIsShowing){
                        // The listener is removed before mWidget is cleared, so no newly reported
                        // preference change reaches the cleared fields.
                        App.settings().removePrefsListener(mPrefsListener);

                        mOverlayor.hide();
                        mOverlayor.release();
                        release();

                        // Views are dropped so the next show() builds fresh ones.
                        mWidget = null;

                        mRightPinnedView = null;
                        mLeftPinnedView = null;

                        mIsShowing = false;
                    }
                }
            }
        });

    }


     /**
      * Runs on the main thread via PrefsListener. Only the three widget keys have an effect; after
      * any of them the drag handles are passed to the overlayor again, and other keys change
      * nothing.
      */
     protected void onPrefChanged(String key) {
        boolean needsUpdate = false;
        if (key.equals(SettingsHelper.KEY_PREF_WIDGET_TRANSPARENCY)) {
            updateWidgetAlpha(Server.i().settings().getWidgetTransparency());
            needsUpdate = true;
        }
        else if (key.equals(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR)) {
            mWidget.setBackgroundColor(Server.i().settings().getWidgetBackgroundColor());
            needsUpdate = true;
        }
        else if (key.equals(SettingsHelper.KEY_PREF_PINNED_WIDGET_TRANSPARENCY)) {
            updatePinnedWidgetAlpha();
            needsUpdate = true;
        }

        if(needsUpdate) {
            mOverlayor.setDragHandles(mWidget.getDragHandles());
        }
    }

    /**
     * Pressed icons are fully opaque. Otherwise opacity is 100 minus the transparency setting,
     * capped at 70: a setting of 10 gives 90, capped to 0.70, while 50 gives 0.50.
     */
    private float getPinnedViewAlpha(boolean pressed){
        int alphaPref;
        float alpha;
        int MAX_ALPHA = 70;
        if(pressed){
            alpha = 1.0f;
        } else {
            alphaPref = 100 - Server.i().settings().getPinnedWidgetTransparency();
            if(alphaPref >= MAX_ALPHA) alphaPref = MAX_ALPHA;
            alpha = (alphaPref / 100f);
        }

        return alpha;
    }


    void setupPinnedViews(){
        // Both pinned icons start with the same unpressed opacity.
        float alpha = getPinnedViewAlpha(false);

        mRightPinnedView = new ImageView(getContext());
        mRightPinnedView.setImageResource(R.drawable.ic_widget_right_pinned);
        ViewHelper.setViewAlpha(mRightPinnedView, alpha);


        mLeftPinnedView = new ImageView(getContext());
        mLeftPinnedView.setImageResource(R.drawable.ic_widget_left_pinned);
        ViewHelper.setViewAlpha(mLeftPinnedView, alpha);
    }

    void setupWidgetView(){
        // The view is given the overlayor, then registered with the base class through
        // super.setupWidgetView().
        mWidget = new WidgetView(getContext(), mOverlayor);
        mWidget.setup();
        mWidget.setBackgroundColor(Server.i().settings().getWidgetBackgroundColor());

        super.setupWidgetView(mWidget);
    }

    /**
     * Holds the widget weakly so registration in settings does not keep it alive, and hops to the
     * UI handler so updates touch views on the main thread regardless of the delivering thread.
     */
    static class PrefsListener extends BasePrefsHelper.PrefsListener {
        WeakReference<Widget> outerPtr;

        public PrefsListener(Widget o) {
            super();
            outerPtr = new WeakReference<>(o);
        }

        @Override
        public void onPrefChanged(final String key)
        {
            final Widget outer = outerPtr.get();
            if(outer == null)
                return;

            outer.mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    outer.onPrefChanged(key);
                }
            });

        }
    }

    /**
     * Sets a pinned icon to full opacity on touch down and back to the unpressed value on up,
     * cancel or outside. It returns false, so the event is not consumed.
     */
    static class PinnedViewTouchListener implements View.OnTouchListener{
        WeakReference<Widget> outerPtr;
        public PinnedViewTouchListener(Widget o) {
            outerPtr = new WeakReference<>(o);
        }
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            Widget outer = outerPtr.get();
            if(outer == null)
                return false;

            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                ViewHelper.setViewAlpha(view, outer.getPinnedViewAlpha(true));
            }
            else if(motionEvent.getAction() == MotionEvent.ACTION_UP ||
                    motionEvent.getAction() == MotionEvent.ACTION_CANCEL ||
                    motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE)
            {
                ViewHelper.setViewAlpha(view, outer.getPinnedViewAlpha(false));
            }

            return false;
        }
    }

    /**
     * Before the overlay hides, stores its current position through App.settings(); it does
     * nothing if the widget has already been collected.
     */
    private static class OverlayorListener extends Overlayor.OverlayorListener{
        WeakReference<Widget> outerPtr;
        public OverlayorListener(Widget o) {
            outerPtr = new WeakReference<>(o);
        }
        @Override
        public void onPreHide(){
            Widget outer = outerPtr.get();
            if(outer == null)
                return;

            Point widgetPos = outer.mOverlayor.getPosition();
            App.settings().setWidgetPos(widgetPos);
        }

    }
}
