/*
 * Runs an Android service that owns one scroll engine (an Eventor) and drives its lifecycle
 * through start, activate, pause and resume, deactivate, stop and unload. onStartCommand wraps
 * each incoming Intent in a ProcessActionTask and posts it to a background HandlerThread. There,
 * processAction maps the action string to a synchronized action method, which can answer with a
 * boolean through an optional ResultReceiver. Every state change goes through updateState: it
 * updates the in-memory Flags, copies the started and activated bits into SavedFlags so a system
 * restart can restore them, and notifies the registered receivers and listeners. Screen
 * broadcasts, shake detection, foreground-app changes, rotation and settings pushed over the
 * binder all feed back into the same methods, and start must run before activate.
 */
package com.privenex.automaticscroll.server;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;

import com.privenex.automaticscroll.MainActivity;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.eventor.NativeEventor;
import com.privenex.automaticscroll.logic.ShakeDetector;
import com.privenex.automaticscroll.logic.ShortcutManager;
import com.privenex.automaticscroll.perapp.PerAppManager;
import com.privenex.automaticscroll.perapp.PerAppSettingsActivity;
import com.privenex.automaticscroll.prefs.SettingsHelper;
import com.privenex.automaticscroll.pro.ProHelper;
import com.privenex.automaticscroll.ui.FragmentWrapperActivity;
import com.privenex.automaticscroll.utils.FeatureUtil;
import com.privenex.automaticscroll.utils.UiUtil;
import com.privenex.automaticscroll.widget.Widget;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.taflib.types.BreakException;
import com.privenex.taflib.types.WeakArrayList;
import com.privenex.tafscroll.eventor.AccessibilityEventor;
import com.privenex.tafscroll.eventor.Eventor;
import com.privenex.tafshell.helpers.RootHelper;

import java.lang.ref.WeakReference;

/**
 * One live instance is published in sInstance from onCreate to onDestroy. The action methods and
 * state readers synchronize on this instance, so the worker thread, the main-thread broadcast
 * receiver and the eventor callbacks never interleave a state change.
 */
public class Server extends Service
{
    public static String TAG = Server.class.getSimpleName();

    public static String EXTRA_ARGS = "extraArgs";
    /**
     * Only the key's presence in the extras counts; its value is never read. When present,
     * processAction closes the notification shade before dispatching.
     */
    public static String KEY_FROM_NOTIFICATION = "argFromNotification";
    /**
     * Intent extra holding the caller's ResultReceiver. The receiver gets the reply to its own
     * request and is also added to the state receivers, so it hears every later state change.
     */
    public static String KEY_RECEIVER = "dataReceiver";
    /**
     * Keys in the reply Bundles. KEY_RESULT carries the boolean outcome, KEY_STATE carries the
     * state code in broadcasts, and KEY_ERROR carries an int that is 0 unless a caller passes
     * another value to sendResult.
     */
    public static String KEY_RESULT = "dataResult";
    public static String KEY_STATE = "dataState";
    public static String KEY_ERROR = "keyError";

    public static int ERROR_ROOT_DENIED = 1;

    /**
     * State codes passed to updateState and broadcast to listeners. STARTED/STOPPED,
     * ACTIVATED/DEACTIVATED and PAUSED/RESUMED each drive one flag. The scroll, idle and error
     * codes change no flag; they are only stored in mState and broadcast.
     */
    public static int STATE_ERROR = -1;
    public static int STATE_IDLE = 0;
    public static int STATE_STARTED = 2;
    public static int STATE_STOPPED = 3;

    public static int STATE_ACTIVATED = 4;
    public static int STATE_DEACTIVATED = 5;

    public static int STATE_PAUSED = 6;
    public static int STATE_RESUMED = 7;

    public static int STATE_SCROLL_STARTED = 8;
    public static int STATE_SCROLL_STOPPED = 9;

    // Actions
    public static String ACTION_DEACTIVATE = "automaticscroll.action.deactivate";
    public static String ACTION_ACTIVATE = "automaticscroll.action.activate";
    public static String ACTION_SETTINGS = "automaticscroll.action.settings";
    public static String ACTION_START_FOREGROUND = "automaticscroll.action.startForeground";
    public static String ACTION_STOP_FOREGROUND = "automaticscroll.action.stopForeground";

    /**
     * Each action string is compared with equals in processAction, which calls the method of the
     * matching name. For example, ACTION_UNLOAD leads to unloadAction and ACTION_START to
     * startAction.
     */
    public static String ACTION_START = "automaticscroll.action.start";
    public static String ACTION_UNLOAD = "automaticscroll.action.unload";
    public static String ACTION_STOP = "automaticscroll.action.stop";
    /**
     * The sticky pair is routed to startGlobalActivation and stopGlobalActivation.
     */
    public static String ACTION_START_STICKY_ACTIVATION = "automaticscroll.action.startGlobalActivation";
    public static String ACTION_STOP_STICKY_ACTIVATION = "automaticscroll.action.stopGlobalActivation";
    public static String ACTION_RESTART_ACTIVATION = "automaticscroll.action.restartActivation";
    public static String ACTION_PAUSE = "automaticscroll.action.pause";
    public static String ACTION_RESUME = "automaticscroll.action.resume";

    /**
     * Query actions only read flags and reply with KEY_RESULT; they change no state.
     */
    public static String ACTION_IS_STARTED = "automaticscroll.action.isStarted";
    public static String ACTION_IS_ACTIVATED = "automaticscroll.action.isActivated";
    public static String ACTION_IS_PAUSED = "automaticscroll.action.isPaused";

    /**
     * Registers the caller's receiver for state broadcasts and answers it with true.
     */
    public static String ACTION_SET_LISTENER = "automaticscroll.action.setListener";

    /**
     * Starts the server if needed, then performs a global activation. It is also the action chosen
     * when the system restarts a service that was activated, because that restart comes with a
     * null intent.
     */
    public static String ACTION_FORCE_ACTIVATE = "automaticscroll.action.forceActivate";

    /**
     * The scroll actions go straight to the current eventor, without checking whether the server
     * is started or activated.
     */
    public static String ACTION_PAUSE_SCROLL = "automaticscroll.action.pauseScroll";
    public static String ACTION_SCROLL_UP = "automaticscroll.action.scrollUp";
    public static String ACTION_SCROLL_DOWN = "automaticscroll.action.scrollDown";
    public static String ACTION_SCROLL_RIGHT = "automaticscroll.action.scrollRight";
    public static String ACTION_SCROLL_LEFT = "automaticscroll.action.scrollLeft";
    public static String ACTION_SCROLLTO_TOP = "automaticscroll.action.scrollToEndUp";
    public static String ACTION_SCROLLTO_BOTTOM = "automaticscroll.action.scrollToEndDown";
    public static String ACTION_SCROLLTO_RIGHTMOST = "automaticscroll.action.scrollToEndRight";
    public static String ACTION_SCROLLTO_LEFTMOST = "automaticscroll.action.scrollToEndLeft";

    /**
     * Passed as the resultCode of ResultReceiver.send. Code 0 marks a state-change broadcast that
     * no request asked for; each other code marks the reply to the matching request. The values 0
     * to 26 are all different, so a receiver can switch on them.
     */
    public static int ACTION_CODE_STATE_CHANGED = 0;
    public static int ACTION_CODE_START = 1;
    public static int ACTION_CODE_UNLOAD = 2;
    public static int ACTION_CODE_ACTIVATE = 3;
    public static int ACTION_CODE_DEACTIVATE = 4;
    public static int ACTION_CODE_START_FOREGROUND = 5;
    public static int ACTION_CODE_STOP_FOREGROUND = 6;
    public static int ACTION_CODE_FORCE_ACTIVATE = 7;
    public static int ACTION_CODE_RESTART_ACTIVATION = 8;
    public static int ACTION_CODE_START_STICKY_ACTIVATION = 9;
    public static int ACTION_CODE_STOP_STICKY_ACTIVATION = 10;
    public static int ACTION_CODE_PAUSE = 11;
    public static int ACTION_CODE_RESUME = 12;
    public static int ACTION_CODE_IS_STARTED = 13;
    public static int ACTION_CODE_IS_ACTIVATED = 14;
    public static int ACTION_CODE_IS_PAUSED = 15;
    public static int ACTION_CODE_STOP = 16;
    public static int ACTION_CODE_SET_LISTENER = 17;
    public static int ACTION_CODE_PAUSE_SCROLL = 18;
    public static int ACTION_CODE_SCROLL_UP = 19;
    public static int ACTION_CODE_SCROLL_DOWN = 20;
    public static int ACTION_CODE_SCROLL_RIGHT = 21;
    public static int ACTION_CODE_SCROLL_LEFT = 22;
    public static int ACTION_CODE_SCROLLTO_TOP = 23;
    public static int ACTION_CODE_SCROLLTO_BOTTOM = 24;
    public static int ACTION_CODE_SCROLLTO_RIGHTMOST = 25;
    public static int ACTION_CODE_SCROLLTO_LEFTMOST = 26;


    // handler used to execute code on the UI thread
    Handler mUiHandler = new Handler();
    /**
     * Guarded by the Server.class lock; i() returns null before onCreate and after onDestroy.
     */
    private static Server sInstance = null;
    /**
     * Tells whether mReceiver is currently registered, so stop unregisters it only when
     * registerReceiver has run.
     */
    private Boolean mReceiverRegistered;
    /**
     * Created anew by createEventor on every start; it is still set from the earlier run after a
     * stop.
     */
    private Eventor mEventor;
    /**
     * Receivers sent ACTION_CODE_STATE_CHANGED broadcasts. They are added by setListenerAction,
     * addStateReceiver and every processAction call that carries a receiver, and the list is set
     * to null in onDestroy.
     */
    protected WeakArrayList<ResultReceiver> mServerStateReceivers;
    /**
     * In-process listeners called with the raw state code from updateState.
     */
    protected WeakArrayList<ServerStateListener> mServerStateListeners;
    /**
     * The last non-null Intent seen by onStartCommand; it is only stored.
     */
    Intent mIntent;
    protected Context mContext;
    /**
     * Posts to mThread's looper, so every Intent-driven action runs on one worker thread, one at a
     * time, in arrival order.
     */
    protected volatile Handler mAsyncHandler;
    /**
     * Live flags read by the is* methods. mSavedFlags is the copy that onStartCommand reads back
     * when the system restarts the service with a null intent.
     */
    private Flags mFlags;
    private SavedFlags mSavedFlags;
    private SettingsHelper mSettings;
    /**
     * Stays null on devices without an accelerometer; every shake path checks for null first.
     */
    private ShakeDetector mMotionDetector;
    private PerAppManager mPerappManager;
    private ShortcutManager mShortcutsManager;
    boolean mIsForegroundEnabled;
    /**
     * Holds the action that ProcessActionTask is running, and an empty string between actions.
     */
    private String mDebugCurrentAction;
    protected volatile HandlerThread mThread;
    private Object shutdownMutex;
    /**
     * The last angle read from DisplayHelper, kept so onConfigurationChanged reacts only to a real
     * rotation.
     */
    protected int mCurrentOrientationAngle;


    /**
     * The last code given to updateState, including the scroll codes that change no flag.
     */
    protected int mState;
    /**
     * Both listeners are built once in init and reused across start/stop cycles, so add and remove
     * refer to the same objects.
     */
    RunningAppsListener mRunningAppsListener;
    Eventor.Listener mEventorListener;

    public Server()
    {

    }

    /**
     * Returns the current instance or null. Taking the same lock as onCreate and onDestroy makes
     * their writes visible to callers on other threads.
     */
    public static Server i()
    {
        synchronized (Server.class){
            return sInstance;
        }
    }

    public static boolean ready()
    {
        synchronized (Server.class){
            return sInstance != null;
        }
    }

    /**
     * Publishes the instance first, then builds every helper. No engine is created until a start
     * or force-activate request runs.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        synchronized (Server.class) {
            sInstance = this;
        }

        LogHelper.log(TAG, "onCreate");

        mContext = this.getApplicationContext();
        init();
    }


    /**
     * Builds helpers so that each dependency exists before its user. Flags and settings come
     * before the managers that receive this, and the worker thread before any Intent can be
     * posted. cancelAll removes any notification still showing, so the service begins without one.
     */
    private void init()
    {
        loadDefaults();

        mFlags = new Flags();
        mSavedFlags = SavedFlags.i(mContext);
        mSettings = SettingsHelper.i(mContext);
        startThreads();
        mPerappManager = new PerAppManager(mContext, this);
        mShortcutsManager = new ShortcutManager(mContext, this);

        // Without an accelerometer mMotionDetector stays null, and the shake setup in start and
        // the screen-off stop are skipped.
        if(FeatureUtil.hasAccelerometerSensor(mContext)){
            mMotionDetector = new ShakeDetector(mContext);
            mMotionDetector.addListener(mMotionListener);
        }

        // Records the starting angle so the first configuration change compares against a real
        // value.
        mCurrentOrientationAngle = DisplayHelper.getScreenOrientationAngle(mContext);
        mRunningAppsListener = new RunningAppsListener(this);
        mEventorListener = new EventorListener();
        mServerStateReceivers = new WeakArrayList<>();
        mServerStateListeners = new WeakArrayList<>();
        ServerNotification.cancelAll(mContext);

     }


    /**
     * Picks the engine in three cases. If root is not requested and accessibility scrolling is
     * available, the accessibility engine is used. If root is requested but the device is not
     * rooted and accessibility is available, the accessibility engine is used as well. Otherwise
     * the native engine is used. For example, with root requested on a rooted device, or with no
     * accessibility scrolling support at all, the result is a NativeEventor.
     */
    protected Eventor createEventor(){
        LogHelper.log("createEventor " + mSettings.getUseRoot() + " " + FeatureUtil.hasAccessibilityScroll());

        if(!mSettings.getUseRoot() && FeatureUtil.hasAccessibilityScroll()) {
            return new AccessibilityEventor(mContext, MainAccessibilityService.i());
        }
        // root was requested but the device is not rooted, so fall back to accessibility if possible
        else if(!RootHelper.isRooted() && FeatureUtil.hasAccessibilityScroll())
            return new AccessibilityEventor(mContext, MainAccessibilityService.i());
        else {
            return new NativeEventor(mContext);
        }
    }

    /**
     * Runs first in init, so these fields hold known values before anything reads them.
     */
    void loadDefaults(){
        mIsForegroundEnabled = false;
        mDebugCurrentAction = "";
        mReceiverRegistered = false;
    }

    /**
     * If the server is still started, stopAction tears down the eventor, receiver and foreground
     * state first. Then the state receivers are dropped, the worker looper is quit and the
     * instance is unpublished.
     */
    @Override
    public void onDestroy()
    {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();
        if(mFlags.isStarted()){
            this.stopAction(null);
        }

        ServerNotification.cancelAll(mContext);
        if (mServerStateReceivers != null)
        {
            mServerStateReceivers.clear();
            mServerStateReceivers = null;
        }
        stopThreads();
        synchronized (Server.class) {
            sInstance = null;
        }
    }



    /**
     * Always returns START_STICKY, so the system recreates the service after killing it, and that
     * redelivery arrives with a null intent. On that path nothing runs unless the saved state says
     * the server was started. A saved activation leads to FORCE_ACTIVATE; otherwise START is
     * issued. The saved flag is cleared before the request is queued, and a successful start or
     * activation sets it again through updateState.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action;
        ResultReceiver receiver = null;
        Bundle extras = null;

        if (intent == null)
        {
            LogHelper.log(TAG, "onStartCommand   intent is null");
            if (!mSavedFlags.serverStarted())
                return START_STICKY;

            // The intent is null when the system restarts the service after
            // its process has been killed. An activated server is started and activated again.
            if (mSavedFlags.serverActivated())
            {
                mSavedFlags.setServerActivated(false);
                action = Server.ACTION_FORCE_ACTIVATE;
            }
            else{
                mSavedFlags.setServerStarted(false);
                action = Server.ACTION_START;
            }

        }
        else{
            LogHelper.log(TAG, "onStartCommand   action : " + intent.getAction());

            // For a normal Intent, the receiver is the KEY_RECEIVER extra (null when absent) and
            // the full extras go along for the notification check.
            mIntent = intent;

            action = intent.getAction();
            receiver = intent.getParcelableExtra(Server.KEY_RECEIVER);
            extras = intent.getExtras();
        }

        // A null action is logged and nothing is queued. Any other action is handed to the worker
        // thread, so this main-thread call returns at once.
        try{
            if(action == null){
                throw new Exception("Action is null");
            }

            mAsyncHandler.post(new ProcessActionTask(this, action, extras, receiver));
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        return START_STICKY;
    }

    public SettingsHelper settings(){
        return mSettings;
    }

    /**
     * Returns the live Flags object itself, so the caller sees later changes.
     */
    public Flags flags(){
        return mFlags;
    }


    /**
     * Refreshes the notification only while started and while the persistent-notification setting
     * is on, rebuilding it from the current state.
     */
    public void updateNotification(){
        if(isStarted() && mSettings.getPersistentNotification()){
            ServerNotification.updateNotification(mContext, buildNotification());
        }
    }

    /**
     * Replies with error 0.
     */
    protected void sendResult(ResultReceiver receiver, int code, boolean result){
        sendResult(receiver,code,result,0);
    }

    /**
     * The receiver must not be null; every caller checks first. The code tells the caller which
     * request this Bundle answers.
     */
    protected void sendResult(ResultReceiver receiver, int code, boolean result, int error){
        Bundle dataBundle = new Bundle();
        dataBundle.putBoolean(Server.KEY_RESULT, result);
        dataBundle.putInt(Server.KEY_ERROR, error);
        receiver.send(code, dataBundle);
    }


    /**
     * Reads the flag under the instance lock and replies only when asked. No state is changed.
     */
    public boolean isActivatedAction(ResultReceiver receiver){
        boolean result = isActivated();
        if(receiver != null){
            sendResult(receiver, Server.ACTION_CODE_IS_ACTIVATED, result);
        }

        return result;
    }

    public boolean isStartedAction(ResultReceiver receiver){

        boolean result = isStarted();
        if(receiver != null){
            sendResult(receiver, Server.ACTION_CODE_IS_STARTED, result);
        }
        return result;
    }


    public boolean isPausedAction(ResultReceiver receiver){

        boolean result = isPaused();
        if(receiver != null){
            sendResult(receiver, Server.ACTION_CODE_IS_PAUSED, result);
        }
        return result;
    }

    /**
     * addUnique keeps one entry even though processAction has already added this receiver, so each
     * broadcast reaches it once.
     */
    public void setListenerAction(ResultReceiver receiver){
        if(receiver != null){
            mServerStateReceivers.addUnique(receiver);
            sendResult(receiver, Server.ACTION_CODE_SET_LISTENER, true, 0);
        }
    }

    /**
     * There are three outcomes. If the server is already started, a BreakException reports true
     * and leaves the state unchanged. If start succeeds, the state becomes STARTED. Any other
     * exception reports false, and stop undoes whatever start had set up. The error sent is always
     * 0.
     */
    public synchronized boolean startAction(ResultReceiver receiver){
        boolean result = false;
        int error = 0;
        try
        {
            if(isStarted())
                throw new BreakException("Server already started");
            start();
            result = true;
            updateState(STATE_STARTED);
        }
        catch (BreakException b){
            LogHelper.logx(b);
            result = true;
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null){
                sendResult(receiver, Server.ACTION_CODE_START, result, error);
            }
            // On failure this undoes partial work. For example, if eventor.start returns false,
            // the foreground notification and app tracking are already on, and stop turns them
            // off.
            if(!result)
                this.stop();
        }
        return result;
    }

    /**
     * The listener is attached before eventor.start so the first state events are delivered, and
     * global activation is cleared so each run starts non-global. A false from eventor.start
     * throws, and the steps after it are skipped. The started flag itself is set by startAction
     * through updateState, not here.
     */
    private void start() throws Exception{
        LogHelper.log(TAG, " startAction break3");
        mEventor = this.createEventor();
        LogHelper.log(TAG, " startAction break4");
        mEventor.addListener(mEventorListener);
        mFlags.setGlobalActivation(false);
        if(mSettings.getPersistentNotification())
            toggleForeground(true);

        RunningAppsManager.i().addListener(mRunningAppsListener);
        RunningAppsManager.i().start();

        if(!mEventor.start()){
            throw new Exception("Failed to start eventor");
        }

        if(mMotionDetector != null){
            // Converts the percentage setting to a fraction; for example, 50 becomes 0.5f.
            float sensitivity = mSettings.getShakeSensitivity()/100.0f;
            mMotionDetector.setSensitivity(sensitivity);
            toggleShake();
        }

        mShortcutsManager.setup(mAsyncHandler);

        registerReceiver();
        mSavedFlags.setServerStarted(true);
    }

    /**
     * If globally activated, the server is deactivated first through stopGlobalActivation, which
     * broadcasts DEACTIVATED. Then it stops and broadcasts STOPPED. An exception reports false and
     * skips the STOPPED update.
     */
    public synchronized boolean stopAction(ResultReceiver receiver){
        LogHelper.log("start stopAction ");
        boolean result = false;
        try
        {
            if(isGlobalActivation())
                stopGlobalActivation(null);
            stop();
            updateState(STATE_STOPPED);
            result = true;
        }
        catch (BreakException b){
            LogHelper.logx(b);
            result = true;
        }
        catch (Exception e){
            LogHelper.logx(e);
            result = false;
        }
        finally{
            if(receiver != null)
                sendResult(receiver, Server.ACTION_CODE_STOP, result);
        }
        LogHelper.log("end stopAction ");
        return result;
    }

    /**
     * Expects mEventor to have been created by start. The receiver is unregistered only while
     * registered, so repeated stops are harmless there. Foreground is dropped even if it was never
     * enabled, and the saved started flag is cleared before mFlags is reset.
     */
    private void stop(){
        mEventor.removeListener(mEventorListener);
        if(mMotionDetector != null)
            mMotionDetector.stop();

        mShortcutsManager.release();

        RunningAppsManager.i().removeListener(mRunningAppsListener);
        RunningAppsManager.i().stop();

        mEventor.stop();

        synchronized (mReceiverRegistered)
        {
            if (mReceiverRegistered)
            {
                this.unregisterReceiver(mReceiver);
                mReceiverRegistered = false;
            }
        }
        toggleForeground(false);
        mSavedFlags.setServerStarted(false);
        mFlags.reset();

    }


    /**
     * Deactivates before stopping so the eventor is deactivated before it is stopped. stopSelf
     * then leads to onDestroy, which finds the server stopped and skips a second stopAction.
     */
    public void unloadAction()
    {
        LogHelper.log(TAG, "unloadAction start");
        if (isActivated())
            deactivateAction(null);

        if (isStarted())
            stopAction(null);

        stopSelf();
        LogHelper.log(TAG, "unloadAction end");
    }


    /**
     * Needs a started server; otherwise it throws, deactivates the eventor, shows a toast and
     * reports false. With the screen off, a BreakException reports true but activates nothing and
     * changes no state, so isActivated stays false. On success the current prefs are pushed, the
     * engine is activated and the widget is shown before ACTIVATED is broadcast.
     */
    public synchronized boolean activateAction(ResultReceiver receiver){
        boolean result = false;
        LogHelper.doLog("activateAction");

        try
        {
            if(!isStarted())
                throw new Exception("Server not started");

            if(!DisplayHelper.isScreenOn(mContext))
                throw new BreakException("Screen off");

            updateEventorDynamicPrefs();

            mEventor.activate();
            Widget.i().show();
            result = true;
            updateState(STATE_ACTIVATED);
        }
        catch (BreakException e){
            LogHelper.logx(e);
            result = true;
        }
        catch (Exception e){
            LogHelper.logx(e);
            if(mEventor != null)
                mEventor.deactivate();
            MsgHelper.toastSlow(mContext, ResHelper.getResString(mContext, R.string.msg_error_activationFailed));
        }
        finally{
            if(receiver != null){
                sendResult(receiver, Server.ACTION_CODE_ACTIVATE, result);
            }

            // The notification is refreshed on every path, so it shows the state after this
            // attempt.
            updateNotification();
        }
        // Shortcut handling resumes whatever the outcome, including on failure.
        mShortcutsManager.resume();

        return result;
    }

    /**
     * startAction's result is not checked. If start fails, activateAction throws its "not started"
     * error, catches it and reports false, and that false is returned here.
     */
    public synchronized boolean forceActivateAction(ResultReceiver receiver){
        boolean result = false;

        LogHelper.doLog("forceActivateAction");
        try
        {
            if(!isStarted()){
                startAction(null);
            }

            result = startGlobalActivation(null);
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null){
                sendResult(receiver, Server.ACTION_CODE_FORCE_ACTIVATE, result);
            }
        }

        return result;
    }

    /**
     * A server that is not started reports false. Otherwise the engine is deactivated, the widget
     * is hidden and DEACTIVATED is broadcast. The global activation flag is left as it is;
     * stopGlobalActivation clears it.
     */
    public synchronized void deactivateAction(ResultReceiver receiver)
    {
        LogHelper.log(TAG, "deactivateAction");
        boolean result = false;

        try
        {
            if(!isStarted())
                throw new Exception("Server not started");

            mEventor.deactivate();
            Widget.i().hide();
            LogHelper.log("end deactivateAction ");
            result = true;
            updateState(STATE_DEACTIVATED);
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null)
                sendResult(receiver, Server.ACTION_CODE_DEACTIVATE, result);
            updateNotification();
        }
        mShortcutsManager.resume();
    }


    /**
     * Only hides the widget and records the paused flag; the eventor itself is not paused here. It
     * reports true unless the widget throws.
     */
    public synchronized boolean pauseAction(ResultReceiver receiver){

        boolean result = false;

        try
        {
            LogHelper.log(TAG, "pauseAction");

            if(Widget.i().isShowing())
                Widget.i().hide();

            result = true;
            updateState(STATE_PAUSED);
        }
        catch (BreakException b){
            LogHelper.logx(b);
            result = true;
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null){
                sendResult(receiver, Server.ACTION_CODE_PAUSE, result);
            }
        }

        return result;
    }

    /**
     * Shows the widget again if hidden; the RESUMED state clears the paused flag.
     */
    public synchronized boolean resumeAction(ResultReceiver receiver)
    {

        boolean result = false;
        LogHelper.log(TAG, "resumeAction");
        try
        {
            if(!Widget.i().isShowing())
                Widget.i().show();

            result = true;
            updateState(STATE_RESUMED);
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null){
                sendResult(receiver, Server.ACTION_CODE_RESUME, result);
            }
        }

        return result;
    }

    /**
     * The global flag is set before activating, so isGlobalActivation reads true as soon as
     * activation succeeds, and the flag is cleared on failure. When the screen is off,
     * activateAction returns true without activating. The flag then stays set, but
     * isGlobalActivation still reads false because it also requires isActivated.
     */
    public synchronized boolean startGlobalActivation(ResultReceiver receiver)
    {
        boolean result = false;

        try
        {
            mFlags.setGlobalActivation(true);
            result = activateAction(null);

            if(!result){
                mFlags.setGlobalActivation(false);
            }

        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null){
                sendResult(receiver, Server.ACTION_CODE_START_STICKY_ACTIVATION, result);
            }
        }

        return result;
    }

    /**
     * Reports true on every path, because result starts true and is never changed.
     * deactivateAction catches its own errors.
     */
    public synchronized boolean stopGlobalActivation(ResultReceiver receiver){
        boolean result = true;
        try
        {
            deactivateAction(null);
            mFlags.setGlobalActivation(false);
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null){
                sendResult(receiver, Server.ACTION_CODE_STOP_STICKY_ACTIVATION, result);
            }
        }
        return result;
    }

    /**
     * In a per-app context it opens the per-app settings for the foreground app's package;
     * otherwise it opens the general settings fragment. FLAG_ACTIVITY_NEW_TASK is required to
     * start an activity from a Service context.
     */
    public synchronized void showSettingsAction()
    {
        try{
            Intent sintent;
            if(mPerappManager.isAppContext()){
                sintent = new Intent(mContext, PerAppSettingsActivity.class);
                sintent.putExtra(PerAppSettingsActivity.KEY_TARGET_APP,
                        mPerappManager.getApp().getPackage());
            }else{
                sintent = new Intent(this, FragmentWrapperActivity.class);
                sintent.putExtra(FragmentWrapperActivity.KEY_FRAGMENT,
                        FragmentWrapperActivity.FRAGMENT_SETTINGS);
            }

            sintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            sintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            sintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            sintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(sintent);
        }catch (Exception e){
            LogHelper.logx(e);
        }
    }

    /**
     * result starts true and stays true when the eventor call throws, since the catch only logs.
     * The scroll-direction and scroll-to-end methods below all follow this pattern.
     */
    public synchronized boolean scrollUpAction(ResultReceiver receiver){
        boolean result = true;
        try
        {
            result = mEventor.scrollUp();
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null)
                sendResult(receiver, Server.ACTION_CODE_SCROLL_UP, result);
        }
        return result;
    }

    /**
     * Same pattern as scrollUpAction.
     */
    public synchronized boolean scrollDownAction(ResultReceiver receiver){

        boolean result = true;
        try
        {
            result = mEventor.scrollDown();
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null)
                sendResult(receiver, Server.ACTION_CODE_SCROLL_DOWN, result);
        }
        return result;
    }

    /**
     * Same pattern as scrollUpAction.
     */
    public synchronized boolean scrollRightAction(ResultReceiver receiver)
    {

        boolean result = true;
        try
        {
            result = mEventor.scrollRight();
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null)
                sendResult(receiver, Server.ACTION_CODE_SCROLL_RIGHT, result);
        }
        return result;
    }

    /**
     * Same pattern as scrollUpAction.
     */
    public synchronized boolean scrollLeftAction(ResultReceiver receiver)
    {
        boolean result = true;
        try
        {
            result = mEventor.scrollLeft();
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null)
                sendResult(receiver, Server.ACTION_CODE_SCROLL_LEFT, result);
        }
        return result;
    }

    /**
     * Same pattern as scrollUpAction, with the scroll-to-top request.
     */
    public synchronized boolean scrollToTopAction(ResultReceiver receiver){
        boolean result = true;
        try
        {
            result = mEventor.scrollToTop();
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null)
                sendResult(receiver, Server.ACTION_CODE_SCROLLTO_TOP, result);
        }
        return result;
    }

    /**
     * Same pattern as scrollUpAction, with the scroll-to-bottom request.
     */
    public synchronized boolean scrollToBottomAction(ResultReceiver receiver){

        boolean result = true;
        try
        {
            result = mEventor.scrollToBottom();
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null)
                sendResult(receiver, Server.ACTION_CODE_SCROLLTO_BOTTOM, result);
        }
        return result;
    }

    /**
     * Same pattern as scrollUpAction.
     */
    public synchronized boolean scrollToRightmostAction(ResultReceiver receiver)
    {
        boolean result = true;
        try
        {
            result = mEventor.scrollToRightmost();
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null)
                sendResult(receiver, Server.ACTION_CODE_SCROLLTO_RIGHTMOST, result);
        }
        return result;
    }

    /**
     * Same pattern as scrollUpAction.
     */
    public synchronized boolean scrollToLeftmostAction(ResultReceiver receiver)
    {

        boolean result = true;
        try
        {
            result = mEventor.scrollToLeftmost();
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null)
                sendResult(receiver, Server.ACTION_CODE_SCROLLTO_LEFTMOST, result);
        }
        return result;
    }

    /**
     * Unlike the scroll actions, this starts at false, so a throwing eventor reports false.
     */
    public synchronized boolean pauseScrollAction(ResultReceiver receiver){
        boolean result = false;
        try
        {
            result = mEventor.pauseScrolling();
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
        finally{
            if(receiver != null)
                sendResult(receiver, Server.ACTION_CODE_PAUSE_SCROLL, result);
        }
        return result;
    }

    /**
     * An activated server is deactivated and activated again; otherwise there is nothing to
     * restart and false is reported.
     */
    public synchronized boolean restartActivationAction(ResultReceiver receiver){
        // Re-activating runs updateEventorDynamicPrefs again, so the engine picks up current
        // values. The global flag is untouched, so a global activation stays global.
        boolean result = false;
        if(isActivated()){
            deactivateAction(null);
            result = activateAction(null);
        }
        if(receiver != null)
            sendResult(receiver, Server.ACTION_CODE_RESTART_ACTIVATION, result);
        return result;
    }

    /**
     * Base class with a no-op callback; an override runs on whichever thread called updateState,
     * while the Server lock is held.
     */
    static public class ServerStateListener{
        public void onStateChanged(int stateCode){
        }
    }

    /**
     * Holds the Server weakly, so registering with the RunningAppsManager singleton does not keep
     * the service reachable. Calls after collection are dropped.
     */
    static private class RunningAppsListener implements RunningAppsManager.RunningAppsListener
    {

        WeakReference<Server> outerPtr;
        public RunningAppsListener(Server outer){
            outerPtr = new WeakReference<>(outer);
        }

        @Override
        public void onRunningAppChanged(String packageName) {
            Server outer = outerPtr.get();
            if(outer != null)
                outer.onRunningAppChanged(packageName);
        }
    }


    /**
     * Keeps the server's flags in line with the engine's own state changes.
     */
    private class EventorListener implements Eventor.Listener
    {
        public EventorListener(){
        }

        @Override
        public void onEventorStateChanged(Eventor.State state) {
            if(state == Eventor.State.DEACTIVATED){
                // Takes the same lock as the action methods, so the check and the stop happen
                // together. When the engine deactivates while the server thinks it is activated
                // and not paused, global activation is stopped and DEACTIVATED is broadcast.
                synchronized (Server.this)
                {
                    if (!isPaused() && isActivated())
                        stopGlobalActivation(null);
                }
            }
            else if(mEventor.getParams().pagingMode == Eventor.PagingMode.NONE
                    ||(mEventor.getParams().pagingMode != Eventor.PagingMode.NONE
                        && mEventor.getParams().enableInfinitePaging))
            {

                // Reached only when the paging mode is NONE or infinite paging is on; the
                // condition reduces to mode == NONE || enableInfinitePaging. With a finite paging
                // mode, scroll start and stop events leave isScrolling and the broadcasts
                // untouched.
                if(state == Eventor.State.SCROLL_STARTED){
                    synchronized (Server.this)
                    {
                        mFlags.setIsScrolling(true);
                        updateState(Server.STATE_SCROLL_STARTED);
                    }
                }

                else if(state == Eventor.State.SCROLL_STOPPED){
                    synchronized (Server.this)
                    {
                        mFlags.setIsScrolling(false);
                        updateState(Server.STATE_SCROLL_STOPPED);
                    }
                }
            }
        }
    }


    /**
     * Adds the receiver once, whatever the number of calls.
     */
    public void addStateReceiver(ResultReceiver listener){
        mServerStateReceivers.addUnique(listener);
    }

    /**
     * Checks for null because onDestroy sets the list to null.
     */
    public void removeStateReceiver(ResultReceiver listener){
        if(mServerStateReceivers != null)
            mServerStateReceivers.remove(listener);
    }

    public void addStateListener(ServerStateListener listener){
        mServerStateListeners.addUnique(listener);
    }

    public void removeStateListener(ServerStateListener listener){
        mServerStateListeners.remove(listener);
    }



    /**
     * One Bundle is shared by all receivers. Receivers are told first, then the in-process
     * listeners, and each call is wrapped so one failing receiver does not skip the rest. It runs
     * under the Server lock through updateState.
     */
    private void notifyServerStateListeners(int state)
    {
        Bundle dataBundle = new Bundle();
        dataBundle.putInt(Server.KEY_STATE, state);


        LogHelper.log(Server.TAG, "notifyServerStateListeners size " + mServerStateReceivers.size());


        for (ResultReceiver listener : mServerStateReceivers)
        {
            try{
                listener.send(Server.ACTION_CODE_STATE_CHANGED, dataBundle);
            }
            catch(Exception e){
                LogHelper.logx(e);
            }
        }

        for (ServerStateListener listener : mServerStateListeners)
        {
            try{
                listener.onStateChanged(state);
            }
            catch(Exception e){
                LogHelper.logx(e);
            }
        }

        return;
    }



    /**
     * Registered in start and unregistered in stop. As a runtime-registered receiver with no
     * handler, it runs on the main thread and takes the Server lock through the action methods it
     * calls.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
                return;

            String action = intent.getAction();

            LogHelper.log(Server.TAG, "onReceive " + action);
            // The lock state is read once per broadcast and used only by the screen-on branch.
            boolean locked = isScreenLocked();

            // Screen off stops shake detection and, if activated and not paused, pauses the
            // server.
            if (action.equals(Intent.ACTION_SCREEN_OFF))
            {
                if (mMotionDetector != null)
                    mMotionDetector.stop();
                if (isActivated() && !isPaused())
                    pauseAction(null);

            }
            else if(action.equals(Intent.ACTION_SCREEN_ON))
            {
                // Screen on resets shortcuts and re-checks shake detection, which was stopped at
                // screen off. It resumes only when the keyguard is not locked; otherwise the
                // resume waits for ACTION_USER_PRESENT.
                LogHelper.log(Server.TAG, "locked " + locked);
                if(isStarted()) {
                    mShortcutsManager.reset();
                    toggleShake();
                    if (!locked && isPaused())
                        resumeAction(null);
                }
            }
            else if(action.equals(Intent.ACTION_USER_PRESENT))
            {
                // Fires after unlock, completing the resume that a locked screen-on skipped.
                if(isStarted() && isPaused()){
                    resumeAction(null);
                }
            }
        }
    };

    /**
     * Only logs here; being protected, a subclass may override it.
     */
    protected  void onVolkeysPressed(){
        LogHelper.log(Server.TAG, "onVolkeysPressed");
    }

    /**
     * Does nothing unless started. Prefs are re-applied only when the per-app manager returns true
     * and the server is activated both before and after that call. For example, switching to an
     * app with its own settings while activated makes the engine take that app's values.
     */
    protected  void onRunningAppChanged(String packageName){
        try{
            if(mFlags.isStarted()){
                boolean isActivated = isActivated();
                if(mPerappManager.onRunningAppChanged(packageName)){
                    if(isActivated && isActivated()){
                        updateEventorDynamicPrefs();
                    }
                }
            }
        }
        catch (Exception e){
            LogHelper.logx(e);
        }

    }



    /**
     * A field initializer, so it exists before init passes it to addListener.
     */
    ShakeDetector.MotionListener mMotionListener =
            new ShakeDetector.MotionListener() {
                @Override
                public void onMotionDetected(float force)
                {
                    LogHelper.log(Server.TAG, "onMotionDetected " + force);
                    onShake();
                }
            };

    /**
     * The shortcut manager decides what a shake does.
     */
    protected void onShake(){
        mShortcutsManager.onShake();
    }

    /**
     * Runs the detector while at least one shake setting is on and stops it when both are off. The
     * isRunning checks keep it from being started or stopped twice. For example, with only shake
     * deactivation enabled, the detector keeps running.
     */
    private void toggleShake(){
        if(mMotionDetector == null)
            return;

        boolean shakeActivation = mSettings.getShakeActivation();
        boolean shakeDeactivation = mSettings.getShakeDeactivation();

        if(shakeActivation || shakeDeactivation){
            if(!mMotionDetector.isRunning())
                mMotionDetector.start();
        }
        else{
            if(mMotionDetector.isRunning())
                mMotionDetector.stop();
        }
    }


    /**
     * Shake keys are applied only while started and with a detector present. Scroll and paging
     * keys are re-applied only while activated. Any other key is ignored here; its value already
     * sits in mSettings.
     */
    protected void onPrefChanged(String key){
        LogHelper.log(Server.TAG, " key : " + key);

            if(isStarted() && mMotionDetector != null){
                if(key.equals(SettingsHelper.KEY_PREF_SHAKE_SENSITIVITY)){
                    float sensitivity = mSettings.getShakeSensitivity()/100.0f;
                    mMotionDetector.setSensitivity(sensitivity);
                }
                if(key.equals(SettingsHelper.KEY_PREF_SHAKE_ACTIVATION)
                        || key.equals(SettingsHelper.KEY_PREF_SHAKE_DEACTIVATION)){
                    toggleShake();
                }

            }
            if(isActivated()){
                if(       key.equals(SettingsHelper.KEY_PREF_PAGING_DELAY)
                        || key.equals(SettingsHelper.KEY_PREF_SCROLL_SPEED)
                        || key.equals(SettingsHelper.KEY_PREF_PAGING_MODE)
                        || key.equals(SettingsHelper.KEY_PREF_PAGING_DELAY)
                        || key.equals(SettingsHelper.KEY_PREF_INFINITE_PAGING)
                        || key.equals(SettingsHelper.KEY_PREF_SCROLL_START_POS)
                        || key.equals(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT)
                        || key.equals(SettingsHelper.KEY_PREF_REVERSE_SCROLL_DIRECTION)){
                    updateEventorDynamicPrefs();
                }
            }
    }

    /**
     * Re-applies prefs while started, even when not activated, so the next activation starts from
     * current values.
     */
    public void onOrientationChanged(){
        LogHelper.log(Server.TAG, "onOrientationChanged");
        if(isStarted()){
            updateEventorDynamicPrefs();
        }
    }


    /**
     * Compares angles, so configuration changes that keep the rotation (such as a locale change)
     * are ignored. A turn from 0 to 90 stores 90 and re-applies prefs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newAngle = DisplayHelper.getScreenOrientationAngle(mContext);
        if(newAngle != mCurrentOrientationAngle){
            mCurrentOrientationAngle = newAngle;
            onOrientationChanged();
        }
    }

    /**
     * getLooper waits until the HandlerThread's looper exists, so mAsyncHandler can take posts at
     * once. mUiHandler is recreated on the thread running onCreate.
     */
    private void startThreads(){
        mThread = new HandlerThread("");
        mThread.start();
        mAsyncHandler = new Handler(mThread.getLooper());
        mUiHandler = new Handler();
    }

    /**
     * Pending callbacks are dropped before the looper quits, so queued actions that have not yet
     * run are discarded.
     */
    private void stopThreads(){
        mUiHandler.removeCallbacksAndMessages(null);
        mAsyncHandler.removeCallbacksAndMessages(null);
        mThread.getLooper().quit();
    }

    /**
     * These screen broadcasts are delivered only to receivers registered at runtime, so
     * registration happens in start.
     */
    private void registerReceiver()
    {
        LogHelper.log("registerReceiver");
        synchronized (mReceiverRegistered)
        {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

            // Sent when the user is present after device wakes up (e.g when
            // the keyguard is gone).
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);

            this.registerReceiver(mReceiver, intentFilter);
            mReceiverRegistered = true;
        }
    }


    /**
     * Inside a per-app context, the app's values replace the global ones.
     */
    private void updateEventorDynamicPrefs(){

        LogHelper.log(Server.TAG, " updateEventorDynamicPrefs : ");

        // Orientation is always ALL. Each other value comes from the per-app settings when a
        // per-app context is active, and from the global settings otherwise.
        Eventor.ScrollOrientation orientation = Eventor.ScrollOrientation.ALL;
        Eventor.PagingMode pagingMode;

        int scrollSpeed, pagingDelay, scrollTimeout;
        boolean infinitePaging, reverseDirection;
        Point startPos;

        if(mPerappManager.isAppContext()){
            scrollSpeed = mPerappManager.getApp().getScrollSpeed();
            // The stored delay is in seconds and the engine takes milliseconds; for example, 3
            // becomes 3000.
            pagingDelay = mPerappManager.getApp().getPagingDelay()*1000;
            pagingMode = mPerappManager.getApp().getPagingMode();
            infinitePaging = mPerappManager.getApp().getInfinitePaging();
            scrollTimeout = mPerappManager.getApp().getScrollTimeout();
            startPos = mPerappManager.getApp().getScrollStartPosition();
            reverseDirection = mPerappManager.getApp().getInvertDirection();
        }
        else{
            scrollSpeed = mSettings.getScrollSpeed();
            pagingDelay = mSettings.getPagingDelay()*1000;
            pagingMode = mSettings.getPagingMode();
            infinitePaging = mSettings.getInfinitePaging();
            scrollTimeout = mSettings.getScrollTimeout();
            startPos = mSettings.getScrollStartPos();
            reverseDirection = mSettings.getReverseScrollDirection();

        }


        // applyParams runs last, after every setter. The timeout is passed without conversion,
        // matching the seconds parameter of setScrollTimeout.
        mEventor.setScrollStartPosition(startPos);
        mEventor.setScrollSpeed(scrollSpeed);
        mEventor.setScrollOrientation(orientation);
        mEventor.setPagingParams(pagingMode, pagingDelay, infinitePaging);
        mEventor.setScrollTimeout(scrollTimeout);
        mEventor.toggleScrollDirectionReverse(reverseDirection);
        mEventor.applyParams();
    }

    /**
     * Enabling shows the notification under NOTIFICATION_ID. Disabling removes it through
     * stopForeground(true), then cancels any remaining notifications.
     */
    protected void toggleForeground(boolean enable){
        if(enable){
            startForeground(ServerNotification.NOTIFICATION_ID, buildNotification());
            mIsForegroundEnabled = true;
        }
        else{
            stopForeground(true);
            ServerNotification.cancelAll(mContext);
            mIsForegroundEnabled = false;
        }

    }

    protected Context getContext(){
        return mContext;
    }

    /**
     * Uses the launcher mipmap before Lollipop and a dedicated small-icon drawable from Lollipop
     * on, at minimum priority with the accent colour.
     */
    protected Notification buildNotification() {
        int iconRes;
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            iconRes =  R.mipmap.ic_launcher;
        }
        else {
            iconRes = R.drawable.ic_notif_app_icon;
        }

        return ServerNotification.buildNotification(mContext, this, iconRes, ProHelper.getAppTitle(mContext),
                MainActivity.class, Server.class, Notification.PRIORITY_MIN, ContextCompat.getColor(mContext,R.color.lightTheme_accent));
    }

    /**
     * Throws when not activated, and shows a toast only if asked.
     */
    public void checkServerIsActivated(boolean showMsg) throws Exception{
        if(!mFlags.isActivated()){
            if(showMsg)
                MsgHelper.toast(mContext, ResHelper.getResString(mContext, R.string.msg_error_activationFailed));

            throw new Exception("Server is not activated");
        }

    }

    /**
     * Always shows a toast before throwing when not started.
     */
    public void checkServerStart() throws Exception{
        if(!mFlags.isStarted()){
            MsgHelper.toast(mContext, ResHelper.getResString(mContext, R.string.msg_error_serverIsNotStarted));
            throw new Exception("Server is not started");
        }
    }

    /**
     * Runs on the worker thread. The receiver is added to the state receivers before dispatch, so
     * a start request first gets a STATE_CHANGED broadcast with STATE_STARTED, then the
     * ACTION_CODE_START reply. An unknown action returns false, and ProcessActionTask ignores that
     * value.
     */
    protected boolean processAction(String action, Bundle extras, ResultReceiver receiver){
        boolean ret = true;
        boolean fromNotification = (extras != null && extras.containsKey(Server.KEY_FROM_NOTIFICATION));
        if(fromNotification)
            UiUtil.closeNotificationBar(mContext);

        if(receiver != null){
            this.addStateReceiver(receiver);
        }

        if(action.equals(Server.ACTION_SCROLL_UP))
            scrollUpAction(receiver);
        else if(action.equals(Server.ACTION_SCROLL_DOWN))
            scrollDownAction(receiver);
        else if(action.equals(Server.ACTION_SCROLL_RIGHT))
            scrollRightAction(receiver);
        else if(action.equals(Server.ACTION_SCROLL_LEFT))
            scrollLeftAction(receiver);
        else if(action.equals(Server.ACTION_SCROLLTO_TOP))
            scrollToTopAction(receiver);
        else if(action.equals(Server.ACTION_SCROLLTO_BOTTOM))
            scrollToBottomAction(receiver);
        else if(action.equals(Server.ACTION_SCROLLTO_RIGHTMOST))
            scrollToRightmostAction(receiver);
        else if(action.equals(Server.ACTION_SCROLLTO_LEFTMOST))
            scrollToLeftmostAction(receiver);
        else if(action.equals(Server.ACTION_PAUSE_SCROLL))
            pauseScrollAction(receiver);
        else if (action.equals(Server.ACTION_RESTART_ACTIVATION))
            restartActivationAction(receiver);
        else if (action.equals(Server.ACTION_FORCE_ACTIVATE))
            forceActivateAction(receiver);
        else if (action.equals(Server.ACTION_SET_LISTENER))
            setListenerAction(receiver);

        else if (action.equals(Server.ACTION_STOP))
            stopAction(receiver);
        else if (action.equals(Server.ACTION_IS_STARTED))
            isStartedAction(receiver);
        else if (action.equals(Server.ACTION_IS_ACTIVATED))
            isActivatedAction(receiver);
        else if (action.equals(Server.ACTION_IS_PAUSED))
            isPausedAction(receiver);
        else if (action.equals(Server.ACTION_PAUSE))
            pauseAction(receiver);
        else if (action.equals(Server.ACTION_RESUME))
            resumeAction(receiver);
        else if (action.equals(Server.ACTION_START_STICKY_ACTIVATION))
            startGlobalActivation(receiver);
        else if (action.equals(Server.ACTION_STOP_STICKY_ACTIVATION))
            stopGlobalActivation(receiver);
        else if (action.equals(Server.ACTION_SETTINGS))
            showSettingsAction();
        else if (action.equals(Server.ACTION_START))
            startAction(receiver);
        else if (action.equals(Server.ACTION_START_FOREGROUND))
            this.toggleForeground(true);
        else if (action.equals(Server.ACTION_STOP_FOREGROUND))
            this.toggleForeground(false);
        else if (action.equals(Server.ACTION_ACTIVATE))
            activateAction(receiver);
        else if (action.equals(Server.ACTION_DEACTIVATE))
            deactivateAction(receiver);
        else if (action.equals(Server.ACTION_UNLOAD))
            unloadAction();

        else
            ret = false;

        // true means a branch matched, not that the action succeeded.
        return ret;

    }

    /**
     * Each paired code sets one flag; other codes are only stored and broadcast. The saved flags
     * are rewritten from the live ones on every call, even on scroll events. For STOPPED, stop has
     * already reset mFlags, so both saved flags become false.
     */
    private synchronized void updateState(int state){
        mState = state;
        if(mState == STATE_PAUSED
                || mState == STATE_RESUMED)
        {
            mFlags.setPaused(mState == STATE_PAUSED);
        }
        else if(mState == STATE_ACTIVATED || mState == STATE_DEACTIVATED){
            mFlags.setActivated(mState == STATE_ACTIVATED);
        }
        else if(mState == STATE_STARTED || mState == STATE_STOPPED){
            // Any code in this branch other than STOPPED sets started to true.
            mFlags.setStarted(mState == STATE_STOPPED?false:true);
        }
        mSavedFlags.setServerStarted(mFlags.isStarted());
        mSavedFlags.setServerActivated(mFlags.isActivated());
        notifyServerStateListeners(state);
    }

    /**
     * Synchronized with the action methods, so the readers never see a state change half done.
     */
    public synchronized boolean isStarted(){
        return mFlags.isStarted();
    }

    public synchronized boolean isActivated(){
        return mFlags.isActivated();
    }


    /**
     * True only when both activated and the global flag are set.
     */
    public synchronized boolean isGlobalActivation(){
        return isActivated() && mFlags.globalActivation();
    }

    public synchronized boolean isPaused(){
        return mFlags.isPaused();
    }

    public synchronized boolean isResumed(){
        return mFlags.isResumed();
    }

    /**
     * Builds a new stub per bind. Its methods run on the calling thread, not on the worker thread.
     * Flags returned here must cross the binder, so the type is parcelable.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new IServer.Stub()
        {
            @Override
            public Flags flags() throws RemoteException{
                return mFlags;
            }

            @Override
            public void updateSettings(ServerSettings settings, String key) throws RemoteException {
                LogHelper.log(Server.TAG, "updateSettings " + key);

                // New values are copied into mSettings before onPrefChanged reads them.
                settings.exportTo(mSettings);
                // a single pref changed
                if(key != null){
                    onPrefChanged(key);
                }
                // no key given: reapply all dynamic prefs
                else if(isActivated())
                    updateEventorDynamicPrefs();
            }

            @Override
            public boolean accessibilityServiceEnabled() throws RemoteException{
                return MainAccessibilityService.isEnabled();

            }
        };
    }

    /**
     * isKeyguardLocked needs Jelly Bean, so older versions always report unlocked, and screen-on
     * resumes at once.
     */
    public boolean isScreenLocked()
    {
        boolean isLocked = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            KeyguardManager keyguardManager =
                    (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            isLocked = keyguardManager.isKeyguardLocked();
        }

        return isLocked;
    }

    /**
     * An Eventor whose methods report success without acting. The exceptions are activate and
     * deactivate, which track a flag; scrollUp, which records scrolling and broadcasts
     * SCROLL_STARTED; the pause methods, which return false; and getParams, which returns null.
     */
    class DummyEventor implements Eventor {
        boolean mIsActivated;

        public DummyEventor(Context context){

        }

        @Override
        public boolean start() {
            return true;
        }

        @Override
        public boolean stop() {
            return true;
        }

        @Override
        public boolean activate() {
            mIsActivated = true;
            return true;
        }

        @Override
        public boolean deactivate() {
            mIsActivated = false;
            return true;
        }

        @Override
        public boolean pause() {
            return false;
        }

        @Override
        public boolean resume() {
            return false;
        }

        @Override
        public boolean isPaused() {
            return false;
        }

        @Override
        public boolean isActivated() {
            return mIsActivated;
        }

        @Override
        public void applyStaticParams() {

        }

        @Override
        public void setScrollTimeout(int scrollTimeoutSec) {
        }

        @Override
        public void setScrollSpeed(int speed) {
        }

        @Override
        public void setScrollOrientation(ScrollOrientation orientation) {
        }

        @Override
        public void setPagingParams(PagingMode pagingMode, int pagingDelayMs, boolean infinite) {

        }

        @Override
        public void toggleScrollDirectionReverse(boolean reverse) {
        }

        @Override
        public boolean pauseScrolling() {
            return true;
        }

        /**
         * Updates the flags and broadcasts as EventorListener would for a real scroll start.
         */
        @Override
        public boolean scrollUp() {
            mFlags.setIsScrolling(true);
            updateState(STATE_SCROLL_STARTED);
            return true;
        }

        @Override
        public boolean scrollDown() {
            return true;
        }

        @Override
        public boolean scrollRight() {
            return true;
        }

        @Override
        public boolean scrollLeft() {
            return true;
        }

        @Override
        public boolean scrollToTop() {
            return true;
        }

        @Override
        public boolean scrollToBottom() {
            return true;
        }

        @Override
        public boolean scrollToRightmost() {
            return true;
        }

        @Override
        public boolean scrollToLeftmost() {
            return true;
        }

        @Override
        public void setScrollStartPosition(Point pos) {

        }

        @Override
        public boolean isScrolling() {
            return false;
        }

        @Override
        public void applyParams() {

        }

        @Override
        public Eventor.Params getParams() {
            return null;
        }

        @Override
        public void addListener(Eventor.Listener listener) {

        }

        @Override
        public void removeListener(Listener listener) {

        }
    }



    /**
     * Holds the Server weakly, so a queued task does not keep a destroyed service reachable; if
     * the service is gone, the action is dropped.
     */
    protected static class ProcessActionTask implements Runnable{
        WeakReference<Server> outerPtr;
        String action;
        ResultReceiver receiver;
        Bundle extras;


        public ProcessActionTask(Server outer, String action, Bundle extras, ResultReceiver receiver){
            outerPtr = new WeakReference<Server>(outer);
            this.action = action;
            this.receiver = receiver;
            this.extras = extras;
        }

        public void run(){
            Server outer = outerPtr.get();
            if(outer != null){
                // Marks the action in progress and clears it afterwards; it is written only on the
                // worker thread.
                outer.mDebugCurrentAction = action;
                outer.processAction(action, extras, receiver);
                outer.mDebugCurrentAction = "";
            }
        }
    }



}
