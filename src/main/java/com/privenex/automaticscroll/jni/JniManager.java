package com.privenex.automaticscroll.jni;

import com.privenex.automaticscroll.jni.jio.JniStdio;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.tafscroll.eventor.Eventor;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The controller of the native eventor server. It talks to the server over JniStdio, one text
 * line each way:
 * <pre>
 *   request  "&lt;id&gt; ACTION &lt;code&gt;" | "&lt;id&gt; STATIC &lt;protocol&gt;" |
 *            "&lt;id&gt; PREFS &lt;speed&gt; &lt;orientation&gt; &lt;scrollType&gt; &lt;x&gt; &lt;y&gt; &lt;paging&gt;
 *                     &lt;pagingDelayMs&gt; &lt;infinite 0|1&gt; &lt;timeoutMs&gt; &lt;reverse 0|1&gt;"
 *   answer   "R &lt;id&gt; &lt;1|0&gt;"            (one per request)
 *   event    "E &lt;EventorState name&gt;"     (whenever the server's state changes)
 * </pre>
 * Action 2 starts the controller here (before the server runs), 1 connects to the running server
 * and sends the static prefs, 3 disconnects (the server ends); every other action is the
 * server's. Events reach the ControllerListeners on one dispatcher thread, never on the reader,
 * so a listener that waits for a lock held by a caller waiting for an answer cannot stall it.
 */
public class JniManager {
    static String TAG = "JniManager";

    public static final int PROTOCOL_VERSION = 1;
    public static final int ACTION_CONNECT = 1;
    public static final int ACTION_START = 2;
    public static final int ACTION_STOP = 3;

    static long ANSWER_TIMEOUT_MS = 5000;
    /** The first answer comes after su started the server, maybe after the user granted root. */
    static long CONNECT_TIMEOUT_MS = 30000;

    private static JniManager sInstance;

    public enum EventorState {
        DEACTIVATED,
        SCROLL_STARTED,
        SCROLL_STOPPED
    }

    /**
     * Override what you need; the default ignores the event.
     */
    public static class ControllerListener {
        public void onEventorStateChanged(EventorState state){
        }
    }

    private final CopyOnWriteArrayList<ControllerListener> mListeners = new CopyOnWriteArrayList<>();
    private final JniProxy mProxy = new JniProxy(this);
    private final ExecutorService mDispatcher = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "JniManager-events");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Prepares the singleton. The controller is written in Java and reaches the server through
     * JniStdio's pipes, so nothing needs loading and nothing here can fail.
     */
    public static void load(){
        i();
    }

    public static synchronized JniManager i(){
        if(sInstance == null)
            sInstance = new JniManager();
        return sInstance;
    }

    /**
     * The manager keeps a strong reference until removeControllerListener; adding twice keeps one.
     */
    public void addControllerListener(ControllerListener listener){
        mListeners.addIfAbsent(listener);
    }

    public void removeControllerListener(ControllerListener listener){
        mListeners.remove(listener);
    }

    public JniProxy getJniProxy(){
        return mProxy;
    }

    void dispatch(final EventorState state){
        mDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                for(ControllerListener l : mListeners){
                    try{
                        l.onEventorStateChanged(state);
                    }catch (Exception e){
                        LogHelper.logx(e);
                    }
                }
            }
        });
    }

    /**
     * The calls the eventor makes. Requests are sent one at a time; each waits for its answer.
     */
    public static class JniProxy {
        private final JniManager mManager;
        private final Object mLock = new Object();
        private final Map<Integer, Boolean> mAnswers = new HashMap<>();
        private BufferedReader mReader;
        private boolean mReaderDone = true;
        private boolean mStarted;
        private boolean mConnected;
        private int mNextId;

        private int mScrollSpeed;
        private Eventor.ScrollOrientation mOrientation;
        private Eventor.ScrollType mScrollType;
        private int mStartX, mStartY;
        private Eventor.PagingMode mPagingMode;
        private int mPagingDelayMs;
        private boolean mInfinitePaging;
        private int mScrollTimeoutMs;
        private boolean mReverse;

        JniProxy(JniManager manager){
            mManager = manager;
        }

        /**
         * Returns the server's answer, or false when it cannot be asked (not connected, no answer
         * in time).
         */
        public synchronized boolean sendEventorAction(int code){
            LogHelper.log(TAG, "sendEventorAction " + code);
            if(code == ACTION_START)
                return startController();
            if(code == ACTION_CONNECT)
                return connect();
            if(code == ACTION_STOP)
                return disconnect();
            return mConnected && request("ACTION " + code, ANSWER_TIMEOUT_MS);
        }

        /**
         * Sent now when connected; connecting sends them anyway.
         */
        public synchronized void setEventorStaticPrefs(){
            if(mConnected)
                request("STATIC " + PROTOCOL_VERSION, ANSWER_TIMEOUT_MS);
        }

        /**
         * Kept until applyEventorDynamicPrefs().
         */
        public synchronized void setEventorDynamicPrefs(int scrollSpeed, Eventor.ScrollOrientation orientation,
                                                        Eventor.ScrollType scrollType, int startX, int startY,
                                                        Eventor.PagingMode pagingMode, int pagingDelayMs,
                                                        boolean infinitePaging){
            mScrollSpeed = scrollSpeed;
            mOrientation = orientation;
            mScrollType = scrollType;
            mStartX = startX;
            mStartY = startY;
            mPagingMode = pagingMode;
            mPagingDelayMs = pagingDelayMs;
            mInfinitePaging = infinitePaging;
        }

        /**
         * Milliseconds, 0 for none. Kept until applyEventorDynamicPrefs().
         */
        public synchronized void setScrollTimeout(int scrollTimeoutMs){
            mScrollTimeoutMs = scrollTimeoutMs;
        }

        public synchronized void toggleScrollDirectionReverse(boolean enable){
            mReverse = enable;
        }

        /**
         * Sends every dynamic value in one PREFS line.
         */
        public synchronized void applyEventorDynamicPrefs(){
            if(!mConnected)
                return;
            request("PREFS " + mScrollSpeed + " " + value(mOrientation) + " " + value(mScrollType)
                    + " " + mStartX + " " + mStartY + " " + value(mPagingMode) + " " + mPagingDelayMs
                    + " " + (mInfinitePaging ? 1 : 0) + " " + mScrollTimeoutMs + " " + (mReverse ? 1 : 0),
                    ANSWER_TIMEOUT_MS);
        }

        private static int value(Object e){
            if(e instanceof Eventor.ScrollOrientation) return ((Eventor.ScrollOrientation) e).getValue();
            if(e instanceof Eventor.ScrollType) return ((Eventor.ScrollType) e).getValue();
            if(e instanceof Eventor.PagingMode) return ((Eventor.PagingMode) e).getValue();
            return 0;
        }

        /**
         * Needs a started JniStdio: starts reading the server's output, which is there before
         * the server runs.
         */
        private boolean startController(){
            final BufferedReader reader = JniStdio.i().getServerOutputReader();
            if(reader == null)
                return false;
            synchronized (mLock){
                mReader = reader;
                mReaderDone = false;
                mAnswers.clear();
            }
            mConnected = false;
            mStarted = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop(reader);
                }
            }, "JniManager-reader");
            t.setDaemon(true);
            t.start();
            return true;
        }

        private boolean connect(){
            if(!mStarted)
                return false;
            mConnected = request("ACTION " + ACTION_CONNECT, CONNECT_TIMEOUT_MS);
            if(mConnected)
                mConnected = request("STATIC " + PROTOCOL_VERSION, ANSWER_TIMEOUT_MS);
            return mConnected;
        }

        private boolean disconnect(){
            boolean ret = true;
            if(mConnected)
                ret = request("ACTION " + ACTION_STOP, ANSWER_TIMEOUT_MS);
            mConnected = false;
            mStarted = false;
            return ret;
        }

        private boolean request(String body, long timeoutMs){
            synchronized (mLock){
                if(mReaderDone)
                    return false;
                mAnswers.clear();
            }
            int id = ++mNextId;
            try{
                JniStdio.i().writeLine(id + " " + body);
                long deadline = System.currentTimeMillis() + timeoutMs;
                synchronized (mLock){
                    while(!mAnswers.containsKey(id) && !mReaderDone){
                        long left = deadline - System.currentTimeMillis();
                        if(left <= 0)
                            break;
                        mLock.wait(left);
                    }
                    Boolean answer = mAnswers.remove(id);
                    if(answer == null)
                        LogHelper.log(TAG, "no answer to " + body);
                    return answer != null && answer;
                }
            }catch (InterruptedException e){
                Thread.currentThread().interrupt();
            }catch (Exception e){
                LogHelper.logx(e);
            }
            return false;
        }

        /**
         * Reads the server's lines until the pipe ends: answers wake the waiting request, events
         * go to the dispatcher, anything else is logged.
         */
        private void readLoop(BufferedReader reader){
            try{
                String line;
                while((line = reader.readLine()) != null){
                    String[] parts = line.trim().split("\\s+");
                    if(parts.length == 3 && parts[0].equals("R") && parts[1].matches("\\d{1,9}")){
                        synchronized (mLock){
                            mAnswers.put(Integer.parseInt(parts[1]), parts[2].equals("1"));
                            mLock.notifyAll();
                        }
                    }else if(parts.length == 2 && parts[0].equals("E")){
                        try{
                            mManager.dispatch(EventorState.valueOf(parts[1]));
                        }catch (IllegalArgumentException e){
                            LogHelper.log(TAG, "unknown event " + line);
                        }
                    }else{
                        LogHelper.log(TAG, "server: " + line);
                    }
                }
            }catch (Exception e){
                LogHelper.log(TAG, "reader ended " + e);
            }finally {
                synchronized (mLock){
                    if(mReader == reader){
                        mReaderDone = true;
                        mLock.notifyAll();
                    }
                }
            }
        }
    }
}
