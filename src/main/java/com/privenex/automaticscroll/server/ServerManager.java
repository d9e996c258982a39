/*
 * Gives the app one entry point for driving the Server service. Commands go out as intents through
 * startService, and replies come back through a ServerResultReceiver built on a private
 * HandlerThread. The static methods send an action and forget it. The ...Async methods wrap the
 * same action in a ServerAsyncTask, which registers a one-shot response listener keyed by reply
 * code, sends the intent and arms a timeout, so the caller's CallbackListener hears either the
 * reply or a timeout. Separately, connect binds to the service and keeps an IServer proxy that the
 * flag queries read directly. setup must run before any async method or binding callback; i() does
 * this when it creates the shared instance.
 */
package com.privenex.automaticscroll.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import com.privenex.automaticscroll.App;
import com.privenex.taflib.helpers.AsyncHelper;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ProcessHelper;
import com.privenex.taflib.interfaces.CallbackListener;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerManager
        implements ServerResultReceiver.Receiver {

    /**
     * Log tag; the static nested DefaultResponseListener also reads it.
     */
    private static String TAG = ServerManager.class.getSimpleName();


    /**
     * Created in setup and put into each task's query intent under Server.KEY_RECEIVER, so replies
     * can reach onReceiveResult. It is null before setup and after unsetup.
     */
    public ServerResultReceiver mServerReceiver;
    /**
     * Binder proxy set in onServiceConnected and cleared in onServiceDisconnected. The flag
     * queries only call it after isConnected() returns true.
     */
    private IServer mServer;


    private Context mContext;
    private ServiceConnection mConnection;
    private WeakArrayList<ServerStateListener> mServerStateListeners;
    /**
     * Callbacks waiting for a connectAsync outcome. notifyConnectionCallback calls each one once
     * and then removes it.
     */
    private WeakArrayList<CallbackListener> mConnectionCallbacks;

    /**
     * Maps each response listener to a pair of reply code and a one-shot flag; a code of -1
     * matches every reply. Because the map is a LinkedHashMap, notifyServerResponseListeners walks
     * it in insertion order, so the oldest waiting listener is reached first. Re-adding the same
     * listener object overwrites its pair instead of adding a second entry.
     */
    private HashMap<ServerResponseListener, Pair<Integer, Boolean>> mServerResponseListeners;
    private boolean mIsSetup;
    /**
     * Boxed flag, read and written under mConnectionLock. The constructor sets it to false before
     * anything can read it.
     */
    private Boolean mConnected;
    /**
     * Guards mConnected, mConnecting, mConnection and mServer across connect calls and the binding
     * callbacks.
     */
    private final Object mConnectionLock = new Object();
    /**
     * True from the moment bindService is called until the first binding callback, so a second
     * connect does not bind twice.
     */
    private boolean mConnecting;
    protected PrefsListener mPrefsListener;
    private HandlerThread mThread;
    private Handler mAsyncHandler;
    /**
     * Created on the first call to i().
     */
    static ServerManager sInstance;
    /**
     * Last state pushed by the service with ACTION_CODE_STATE_CHANGED. It stays Server.STATE_IDLE
     * until the first such result.
     */
    private int mServerState = Server.STATE_IDLE;

    public ServerManager(Context ctx){
        // Only allocates collections; the thread, handler, receiver and binding do not exist until
        // setup(). An exception here is logged and swallowed, which leaves later fields null.
        LogHelper.log("ServerManager constructor");

        try {
            mContext = ctx;
            mIsSetup = false;
            mConnected = false;
            mConnecting = false;
            mServerStateListeners = new WeakArrayList();
            mServerResponseListeners = new LinkedHashMap<>();
            mPrefsListener = new PrefsListener();
            mConnectionCallbacks = new WeakArrayList();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public static ServerManager i(){
        // Lazy creation uses the application context, and setup runs straight away, so any manager
        // obtained from i() already has its handler and receiver.
        if(sInstance == null){
            sInstance = new ServerManager(App.getContext());
            sInstance.setup();
        }

        return sInstance;
    }


    public Context getContext(){
        return mContext;
    }

    public void setup(){
        // A second call does nothing, so calling setup again is harmless.
        if(mIsSetup){
            LogHelper.log(TAG, "Already setup");
            return;
        }

        mThread = new HandlerThread("");
        mThread.start();

        // The async tasks post themselves and their timeout checks to this handler, so the send,
        // the timeout watcher and unsetup's purge all act on one queue.
        mAsyncHandler = new Handler(mThread.getLooper());
        // The receiver is given the same background handler the tasks use.
        mServerReceiver = new ServerResultReceiver(mAsyncHandler);
        mServerReceiver.addReceiver(this);



        mIsSetup = true;
    }

    private void unsetup(){
        // Teardown runs in the reverse order of setup, and disconnect is folded in.
        if(!mIsSetup){
            LogHelper.log(TAG, "Not setup");

            return;
        }

        App.settings().removePrefsListener(mPrefsListener);

        if(mThread != null){
            // This drops every pending post, including armed timeout watchers, so callbacks of
            // queries still in flight are never called after unsetup.
            mAsyncHandler.removeCallbacksAndMessages(null);

            // quitSafely needs API 18 or later. Older releases fall back to quit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mThread.getLooper().quitSafely();
            } else {
                mThread.getLooper().quit();
            }
            mThread = null;
        }
        mAsyncHandler = null;

        mServerStateListeners.clear();
        mServerResponseListeners.clear();

        mServerReceiver.removeReceiver(this);
        mServerReceiver = null;

        disconnect();

        mConnectionCallbacks.clear();

        mIsSetup = false;
    }

    /**
     * setup does not do this, so it must be called separately. Once registered, each preference
     * change reaches onPrefChanged and pushes the full settings to a connected server. unsetup
     * removes it again.
     */
    public void registerSettingsListener(){
        App.settings().addPrefsListener(mPrefsListener);
    }

    public void removeConnectionCallback(CallbackListener cb){
        mConnectionCallbacks.remove(cb);
    }

    public void clearConnectionCallbacks(){
        mConnectionCallbacks.clear();
    }

    public boolean serverRunning(){
        // Only asks whether the Server service is running. It says nothing about whether this
        // manager is bound to it; connected() reports that.
        return ProcessHelper.isServiceRunning(mContext, Server.class);
    }

    //-------------------------------------------------------------------------------

    public boolean connected(){
        // Public twin of isConnected().
        synchronized (mConnectionLock){
            return mConnected;
        }
    }

    public void connect(){
        // connectImpl checks the same flags again under the same reentrant lock. The method
        // returns before the binding completes; completion arrives later in
        // ServerConnection.onServiceConnected, and no callback is registered here.
        synchronized (mConnectionLock){
            if(isConnected() || mConnecting)
                return;

            connectImpl();
        }
    }

    public void connectAsync(CallbackListener cb){
        // The callback is told true once bound, or false if bindService fails. If already
        // connected, connectImpl reports true at once. If a bind is already in progress, the
        // callback waits for that binding's onServiceConnected. mAsyncHandler is used, so setup
        // must have run.
        mConnectionCallbacks.addUnique(cb);

        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                connectImpl();
            }
        });
    }

    public void updateSettings(String caller){
        try {
            if(isConnected()){
                // Builds a fresh snapshot of all settings on each call rather than sending only
                // the changed key. The caller is passed through: null on first connect, or the
                // changed preference key from onPrefChanged.
                ServerSettings scrollSettings = new ServerSettings(App.settings());

                mServer.updateSettings(scrollSettings, caller);
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public boolean isAccessibilityServiceEnabled(){
        // Each flag query below makes one binder call. It returns false both when not connected
        // and when the call throws, so false cannot tell "off" apart from "unknown".
        boolean result =false;
        try {
            if(!isConnected()){
                LogHelper.log(TAG, "Not connected to server");

            }else{
                result = mServer.accessibilityServiceEnabled();
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }

    public boolean isActivated(){
        boolean result =false;
        try {
            if(!isConnected()){
                LogHelper.log(TAG, "Not connected to server");

            }else{
                result = mServer.flags().isActivated();
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }

    public boolean isStarted(){
        boolean result =false;
        try {
            if(!isConnected()){
                LogHelper.log(TAG, "Not connected to server");

            }else{
                result = mServer.flags().isStarted();
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }

    public boolean isStickyActivationStarted(){
        boolean result =false;
        try {
            if(!isConnected()){
                LogHelper.log(TAG, "Not connected to server");

            }else if(mServer.flags().isActivated() && mServer.flags().globalActivation()){
                result = true;
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }

    public boolean isPaused() {
        boolean result = false;
        try {
            if(!isConnected()){
                LogHelper.log(TAG, "Not connected to server");
            }else{
                result = mServer.flags().isPaused();
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }

    public boolean isScrolling() {
        boolean result = false;
        try {
            if(!isConnected()){
                LogHelper.log(TAG, "Not connected to server");
            }else{
                result = mServer.flags().isScrolling();
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }

    //-------------------------------------------------------------------------------

    public static void showSettings(final Context ctx) {
        // The static command methods send an explicit intent to Server with startService. They
        // need no binding or setup and register no reply listener.
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_SETTINGS);
        ctx.startService(i);
    }

    public static void unload(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_UNLOAD);
        ctx.startService(i);
    }

    public void unload() {
        // Unlike the static unload(ctx), this drops this manager's binding before sending
        // ACTION_UNLOAD.
        disconnect();

        Intent i = new Intent(mContext, Server.class);
        i.setAction(Server.ACTION_UNLOAD);
        mContext.startService(i);
    }

    public static void stop(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_STOP);
        ctx.startService(i);
    }

    public void stopAsync(CallbackListener callback) {
        // If the manager is not set up this returns without calling the callback, so the caller
        // hears nothing.
        if(!mIsSetup){
            LogHelper.log(TAG, "ServerManager not setup");
            return;
        }

        // This is the pattern for every async command. The task carries the action string and the
        // reply code it waits for, and DefaultResponseListener hands the reply back to the task,
        // which calls the callback. Posting to mAsyncHandler makes the send and the timeout setup
        // run on the background thread.
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("stopAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_STOP, Server.ACTION_CODE_STOP);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        mAsyncHandler.post(task);
    }

    public static void start(final Context ctx) {
        LogHelper.log(TAG, "start");
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_START);
        ctx.startService(i);
    }

    public void startAsync(CallbackListener callback) {
        // Same as stopAsync, with ACTION_START and its reply code.
        if(!mIsSetup){
            LogHelper.log(TAG, "ServerManager not setup");
            return;
        }

        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("startAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_START, Server.ACTION_CODE_START);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        mAsyncHandler.post(task);
    }

    public static void activate(final Context ctx) {
        activate(ctx, null);
    }

    public static void activate(final Context ctx, Bundle args) {
        // args may be null, as the one-argument overload passes. It is put under EXTRA_ARGS either
        // way.
        Intent i = new Intent(ctx, Server.class);
        i.putExtra(Server.EXTRA_ARGS, args);
        i.setAction(Server.ACTION_ACTIVATE);
        ctx.startService(i);
    }

    public static void forceActivate(final Context ctx) {
        // sendAction builds the same intent shape as activate, with a different action.
        sendAction(ctx, Server.ACTION_FORCE_ACTIVATE, null);
    }

    public static void forceActivate(final Context ctx, Bundle args) {
        sendAction(ctx, Server.ACTION_FORCE_ACTIVATE, args);
    }

    public void activateAsync(CallbackListener callback) {
        // Same pattern as stopAsync, for activation.
        if(!mIsSetup){
            LogHelper.log(TAG, "ServerManager not setup");
            return;
        }

        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("activateAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_ACTIVATE, Server.ACTION_CODE_ACTIVATE);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        mAsyncHandler.post(task);
    }

    public static void deactivate(final Context ctx) {
        deactivate(ctx, null);
    }

    public static void deactivate(final Context ctx, Bundle args) {
        Intent i = new Intent(ctx, Server.class);
        i.putExtra(Server.EXTRA_ARGS, args);
        i.setAction(Server.ACTION_DEACTIVATE);
        ctx.startService(i);
    }

    public void deactivateAsync(CallbackListener callback) {
        // Same pattern as stopAsync, for deactivation.
        if(!mIsSetup){
            LogHelper.log(TAG, "ServerManager not setup");
            return;
        }

        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("deactivateAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_DEACTIVATE, Server.ACTION_CODE_DEACTIVATE);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        mAsyncHandler.post(task);
    }

    // UI commands
    public static void pause(final Context ctx) {
        // Passes null args, as the activate and deactivate overloads do.
        pause(ctx, null);
    }

    public static void pause(final Context ctx, Bundle args) {
        Intent i = new Intent(ctx, Server.class);
        i.putExtra(Server.EXTRA_ARGS, args);
        i.setAction(Server.ACTION_PAUSE);
        ctx.startService(i);
    }

    public static void resume(final Context ctx) {
        resume(ctx, null);
    }

    public static void resume(final Context ctx, Bundle args) {
        Intent i = new Intent(ctx, Server.class);
        i.putExtra(Server.EXTRA_ARGS, args);
        i.setAction(Server.ACTION_RESUME);
        ctx.startService(i);
    }

    public static void startStickyActivation(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_START_STICKY_ACTIVATION);
        ctx.startService(i);
    }

    public void startStickyActivationAsync(CallbackListener callback) {
        // Same pattern as stopAsync. isStickyActivationStarted reads the resulting flags once
        // connected.
        if(!mIsSetup){
            LogHelper.log(TAG, "ServerManager not setup");
            return;
        }

        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("startStickyActivationAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_START_STICKY_ACTIVATION, Server.ACTION_CODE_START_STICKY_ACTIVATION);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        mAsyncHandler.post(task);

    }

    public static void stopStickyActivation(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_STOP_STICKY_ACTIVATION);
        ctx.startService(i);
    }

    public void stopStickyActivationAsync(CallbackListener callback) {
        // Same pattern as stopAsync, undoing startStickyActivationAsync.
        if(!mIsSetup){
            LogHelper.log(TAG, "ServerManager not setup");
            return;
        }

        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("stopStickyActivationAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_STOP_STICKY_ACTIVATION, Server.ACTION_CODE_STOP_STICKY_ACTIVATION);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        mAsyncHandler.post(task);

    }

    public static void startForeground(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_START_FOREGROUND);
        ctx.startService(i);
    }

    public void startForegroundAsync(CallbackListener callback) {
        // Same pattern as stopAsync, with the slow timeout.
        if(!mIsSetup){
            LogHelper.log(TAG, "ServerManager not setup");
            return;
        }

        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("startForegroundAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_START_FOREGROUND, Server.ACTION_CODE_START_FOREGROUND);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        mAsyncHandler.post(task);

    }

    public static void stopForeground(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_STOP_FOREGROUND);
        ctx.startService(i);
    }

    public void stopForegroundAsync(CallbackListener callback) {
        // Same pattern as stopAsync, with the slow timeout.
        if(!mIsSetup){
            LogHelper.log(TAG, "ServerManager not setup");
            return;
        }

        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("stopForegroundAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_STOP_FOREGROUND, Server.ACTION_CODE_STOP_FOREGROUND);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        mAsyncHandler.post(task);
    }

    public static void restartActivation(final Context ctx) {
        // The intent is addressed with App.getContext(), while ctx only delivers it.
        Intent i = new Intent(App.getContext(), Server.class);
        i.setAction(Server.ACTION_RESTART_ACTIVATION);
        ctx.startService(i);
    }

    public void restartActivationAsync(CallbackListener callback) {
        // Same pattern as stopAsync, for ACTION_RESTART_ACTIVATION.
        if(!mIsSetup){
            LogHelper.log(TAG, "ServerManager not setup");
            return;
        }

        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("restartActivationAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_RESTART_ACTIVATION, Server.ACTION_CODE_RESTART_ACTIVATION);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        mAsyncHandler.post(task);
    }

    public static void scrollUp(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_SCROLL_UP);
        ctx.startService(i);
    }

    public void scrollUpAsync(CallbackListener callback) {
        // Unlike the activation commands, this does not check mIsSetup, and it runs the task on a
        // new plain Thread instead of mAsyncHandler. Only the listener registration and the send
        // happen on that thread; run() still posts the timeout watcher to mAsyncHandler.
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("scrollUpAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_SCROLL_UP, Server.ACTION_CODE_SCROLL_UP);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    public static void scrollDown(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_SCROLL_DOWN);
        ctx.startService(i);
    }

    public void scrollDownAsync(CallbackListener callback) {
        // Same as scrollUpAsync, on its own new Thread.
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("scrollDownAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_SCROLL_DOWN, Server.ACTION_CODE_SCROLL_DOWN);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    public static void scrollRight(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_SCROLL_RIGHT);
        ctx.startService(i);
    }

    public void scrollRightAsync(CallbackListener callback) {
        // Same as scrollUpAsync, with the right-scroll action and reply code.
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("scrollRightAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_SCROLL_RIGHT, Server.ACTION_CODE_SCROLL_RIGHT);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    public static void scrollLeft(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_SCROLL_LEFT);
        ctx.startService(i);
    }

    public void scrollLeftAsync(CallbackListener callback) {
        // Same as scrollUpAsync, with the left-scroll action and reply code.
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("scrollLeftAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_SCROLL_LEFT, Server.ACTION_CODE_SCROLL_LEFT);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    public static void pauseScroll(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_PAUSE_SCROLL);
        ctx.startService(i);
    }

    public void pauseScrollAsync(CallbackListener callback) {
        // Same as scrollUpAsync; the reply code must be ACTION_CODE_PAUSE_SCROLL to reach this
        // task.
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("pauseScrollAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_PAUSE_SCROLL, Server.ACTION_CODE_PAUSE_SCROLL);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }


    public static void leapToTop(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_SCROLLTO_TOP);
        ctx.startService(i);
    }
    public void leapToTopAsync(CallbackListener callback) {
        // Same as scrollUpAsync, with the scroll-to-top action.
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("leapToTopAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_SCROLLTO_TOP, Server.ACTION_CODE_SCROLLTO_TOP);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    public static void leapToBottom(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_SCROLLTO_BOTTOM);
        ctx.startService(i);
    }
    public void leapToBottomAsync(CallbackListener callback) {
        // Same as scrollUpAsync, with the scroll-to-bottom action.
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("leapToBottomAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_SCROLLTO_BOTTOM, Server.ACTION_CODE_SCROLLTO_BOTTOM);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }


    public static void leapToRightmost(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_SCROLLTO_RIGHTMOST);
        ctx.startService(i);
    }
    public void leapToRightmostAsync(CallbackListener callback) {
        // Same as scrollUpAsync, with the scroll-to-rightmost action.
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("leapToRightmostAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_SCROLLTO_RIGHTMOST, Server.ACTION_CODE_SCROLLTO_RIGHTMOST);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }


    public static void leapToLeftmost(final Context ctx) {
        Intent i = new Intent(ctx, Server.class);
        i.setAction(Server.ACTION_SCROLLTO_LEFTMOST);
        ctx.startService(i);
    }
    public void leapToLeftmostAsync(CallbackListener callback) {
        // Same as scrollUpAsync, with the scroll-to-leftmost action.
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("leapToLeftmostAsync");
        task.setCallback(callback);
        task.setQuery(Server.ACTION_SCROLLTO_LEFTMOST, Server.ACTION_CODE_SCROLLTO_LEFTMOST);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }




    //-------------------------------------------------------------------------------
    private static class ServerResponseListener{
        /**
         * Default is a no-op; subclasses override it. The map looks listeners up by object
         * identity, since neither this class nor its subclasses override equals.
         */
        public void onReceiveResponse(int actionCode, boolean result, Bundle responseData) {}
    };

    ////////////////////////////////////////////////////////////////////////////////
    private void addServerResponseListener(ServerResponseListener l){
        // A code of -1 subscribes to replies of every code, and the listener stays until removed.
        addServerResponseListener(-1, l);
    }

    private void addServerResponseListener(int actionCode, ServerResponseListener l){
        // The listener stays registered for one code until removed.
        addServerResponseListener(actionCode, l, false);
    }

    /**
     * Only the first optional flag is read; with none given the listener stays registered.
     * ServerAsyncTask.run passes true, so a task's listener is removed after its first matching
     * reply.
     */
    private void addServerResponseListener(int actionCode, ServerResponseListener l, boolean ... optOnce){
        boolean once = false;
        if(optOnce.length >=1)
            once = optOnce[0];

        // Locked because registration can happen on a scroll task's own thread while replies are
        // dispatched elsewhere.
        synchronized (mServerResponseListeners){
            mServerResponseListeners.put(l, new Pair<>(actionCode, once));
        }
    }

    private void removeServerResponseListener(ServerResponseListener l){
        synchronized (mServerResponseListeners){
            // Removal goes through the iterator so the loop survives it. A listener that is not
            // registered is simply not found.
            final Iterator<Map.Entry< ServerResponseListener, Pair<Integer, Boolean>> > iter = mServerResponseListeners.entrySet().iterator();
            while(iter.hasNext()){
                Map.Entry<ServerResponseListener, Pair<Integer, Boolean>> entry = iter.next();
                ServerResponseListener listener = entry.getKey();
                if(listener == l)
                    iter.remove();
            }
        }
    }

    private void notifyServerResponseListeners(int actionCode, Bundle responseData){

        synchronized (mServerResponseListeners){
            final Iterator<Map.Entry< ServerResponseListener, Pair<Integer, Boolean>> > iter = mServerResponseListeners.entrySet().iterator();

            // Bundle.getBoolean returns false when the key is absent, so a reply without
            // KEY_RESULT counts as failure.
            boolean result = responseData.getBoolean(Server.KEY_RESULT);
            // A reply answers one one-shot listener, the oldest waiting for its code.
            boolean answered = false;
            while(iter.hasNext()){
                Map.Entry<ServerResponseListener, Pair<Integer, Boolean>> entry = iter.next();

                boolean once = entry.getValue().second;
                int entryActionCode = entry.getValue().first;
                ServerResponseListener l = entry.getKey();

                // A code of -1 matches any reply. Persistent listeners with a matching code all
                // receive the reply; only one-shot ones are limited to one per reply.
                if((entryActionCode != -1 && entryActionCode != actionCode) || (once && answered))
                    continue;

                // This runs inside the map lock and during iteration, so a listener must not add
                // or remove response listeners from this callback on the same thread.
                l.onReceiveResponse(actionCode, result, responseData);

                if(once){
                    iter.remove();
                    answered = true;
                }
            }

            // Listeners still see KEY_RESULT in the bundle; it is stripped only after all have
            // run.
            responseData.remove(Server.KEY_RESULT);
        }

    }

    private void notifyConnectionCallback(boolean connected){
        // Each callback is one-shot. It hears true from onServiceConnected or an already-connected
        // connectImpl, and false when binding fails. onServiceDisconnected does not reach these
        // callbacks.
        final Iterator<CallbackListener> iter = mConnectionCallbacks.iterator();

        while(iter.hasNext()) {
            CallbackListener cb = iter.next();
            cb.onFinish(connected);
            iter.remove();
        }
    }

    private void notifyServerConnection(boolean connected){

        // Unlike connection callbacks, these listeners stay registered. They are called while
        // mConnectionLock is held by the binding callbacks.
        for(ServerStateListener l:mServerStateListeners){
            l.onServerConnectionChanged(connected);
        }

    }

    private void notifyServerStateListeners(){
        // Each listener receives the cached mServerState, which onReceiveResult has just updated.
        LogHelper.log("notifyServerStateListeners  size  " +mServerStateListeners.size());
        int count = 0;
        for(ServerStateListener l:mServerStateListeners){
            count++;
            LogHelper.log("notifyServerStateListeners listener count  " + count );
            l.onStateChanged(mServerState);
        }
    }

    public void addServerStateListener(ServerStateListener l){
        // Listeners stay registered until removeServerStateListener or unsetup clears them.
        mServerStateListeners.addUnique(l);
    }

    public void removeServerStateListener(ServerStateListener l){
        mServerStateListeners.remove(l);
    }
    //-------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------
    public static class InnerServerResponseListener extends ServerResponseListener {
        /**
         * Weak back-reference to the task, so a listener still in the map does not keep the task
         * or its callback reachable. It is filled by ServerAsyncTask.setResponseListener.
         */
        protected WeakReference<ServerAsyncTask> mTaskPtr;

        public void setServerAsyncTask(ServerAsyncTask o){
            mTaskPtr = new WeakReference<>(o);
        }

    }

    public static class DefaultResponseListener extends InnerServerResponseListener {
        /**
         * If the task has been collected the reply is dropped. KEY_ERROR reads as 0 when absent.
         */
        @Override
        public void onReceiveResponse(int actionCode, boolean result, Bundle responseData) {
            LogHelper.log(TAG, "onReceiveResponse ");
            ServerAsyncTask task = mTaskPtr.get();
            if(task != null) {
                LogHelper.log(TAG, "tag :  "+ task.mTag);
                int error = responseData.getInt(Server.KEY_ERROR);

                task.sendResult(result, error);
            }
        }
    };

    protected static class ServerAsyncTask implements Runnable {
        /**
         * Only setStrongCallback fills this. With setCallback just the weak reference exists, so a
         * callback object nothing else references can be collected before the reply and the result
         * goes unreported.
         */
        private CallbackListener mCallback;
        private WeakReference<CallbackListener> mCallbackPtr;
        private WeakReference<ServerManager> mOuterPtr;
        /**
         * Explicit intent to Server carrying the result receiver; run() sets its action.
         */
        Intent mQueryIntent;
        private String mQueryId;
        /**
         * Reply code the one-shot listener waits for, matched in notifyServerResponseListeners.
         */
        private int mResponseId;
        private InnerServerResponseListener mResponseListener;
        String TAG = "ServerAsyncTask";
        private String mTag = TAG;
        /**
         * The reply path and the timeout watcher coordinate on this monitor: whichever sets or
         * sees mIsResultSent first decides the outcome.
         */
        private Object mResponseCondVar = new Object();
        private volatile boolean mIsResultSent = false;
        /**
         * postDelayed reads this as milliseconds. Every task built in this class overrides it
         * through setTimeout.
         */
        private long mTimeout = 10;

        public ServerAsyncTask(ServerManager o){
            mOuterPtr = new WeakReference<>(o);
            // The receiver is captured now, so setup must have run before a task is built, or the
            // intent carries null.
            mQueryIntent = new Intent(o.mContext, Server.class);
            mQueryIntent.putExtra(Server.KEY_RECEIVER, o.mServerReceiver);

        }

        public void setTimeout(long timeoutMs){
            mTimeout = timeoutMs;
        }

        public void setTag(String tag){
            // Log tag becomes "ServerAsyncTask::<tag>".
            mTag = this.TAG + "::"+tag;
        }

        public void setQuery(String queryId, int responseId){
            mQueryId = queryId;
            mResponseId = responseId;
        }

        public Intent getQueryIntent(){
            return mQueryIntent;
        }

        public void setCallback(CallbackListener cb){
            // Passing null, as sendListener does, leaves a reference that yields null, so the
            // result is computed but reported to no one.
            mCallbackPtr = new WeakReference<>(cb);
        }

        public void setStrongCallback(CallbackListener cb){
            mCallback = cb;
            mCallbackPtr = new WeakReference<>(mCallback);
        }


        public void setResponseListener(InnerServerResponseListener responseListener){
            // Must run before run(), which registers mResponseListener, and it links the listener
            // back to this task.
            mResponseListener = responseListener;
            mResponseListener.setServerAsyncTask(this);
        }

        public void run() {
            LogHelper.log(mTag, "timeoutRun : start");
            // If the manager has been collected, nothing is sent and no timeout is armed.
            ServerManager outer = mOuterPtr.get();
            if (outer != null) {

                mQueryIntent.setAction(mQueryId);
                // The listener is registered before the intent goes out, so a fast reply cannot
                // arrive before anyone waits for it.
                outer.addServerResponseListener(mResponseId, mResponseListener, true);
                outer.sendServerQuery(mQueryIntent);

                // The timeout counts from after the send.
                setupTimeoutWatcher(this, outer.mAsyncHandler);

                LogHelper.log(mTag, "timeoutRun : end");
            }
        }

        protected void onTimeouted(){
            LogHelper.log(mTag, "onTimeouted : ");
            // A reply that comes after the timeout finds no listener and reports nothing.
            ServerManager outer = mOuterPtr.get();
            if (outer != null)
                outer.removeServerResponseListener(mResponseListener);
            // A timeout is reported as result false, timedout true, error 0.
            sendResult(false, true, 0);
        }

        private void sendResult(boolean result, int error){
            // Normal reply path; timedout is false.
            sendResult(result, false, error);
        }

        private void sendResult(boolean result, boolean timedout, int error){
            LogHelper.log(mTag, "sendResult : "+result);

            // The flag is set under the lock before the callbacks run, so a watcher that fires
            // later sees it and does nothing. When called from onTimeouted the watcher already
            // holds this monitor, and reentry is allowed.
            synchronized (mResponseCondVar){
                mIsResultSent = true;
                mResponseCondVar.notify();
            }

            CallbackListener callback = mCallbackPtr.get();
            if(callback != null) {
                LogHelper.log(mTag, "calling callback ");
                // Both onFinish overloads are called in this order, so a CallbackListener
                // overriding either form gets the result. The four-argument form also carries the
                // timeout flag and error code.
                callback.onFinish(result);
                callback.onFinish(result, timedout, error, null);
            }

            mResponseListener = null;
        }

        /**
         * Example: with TIMEOUT_SLOW, a reply handled before the delay sets mIsResultSent and this
         * check does nothing; otherwise onTimeouted removes the listener and reports a timeout.
         */
        private static void setupTimeoutWatcher(final ServerAsyncTask task, Handler h){
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // task is final and captured, so it is null only if a null task was passed in.
                    if(task == null)
                        return;

                    synchronized (task.mResponseCondVar){
                        if(!task.mIsResultSent){
                            task.onTimeouted();
                        }
                    }
                }
            };

            h.postDelayed(r, task.mTimeout);
        }

    }


    //-------------------------------------------------------------------------------

    private class PrefsListener extends BasePrefsHelper.PrefsListener {
        /**
         * Non-static inner class, so it reaches the manager's private onPrefChanged.
         */
        @Override
        public void onPrefChanged(String key) {
            ServerManager.this.onPrefChanged(key);
        }
    };

    public static class ServerStateListener{
        /**
         * No-op defaults, so subscribers override only the events they need.
         */
        public void onStateChanged(int state){}
        public void onServerConnectionChanged(boolean connect){}
    }

    class ServerConnection implements ServiceConnection {
        private final String TAG = ServerConnection.class.getSimpleName();
        /**
         * All steps run under the lock. mConnected must be true before updateSettings, or it would
         * skip the push. sendListener only posts its task, so the listener query runs later on the
         * background thread. Persistent listeners are told before the one-shot connectAsync
         * callbacks.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            LogHelper.log(TAG, "onServiceConnected(): Connected");

            synchronized (mConnectionLock){
                mConnecting = false;
                mServer = IServer.Stub.asInterface(boundService);

                mConnected = true;

                sendListener();

                updateSettings(null);

                notifyServerConnection(true);
                notifyConnectionCallback(true);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mConnectionLock){
                mConnecting = false;
                mConnected = false;
                mServer = null;
                notifyServerConnection(false);
            }
            LogHelper.log(TAG, "onServiceDisconnected(): Disconnected");
        }
    };

    //-------------------------------------------------------------------------------

    public void sendListener() {
        // Called from onServiceConnected. It sends a one-shot ACTION_SET_LISTENER query with the
        // fast timeout and no callback.
        if(!mIsSetup){
            LogHelper.log(TAG, "ServerManager not setup");
            return;
        }

        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("sendListener");
        task.setCallback(null);
        task.setQuery(Server.ACTION_SET_LISTENER, Server.ACTION_CODE_SET_LISTENER);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_FAST);

        mAsyncHandler.post(task);
    }

    private void onPrefChanged(String key){
        // The key is passed as the caller to updateSettings, which checks the connection again
        // itself.
        LogHelper.log(TAG, "onPrefChanged "+ key);

        if(isConnected()){
            updateSettings(key);
        }

    }


    private boolean isConnected(){
        // Private twin of connected().
        synchronized (mConnectionLock){
            return mConnected;
        }
    }

    private void connectImpl(){

        try {
            synchronized (mConnectionLock){

                if(!mConnecting && !mConnected){
                    mConnecting = true;

                    mConnection = new ServerConnection();
                    Intent i = new Intent();
                    // Explicit package and class name, so only this app's Server can match.
                    i.setClassName(mContext.getPackageName(), Server.class.getName());
                    // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive
                    // while this binding exists.
                    boolean ret = mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);

                    if (!ret) {
                        // A refused bind is turned into an exception so the catch below reports
                        // false to waiting callbacks.
                        throw new Exception("Failed to bind to server");
                    }
                }else{
                    if(mConnected){
                        notifyConnectionCallback(true);
                    }
                }

            }
        } catch (Exception e) {
            LogHelper.logx(e);
            // Runs outside the synchronized block, after the lock has been released.
            mConnecting = false;
            notifyConnectionCallback(false);
        }
    }


    /**
     * Unbinds any binding: established, still in progress, or left after the service died.
     */
    private void disconnect(){
        // mServer is not cleared here. Since unbindService does not call onServiceDisconnected,
        // state listeners are not told about this disconnect.
        synchronized (mConnectionLock){
            if(mConnection != null){
                mContext.unbindService(mConnection);
                mConnection = null;
                mConnected = false;
            }
            mConnecting = false;
        }
        Log.d(TAG, "releaseService(): unbound.");
    }


    //-------------------------------------------------------------------------------

    public void sendServerQuery(Intent i){
        // startService also creates the service if it is not running, so a query can wake the
        // server.
        mContext.startService(i);
    }

    public static void sendAction(final Context ctx, final String action, Bundle args) {
        // Generic form of the static commands; args may be null.
        Intent i = new Intent(ctx, Server.class);
        i.putExtra(Server.EXTRA_ARGS, args);
        i.setAction(action);
        ctx.startService(i);
    }

    //-------------------------------------------------------------------------------
    // Interface implementation
    //-------------------------------------------------------------------------------
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData){
        // State changes only update the cached state and notify state listeners. Any other code
        // goes to the response listeners, and a code nobody waits for is dropped. Example: a reply
        // with ACTION_CODE_STOP and KEY_RESULT true reaches the stopAsync task's listener, which
        // calls callback.onFinish(true).
        LogHelper.log(TAG, "onReceiveResult : "+ resultCode );

        if(resultCode == Server.ACTION_CODE_STATE_CHANGED){
            mServerState = resultData.getInt(Server.KEY_STATE);
            notifyServerStateListeners();
        }
        else{
            notifyServerResponseListeners(resultCode, resultData);
        }
    }
}
