/*
 * Drives scrolling through a native server process that runs as root and is controlled over JNI.
 * start() obtains root, installs the server binary through NativeServerHelper, registers the JNI
 * controller listener, starts JniStdio, sends the start action, launches the server and then sends
 * the connect action; stop() undoes these steps in roughly reverse order. The setters only collect
 * scroll settings in a Params object, and the settings reach the native side when applyParams() is
 * called. States reported by the native controller are mapped to Eventor states and forwarded to
 * the registered listeners, with mIsLeaping hiding start and stop events caused by jumps to an
 * edge.
 */
package com.privenex.automaticscroll.eventor;

import android.content.Context;
import android.graphics.Point;

import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.jni.JniManager;
import com.privenex.automaticscroll.jni.jio.JniStdio;
import com.privenex.automaticscroll.utils.ApiHelper;
import com.privenex.automaticscroll.utils.FeatureUtil;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.types.WeakArrayList;
import com.privenex.tafscroll.eventor.Eventor;
import com.privenex.tafshell.helpers.RootHelper;

public class NativeEventor  implements Eventor{
    public static String TAG =  NativeEventor.class.getSimpleName();

    private Context mContext;

    /**
     * Set by the scrollTo* jump methods and cleared when the native side reports a stop or a
     * deactivation; while it is set, scroll start and stop events are not passed on to listeners.
     */
    private boolean mIsLeaping;
    private NativeServerHelper.ServerProcess mServerProcess;
    private WeakArrayList<Listener> mListeners;
    JniControllerListener mJniControllerListener;

    private Params mParams;
    /**
     * Receives native controller states and maps the three handled ones to the matching
     * Eventor.State; any other state is only logged. Listeners are notified while this
     * NativeEventor's monitor is held.
     */
    private class JniControllerListener extends JniManager.ControllerListener
    {
        @Override
        public void onEventorStateChanged(JniManager.EventorState state)
        {
            LogHelper.log(TAG, "onEventorStateChanged : " + state);
            // A deactivation clears the jump flag and is reported to listeners even while a jump
            // is in progress.
            if(state == JniManager.EventorState.DEACTIVATED){
                mIsLeaping = false;
                synchronized(NativeEventor.this) {
                    notifyStateListeners(State.DEACTIVATED);
                }
            }
            else if(state == JniManager.EventorState.SCROLL_STARTED){
                synchronized(NativeEventor.this) {
                    if (!mIsLeaping)
                        notifyStateListeners(State.SCROLL_STARTED);
                }
            }
            else if(state == JniManager.EventorState.SCROLL_STOPPED){
                synchronized(NativeEventor.this) {
                    if(!mIsLeaping)
                        notifyStateListeners(State.SCROLL_STOPPED);
                    mIsLeaping = false;
                }
            }
        }
    }

    public NativeEventor(Context ctx){
        LogHelper.log("NativeEventor");
        mContext = ctx;
        // JniManager is prepared before anything below uses it.
        JniManager.load();
        mServerProcess = new NativeServerHelper.ServerProcess(mContext);
        mListeners = new WeakArrayList<>();
        mJniControllerListener = new JniControllerListener();
        mParams =  new Params();
        mIsLeaping = false;
    }

    public void addListener(Listener listener){
        mListeners.addUnique(listener);
    }

    public void removeListener(Listener listener){
        mListeners.remove(listener);
    }


    /**
     * Returns false if any step fails; the failure is logged, not thrown. The order matters
     * because ServerProcess.exec() takes JniStdio's streams, so JniStdio has to be started first,
     * and the connect action is only sent once the server process has been launched.
     */
    public boolean start(){
        boolean ret = true;
        try{
            if( !RootHelper.getRootAccess() ){
                // only warn when accessibility scrolling is not available
                if (!FeatureUtil.hasAccessibilityScroll()) {
                    MsgHelper.toastSlow(mContext, R.string.msg_error_rootAccessDenied);
                }
                // Root denial ends start() with false through the catch below, like any other
                // failure.
                throw new RootDeniedException("Root denied");
            }

            if(!NativeServerHelper.setupServer(mContext)){
                throw new Exception("Failed to setup server");
            }

            JniManager.i().addControllerListener(mJniControllerListener);
            JniStdio.i().start();
            JniManager.i().getJniProxy().setEventorStaticPrefs();

            // The start action must succeed before the server process is launched.
            if(!JniManager.i().getJniProxy().sendEventorAction(JniManager.ACTION_START)){
                throw new Exception("Native controller failed to process start action");
            }

            if(!mServerProcess.exec()){
                throw new Exception("Failed to run the native server");
            }
            if(!JniManager.i().getJniProxy().sendEventorAction(JniManager.ACTION_CONNECT)){
                // If connecting fails, the stop action is sent before giving up. stop() sends the same
                // action.
                JniManager.i().getJniProxy().sendEventorAction(JniManager.ACTION_STOP);
                throw new Exception("Failed to connect to   native server");
            }
        }
        catch (Exception e){
            ret = false;
            LogHelper.logx(e);
        }
        return ret;
    }

    /**
     * Deactivates and sends the stop action, then stops JniStdio and the server process only if
     * they are running. It unregisters the listener and removes the installed server only when
     * root was given, because removal goes through su commands. Returns true in every case.
     */
    public boolean stop(){

        deactivate();

        JniManager.i().getJniProxy().sendEventorAction(JniManager.ACTION_STOP);

        if(JniStdio.i().isStarted())
            JniStdio.i().stop();

        if(mServerProcess.isRunning())
            mServerProcess.stop();

        JniManager.i().removeControllerListener(mJniControllerListener);

        if(RootHelper.isRootAccessGiven()){
            NativeServerHelper.unsetupServer(mContext);
        }
        return true;
    }

    public boolean pause(){return true;}
    public boolean resume(){return true;}
    public boolean isPaused(){return false;}

    /**
     * Sends action 4; if it is rejected, action 5 is sent before failing, otherwise action 9
     * follows. The result is whether action 4 succeeded.
     */
    public boolean activate()
    {
        boolean ret = true;
        try{
            ret = JniManager.i().getJniProxy().sendEventorAction(4);

            if(!ret){
                JniManager.i().getJniProxy().sendEventorAction(5);
                throw new Exception("Failed to activate native eventor");
            }

            JniManager.i().getJniProxy().sendEventorAction(9);

        }catch(Exception e){
            LogHelper.logx(e);
            ret = false;
        }

        return ret;
    }

    /**
     * Action 5 is only sent if action 7 succeeded; neither result is passed back to the caller.
     */
    public boolean deactivate()
    {
        boolean ret = JniManager.i().getJniProxy().sendEventorAction(7);

        if(ret){
            ret = JniManager.i().getJniProxy().sendEventorAction(5);
        }

        return true;
    }

    /**
     * Reports the result of sending action 7, the same action that pauseScrolling() sends and
     * deactivate() sends first.
     */
    public boolean isActivated()
    {
        return JniManager.i().getJniProxy().sendEventorAction(7);
    }

    public void applyStaticParams(){
        JniManager.i().getJniProxy().setEventorStaticPrefs();
    }

    /**
     * A zero x or y falls back to the screen centre, so a 1080x1920 screen gives (540, 960). The
     * given Point is changed in place and stored by reference, so later changes made by the caller
     * also change the stored position.
     */
    public void setScrollStartPosition(Point pos){

        if(pos.x == 0 || pos.y == 0){
            Size screenSize = DisplayHelper.getScreenSize(mContext);
            pos.x = screenSize.width / 2;
            pos.y = screenSize.height / 2;
        }

        mParams.scrollStartPosition = pos;
    }

    public void toggleScrollDirectionReverse(boolean enable){
        mParams.reverseScrollDirection = enable;
    }

    public void setPagingParams(PagingMode pagingMode, int pagingDelayMs, boolean infinitePaging){
        mParams.pagingDelayMs = pagingDelayMs;
        mParams.pagingMode = pagingMode;
        mParams.enableInfinitePaging = infinitePaging;
    }

    public void setScrollOrientation(ScrollOrientation orientation){
        mParams.scrollOrientation = orientation;
    }

    public void setScrollSpeed(int speed){
        mParams.scrollSpeed = speed;
    }

    /**
     * Stored in milliseconds, so 30 seconds becomes 30000.
     */
    public void setScrollTimeout(int scrollTimeoutSec){
        mParams.scrollTimeoutMs = scrollTimeoutSec * 1000;
    }

    public boolean pauseScrolling(){
        return JniManager.i().getJniProxy().sendEventorAction(7);
    }

    public boolean scrollUp(){
        return JniManager.i().getJniProxy().sendEventorAction(12);
    }

    public boolean scrollDown()
    {
        return JniManager.i().getJniProxy().sendEventorAction(13);
    }

    public boolean scrollRight(){
        return JniManager.i().getJniProxy().sendEventorAction(14);
    }

    public boolean scrollLeft(){
        return JniManager.i().getJniProxy().sendEventorAction(15);
    }

    /**
     * Marks a jump so that the scroll start and stop it triggers are not reported to listeners;
     * the stop event clears the mark.
     */
    public boolean scrollToTop(){
        mIsLeaping = true;
        return JniManager.i().getJniProxy().sendEventorAction(16);
    }

    public  boolean scrollToBottom(){
        mIsLeaping = true;
        return JniManager.i().getJniProxy().sendEventorAction(17);
    }

    public  boolean scrollToRightmost(){
        mIsLeaping = true;
        return JniManager.i().getJniProxy().sendEventorAction(18);
    }

    public  boolean scrollToLeftmost(){
        mIsLeaping = true;
        return JniManager.i().getJniProxy().sendEventorAction(19);
    }

    public boolean isScrolling(){return false;}

    /**
     * Pushes the accumulated Params to the native side. Smooth scrolling is chosen on KitKat and
     * later, and recycled scrolling before that. applyEventorDynamicPrefs runs last, after the
     * dynamic prefs, the timeout and the reverse flag have all been passed on.
     */
    public void applyParams(){

        Eventor.ScrollType scrollType = ApiHelper.isFromKitkat() ? Eventor.ScrollType.SMOOTH : Eventor.ScrollType.RECYCLED;
        JniManager.i().getJniProxy().setEventorDynamicPrefs(
            mParams.scrollSpeed,
            mParams.scrollOrientation,
            scrollType,
            mParams.scrollStartPosition.x,
            mParams.scrollStartPosition.y,
            mParams.pagingMode,
            mParams.pagingDelayMs,
            mParams.enableInfinitePaging
        );

        JniManager.i().getJniProxy().setScrollTimeout(mParams.scrollTimeoutMs);
        JniManager.i().getJniProxy().toggleScrollDirectionReverse(mParams.reverseScrollDirection);
        JniManager.i().getJniProxy().applyEventorDynamicPrefs();
    }

    /**
     * Returns the live Params object, so changes made through it take effect at the next
     * applyParams().
     */
    public Params getParams(){
        return mParams;
    }

    /**
     * Called from the JNI listener while this object's monitor is held.
     */
    public void notifyStateListeners(State state){
        for(Listener listener :mListeners){
            listener.onEventorStateChanged(state);
        }
    }

    public class RootDeniedException extends Exception {
        public RootDeniedException() {
            super();
        }
        public RootDeniedException(String detailMessage) {
            super(detailMessage);
        }
    }

}
