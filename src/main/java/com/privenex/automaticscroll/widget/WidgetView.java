/*
 * Runs a floating overlay widget that shows one of three button panels (home, settings, speed),
 * rebuilding the panel from scratch on every switch. setup must run before getView or any setter,
 * because it creates the UI handler, the root views and the listeners. getView lazily builds the
 * home panel. Each button click goes to onActionButtonClick, which first tries switchPanel and
 * otherwise sends a scroll, leap or close command through ServerManager. Server state changes are
 * posted to the UI handler and rebuild the home panel. After each switch, a global-layout task
 * resizes the glow and shifts the overlay so the widget stays vertically centred.
 */
package com.privenex.automaticscroll.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.server.Server;
import com.privenex.automaticscroll.server.ServerManager;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.WeakArrayList;
import com.privenex.taflib.ui.components.overlayor.Overlayor;
import com.privenex.taflib.ui.components.overlayor.WidgetViewBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WidgetView extends WidgetViewBase {
    /**
     * Static so that the static nested listeners can log with it too.
     */
    private static String TAG = WidgetView.class.getSimpleName();

    static int STATE_CLOSED = 0;
    static int STATE_OPEN = 1;

    /**
     * Ids shared by buttons and panels. PANEL_* and BACK_* values are taken by switchPanel,
     * scroll, leap and close values are dispatched in onActionButtonClick, and NONE marks that no
     * panel has been built yet.
     */
    enum Action
    {
        NONE,
        PANEL_HOME,
        CLOSE_WIDGET,
        PANEL_SPEED,
        SCROLL_UP,
        SCROLL_DOWN,
            SCROLL_RIGHT,
            SCROLL_LEFT,
        LEAP_TOP,
        LEAP_BOTTOM,
            LEAP_RIGHTMOST,
            LEAP_LEFTMOST,
        BACK_HOME,
        HANDLE,
        PANEL_SETTINGS,
        ORIENTATION,
        BACK_SETTINGS
    }

    /**
     * Local copy of the persisted Widget.WidgetOrientation. It is read in setup and written back
     * together with the settings value by the orientation buttons.
     */
    enum WidgetOrientation{
        HORIZONTAL,
        VERTICAL
    }

    /**
     * Pixel sizes from one dimension resource, so buttons are square. Set in setup and applied to
     * every button by setupButtons.
     */
    protected int mActionButtonHeight;
    protected int mActionButtonWidth;

    private WidgetOrientation mOrientation;

    /**
     * Height of the panel container measured after the last panel layout. Stays 0 until the first
     * layout task has run.
     */
    private int mHeight;
    /**
     * Buttons of the most recent home panel. Only createHomePanel assigns it; release clears it.
     */
    private Map<Action, ImageView> mPanelButtons;
    /**
     * Id of the panel on screen. Each create method sets it, so BACK_HOME and BACK_SETTINGS are
     * recorded as PANEL_HOME and PANEL_SETTINGS.
     */
    private Action mCurrentPanelId;

    /**
     * Created in setup on the calling thread's looper. Color, alpha and server-state updates are
     * posted to it, so they run on that thread.
     */
    private Handler mUiHandler;
    private ViewGroup.LayoutParams mPanelLayoutParams;

    private ServerStateListener mServerStateListener;
    private OverlayorListener mOverlayorListener;

    ViewGroup mWidgetRoot;
    private ViewGroup mPanelContainer;

    /**
     * Views by which the overlay can be dragged. Each panel builder clears and refills it: home
     * adds the panel and its handle, settings adds only the handle, speed adds only the panel.
     */
    private WeakArrayList<View> mDragHandlers;

    /**
     * No-op base class, so a subclass overrides only the callbacks it needs.
     */
    public static class WidgetListener{
        public void onOpen(){}
        public void onClose(){}
    }


    /**
     * Listener to receive widget events.
     */
    public class WidgetOverlayListener{

        public void onVisibilityChanged(boolean visible){}
    }


    /**
     * Only allocates the collections; views and listeners are created later in setup.
     */
    public WidgetView(Context context, Overlayor overlayor){
        super(context, overlayor);
        init();
    }


    private void init(){
        mPanelButtons = new LinkedHashMap<>();
        mDragHandlers = new WeakArrayList<>();
    }

    @Override
    public  void setup(){
        mUiHandler = new Handler();

        // Both listeners hold only a weak reference to this widget, so registering them with the
        // Server singleton and the overlay does not keep the widget alive.
        mServerStateListener = new ServerStateListener(this);
        Server.i().addStateListener(mServerStateListener);

        mOverlayorListener = new OverlayorListener(this);
        getOverlayor().addListener(mOverlayorListener);

        // getDimension returns float pixels, and the cast truncates them.
        mActionButtonWidth = (int) getContext().getResources().getDimension(R.dimen.widget_button_size);
        mActionButtonHeight = (int) getContext().getResources().getDimension(R.dimen.widget_button_size);

        // Inflated without a parent. The root contains the content container and the glow view.
        mWidgetRoot = (ViewGroup) View.inflate(getContext(), R.layout.widget_container, null);

        mPanelContainer = (ViewGroup)mWidgetRoot.findViewById(R.id.content);

        mPanelLayoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        // Any stored value other than VERTICAL, including an unexpected one, gives the horizontal
        // layout.
        if(App.settings().getWidgetOrientation() == Widget.WidgetOrientation.VERTICAL){
            mOrientation = WidgetOrientation.VERTICAL;
        }
        else{
            mOrientation = WidgetOrientation.HORIZONTAL;
        }
        // NONE makes the first getView call build the home panel.
        mCurrentPanelId =  Action.NONE;

    }

    @Override
     public void release(){
        LogHelper.log(TAG, "release");
        Server.i().removeStateListener(mServerStateListener);

        getOverlayor().removeListener(mOverlayorListener);

       mPanelButtons.clear();
    }

    @Override
    public void setBackgroundColor(int backgroundColor){
        mBackgroundColor = backgroundColor;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mPanelContainer.setBackgroundResource(R.drawable.widget_background);
                GradientDrawable bg = (GradientDrawable) mPanelContainer.getBackground();
                bg.setColor(mBackgroundColor);

            }
        });
    }

    @Override
    public void updateAlpha(float alpha){
        mAlpha = alpha;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewHelper.setViewAlpha(mPanelContainer, alpha);

            }
        });
    }


    @Override
    public ViewGroup getView(){
        if(mCurrentPanelId == Action.NONE ) {
            switchPanel(Action.PANEL_HOME);
        }

        return mWidgetRoot;
    }

    @Override
    public int getHeight(){
        return mHeight;
    }

    @Override
    public List<View> getDragHandles(){
        List<View> views = new ArrayList<>();

        for ( View v: mDragHandlers ) {
                views.add(v);
            }


        return views;
    }

    private void onCloseWidgetButtonClick(){

        ServerManager.stopStickyActivation(mContext);
    }

    /**
     * Reads the container's measured size, so it only gives useful numbers after layout, which is
     * why switchPanel calls it from a global-layout task. A vertical 60x400 container gets a
     * 30x400 glow; a horizontal 400x60 one gets 400x30.
     */
    private void updateGlowView(){
        View glowView =  mWidgetRoot.findViewById(R.id.glow) ;
        if(mOrientation == WidgetOrientation.VERTICAL) {
            ViewHelper.setBackground(mContext, glowView, R.drawable.widget_vertical_glow);
            ViewHelper.resizeView(glowView, mPanelContainer.getWidth()/2, mPanelContainer.getHeight() );
        }
        else if(mOrientation == WidgetOrientation.HORIZONTAL){
            ViewHelper.setBackground(mContext, glowView, R.drawable.widget_horizontal_glow);
            ViewHelper.resizeView(glowView, mPanelContainer.getWidth() , mPanelContainer.getHeight()/2 );
        }

    }

    /**
     * Server callbacks are re-posted to the UI handler before they touch views. If the widget has
     * already been collected, the event is dropped.
     */
    private static class ServerStateListener extends  Server.ServerStateListener{
        WeakReference<WidgetView> outerPtr;

        public ServerStateListener(WidgetView o){
            outerPtr = new WeakReference<WidgetView>(o);
        }

        @Override
        public void onStateChanged(int state){
            LogHelper.log(TAG, "onStateChanged "+state);

            WidgetView outer = outerPtr.get();
            if(outer != null){
               outer.mUiHandler.post(new Runnable() {
                    @Override
                    public void run () {
                        // state is an effectively final parameter captured by the Runnable.
                        outer.onServerStateChanged(state);
                    }
                });
            }
        }
    }

    /**
     * Registered in setup and removed in release. Position changes trigger no work here.
     */
    private static class OverlayorListener extends Overlayor.OverlayorListener {
        WeakReference<WidgetView> outerPtr;

        public OverlayorListener(WidgetView o){
            outerPtr = new WeakReference<WidgetView>(o);
        }

        @Override
        public void onPositionChanged(){
        }
    }

    private void onServerStateChanged(int state){

        LogHelper.log(TAG, "onServerStateChanged ");

        if(mCurrentPanelId  == Action.PANEL_HOME && (state == Server.STATE_SCROLL_STARTED || state == Server.STATE_SCROLL_STOPPED)){
            switchPanel(mCurrentPanelId);
        }
    }

    private void updateHandleButton(ImageView btn){
        // Shows the pause icon while scrolling and the handle icon otherwise.
        if(Server.i().flags().isScrolling()){
            btn.setImageResource(R.drawable.ic_widget_pause_scroll);
        }
        else{
            btn.setImageResource(R.drawable.ic_widget_handle);
        }
    }

    /**
     *  PANELS
     */
    LayoutInflater getInflater(){
        // Looks the inflater service up from the widget's context on every call.
        return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    protected LinearLayout createHomePanel() {
        // Builds a new panel on each call. The vertical and horizontal button sets differ only in
        // their scroll and leap directions.
        final LinearLayout panel = new LinearLayout(getContext());
        // A LinkedHashMap keeps insertion order, which setupButtons uses as the on-screen order
        // (top to bottom, or left to right).
        Map<Action, ImageView> buttons = new LinkedHashMap<>();

        if(mOrientation == WidgetOrientation.VERTICAL){
            initVerticalPanel(panel);

            // While scrolling, only the handle is shown, so there is no ORIENTATION entry; the
            // containsKey check below depends on that.
            if(Server.i().flags().isScrolling()){
                addItem(buttons, Action.HANDLE, "", R.drawable.ic_widget_handle);
            }
            else {
                addItem(buttons, Action.ORIENTATION,"", R.drawable.ic_widget_orientation_h);
                addItem(buttons, Action.LEAP_TOP, "", R.drawable.ic_widget_leap_top);
                addItem(buttons, Action.SCROLL_UP, "", R.drawable.ic_widget_scroll_up);
                addItem(buttons, Action.HANDLE, "", R.drawable.ic_widget_handle);
                addItem(buttons, Action.SCROLL_DOWN, "", R.drawable.ic_widget_scroll_down);
                addItem(buttons, Action.LEAP_BOTTOM, "", R.drawable.ic_widget_leap_bottom);
                addItem(buttons, Action.CLOSE_WIDGET, "", R.drawable.ic_widget_close);
            }
        }
        else{
            initHorizontalPanel(panel);
            if(Server.i().flags().isScrolling()){
                addItem(buttons, Action.HANDLE, "", R.drawable.ic_widget_handle);
            }
            else {
                addItem(buttons, Action.ORIENTATION,"", R.drawable.ic_widget_orientation_h);
                addItem(buttons, Action.LEAP_LEFTMOST, "", R.drawable.ic_widget_leap_leftmost);
                addItem(buttons, Action.SCROLL_LEFT, "", R.drawable.ic_widget_scroll_left);
                addItem(buttons, Action.HANDLE, "", R.drawable.ic_widget_handle);
                addItem(buttons, Action.SCROLL_RIGHT, "", R.drawable.ic_widget_scroll_right);
                addItem(buttons, Action.LEAP_RIGHTMOST, "", R.drawable.ic_widget_leap_rightmost);
                addItem(buttons, Action.CLOSE_WIDGET, "", R.drawable.ic_widget_close);
            }
        }


        // The list is cleared first so views of the previous panel stop acting as drag handles.
        mDragHandlers.clear();
        mDragHandlers.addUnique(panel);
        mDragHandlers.addUnique(buttons.get(Action.HANDLE));

        // Attaches the generic click forwarding. The ORIENTATION listener set below replaces that
        // one, because a View holds a single OnClickListener.
        setupButtons(panel, buttons);


        updateHandleButton(buttons.get(Action.HANDLE));
        if(buttons.containsKey(Action.ORIENTATION)){
            updateOrientationButton(buttons.get(Action.ORIENTATION));

            buttons.get(Action.ORIENTATION).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips both the local and the persisted orientation, then rebuilds the
                    // current panel so it is laid out in the new direction.
                    if(mOrientation == WidgetOrientation.VERTICAL){
                        mOrientation = WidgetOrientation.HORIZONTAL;
                        App.settings().setWidgetOrientation(Widget.WidgetOrientation.HORIZONTAL);
                    }
                    else{
                        mOrientation = WidgetOrientation.VERTICAL;
                        App.settings().setWidgetOrientation(Widget.WidgetOrientation.VERTICAL);
                    }

                    switchPanel(mCurrentPanelId);
                }
            });

        }

        // Only the home panel replaces this map; the settings and speed panels leave it as it was.
        mPanelButtons = buttons;

        // Set inside the builder, so a BACK_HOME click also records PANEL_HOME and later server
        // state changes still refresh this panel.
        mCurrentPanelId = Action.PANEL_HOME;
        return panel;
    }

    protected LinearLayout createSettingsPanel() {
        // Unlike home, the button set here does not depend on the scrolling state.
        final LinearLayout panel = new LinearLayout(getContext());

        Map<Action, ImageView> buttons = new LinkedHashMap<>();
        if(mOrientation == WidgetOrientation.VERTICAL){
            initVerticalPanel(panel);
        }
        else{
            initHorizontalPanel(panel);
        }

        addItem(buttons, Action.PANEL_SPEED, "", R.drawable.ic_widget_speed);
        addItem(buttons, Action.HANDLE, "", R.drawable.ic_widget_handle);
        addItem(buttons, Action.ORIENTATION, "", R.drawable.ic_widget_orientation_h);
        addItem(buttons, Action.BACK_HOME, "", R.drawable.ic_widget_back);

        // Only the handle drags here; the panel background does not.
        mDragHandlers.clear();
        mDragHandlers.addUnique(buttons.get(Action.HANDLE));

        setupButtons(panel, buttons);


        // Without this replacement, ORIENTATION would reach switchPanel, return false, and match
        // no branch in onActionButtonClick, so the tap would do nothing.
        updateOrientationButton(buttons.get(Action.ORIENTATION));
        buttons.get(Action.ORIENTATION).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mOrientation == WidgetOrientation.VERTICAL){
                        mOrientation = WidgetOrientation.HORIZONTAL;
                        App.settings().setWidgetOrientation(Widget.WidgetOrientation.HORIZONTAL);
                    }
                    else{
                        mOrientation = WidgetOrientation.VERTICAL;
                        App.settings().setWidgetOrientation(Widget.WidgetOrientation.VERTICAL);
                    }

                    switchPanel(mCurrentPanelId);
                }
            });


        mCurrentPanelId = Action.PANEL_SETTINGS;
        return panel;
    }

    /**
     * Vertical layout shows the _h icon and horizontal shows the _v icon, the opposite of the
     * current orientation.
     */
    private void updateOrientationButton(ImageView button){
        if(mOrientation == WidgetOrientation.VERTICAL) {
            button.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_widget_orientation_h));
        }
        else{
            button.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_widget_orientation_v));
        }
    }

    private LinearLayout createSpeedPanel() {
        // Holds a back button and a speed bar. Horizontal adds the button before the bar and
        // vertical adds it after, so back sits on the left or at the bottom.
        final LinearLayout panel = new LinearLayout(getContext());

        Map<Action, ImageView> buttons = new LinkedHashMap<>();
        if(mOrientation == WidgetOrientation.VERTICAL){
            initVerticalPanel(panel);
        }
        else{
            initHorizontalPanel(panel);
        }

        addItem(buttons, Action.BACK_SETTINGS, "", R.drawable.ic_widget_back);

        SpeedBarListener onSpeedChangedListener = new SpeedBarListener() {
            @Override
            public void onSpeedChangedListener(int speed) {
                // Persists the new speed through the Server settings. It is called only when a
                // drag ends.
                Server.i().settings().setScrollSpeed(speed);
            }
        };

        if(mOrientation == WidgetOrientation.HORIZONTAL){
            setupButtons(panel, buttons);
        }
        setupSpeedBar(mOrientation, panel, Server.i().settings().getScrollSpeed(), onSpeedChangedListener);

        if(mOrientation == WidgetOrientation.VERTICAL) {
            setupButtons(panel, buttons);
        }
        // No handle button exists here, so the whole panel is the drag handle.
        mDragHandlers.clear();
        mDragHandlers.addUnique(panel);

        mCurrentPanelId = Action.PANEL_SPEED;
        return panel;
    }

    protected void initVerticalPanel(LinearLayout panel){
        // SHOW_DIVIDER_MIDDLE draws dividers only between children, not at the ends.
        panel.setGravity(Gravity.CENTER);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        panel.setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.widget_panel_vertical_divider));
    }

    protected void initHorizontalPanel(LinearLayout panel){
        panel.setGravity(Gravity.CENTER);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        panel.setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.widget_panel_horizontal_divider));
    }


    protected void setupButtons(LinearLayout panel,  final Map<Action, ImageView> buttons) {
        // A single LayoutParams object with the fixed button size is shared by all buttons of the
        // panel.
        ViewGroup.LayoutParams buttonLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.width = mActionButtonWidth;
        buttonLayoutParams.height = mActionButtonHeight;

        for( final Map.Entry<Action, ImageView> item: buttons.entrySet()) {
            ImageView  button = item.getValue();

            // The loop variable is final, so each listener captures its own entry and reports that
            // button's key.
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onActionButtonClick(item.getKey());
                }
            });

            panel.addView(button, buttonLayoutParams);
        }
    }

    protected interface SpeedBarListener {
        void onSpeedChangedListener(int speed);
    }

    protected void setupSpeedBar(WidgetOrientation orientation, LinearLayout panel, final int initialSpeed, final SpeedBarListener listener) {
        // The label updates on every progress change, but the listener fires only when the touch
        // ends. A drag from 5 to 12 therefore updates the text several times and reports 12 once.
        View seekbarLayout;

        if(orientation == WidgetOrientation.VERTICAL) {
            seekbarLayout = getInflater().inflate(R.layout.widget_vertical_seekbar, null);
        }
        else {
            seekbarLayout = getInflater().inflate(R.layout.widget_horizontal_seekbar, null);
        }

        SeekBar speedBar = (SeekBar) seekbarLayout.findViewById(R.id.speed_seekbar);

        final TextView tvSpeedValue = (TextView) seekbarLayout.findViewById(R.id.tvSpeedValue);

        // A speed of 0 starts with an empty label; after a drag back to 0 the label shows "0".
        tvSpeedValue.setText(  initialSpeed == 0 ? "" : String.valueOf(initialSpeed));
        // The progress is set before the change listener is attached, so the initial value does
        // not fire onProgressChanged.
        speedBar.setProgress(initialSpeed);

        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvSpeedValue.setText(""+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
              listener.onSpeedChangedListener( seekBar.getProgress());
            }
        });

        ViewGroup.LayoutParams seekbarLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        panel.addView(seekbarLayout, seekbarLayoutParams);
    }

    public void addItem( Map map, Action id, String title, int icon) {
        // Inflated without a parent; size and click handling are applied later by setupButtons.
        ImageView button  = (ImageView)getInflater().inflate(R.layout.widget_button, null);

        setupActionButton(button, icon, true);

        map.put(id, button);

    }

    private void setupActionButton(ImageView button, int icon, boolean setBg){
        // An icon id of 0 or less leaves the button untouched. mutate() gives each button its own
        // selector state instead of sharing it with other drawables from the same resource.
        if(icon > 0){
            if(setBg) {
                ViewHelper.setBackgroundOnUi(getContext(), button, ContextCompat.getDrawable(mContext, R.drawable.widget_btn_selector).mutate());
            }
            button.setImageDrawable( ContextCompat.getDrawable(mContext, icon));
        }
    }


    private boolean switchPanel( Action panelId){
        // Returns true only for PANEL_HOME, BACK_HOME, PANEL_SETTINGS, BACK_SETTINGS and
        // PANEL_SPEED. For these it replaces the container's content; every other id changes
        // nothing.
        LinearLayout newPanel  = null;
        boolean found = true;

        int lastWidgetHeight = 0;
        if(mCurrentPanelId != Action.NONE) {
            // The old height must be read before removeAllViews. It stays 0 on the first switch,
            // so that switch never moves the overlay.
            lastWidgetHeight = mPanelContainer.getHeight();
        }

        if(panelId == Action.PANEL_HOME) {
            newPanel = createHomePanel();
        }
        else if(panelId == Action.BACK_HOME) {
            newPanel = createHomePanel();
        }
        else if (panelId == Action.PANEL_SETTINGS) {
            newPanel = createSettingsPanel();
        }
        else if (panelId == Action.BACK_SETTINGS) {
            newPanel = createSettingsPanel();
        }
        else if (panelId == Action.PANEL_SPEED) {
            newPanel = createSpeedPanel();
        }
        else{
            found = false;
        }


        if(found) {
            mPanelContainer.removeAllViews();

            final LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(mPanelLayoutParams);
            final int finalLastWidgetHeight = lastWidgetHeight;
            // Registered before the panel is added, so it runs after the next layout, when the new
            // heights are final.
            ViewHelper.addOnGlobalLayoutTask(mPanelContainer, new Runnable() {
                @Override
                public void run() {
                    updateGlowView();

                    Point pos = getOverlayor().getPosition();
                    if( pos != null){

                        // -1 means "no move". The overlay moves only if a previous height existed
                        // and the new y is not negative.
                        int newY = -1;

                        mHeight = mPanelContainer.getHeight();

                        if(finalLastWidgetHeight > mPanelContainer.getHeight()){
                            // Example: shrinking from 400 to 100 moves y down by (400-100)/2 =
                            // 150, keeping the centre fixed.
                            newY = pos.y + (finalLastWidgetHeight - mPanelContainer.getHeight())/2;
                        }
                        else if(finalLastWidgetHeight < mWidgetRoot.getHeight()) {
                            // Example: growing from 100 to 400 at y=100 gives 100-150 = -50, so
                            // the widget stays put. At y=300 it moves to 150.
                            newY = pos.y - (mPanelContainer.getHeight() - finalLastWidgetHeight)/2;
                        }

                        if(finalLastWidgetHeight > 0 && newY >= 0) {
                            getOverlayor().moveTo(pos.x, newY);
                        }
                    }
                }
            });

            mPanelContainer.addView(newPanel, lparams );

            // Tells registered listeners that the view tree changed after the new panel has been
            // added.
            notifyViewUpdatedListeners();
        }

        return found;
    }



    /**
     * Events
     */
    void onActionButtonClick(final Action id){
        // Panel ids are handled entirely by switchPanel. Every other id is matched below, and
        // HANDLE or NONE match nothing, so they have no effect.
        if(switchPanel(id) == false){
            if(id == Action.CLOSE_WIDGET){
                onCloseWidgetButtonClick();
            }
            else if(id == Action.SCROLL_UP){
                // Commands use the application context rather than the widget's context.
                ServerManager.scrollUp(App.getContext());
            }
            else if(id == Action.SCROLL_DOWN){
                ServerManager.scrollDown(App.getContext());
            }
            else if(id == Action.SCROLL_LEFT){
                ServerManager.scrollLeft(App.getContext());
            }
            else if(id == Action.SCROLL_RIGHT){
                ServerManager.scrollRight(App.getContext());
            }
            else if(id == Action.LEAP_TOP){
                ServerManager.leapToTop(App.getContext());
            }
            else if(id == Action.LEAP_BOTTOM){
                ServerManager.leapToBottom(App.getContext());
            }else if(id == Action.LEAP_RIGHTMOST){
                ServerManager.leapToRightmost(App.getContext());
            }
            else if(id == Action.LEAP_LEFTMOST){
                ServerManager.leapToLeftmost(App.getContext());
            }

        }
    }


    public interface OnClickListener{
        public void onClick(String buttonId);
    }
}
