/*
 * Runs one external process as a pipe stage. exec starts it together with four daemon threads:
 * three copy stdin, stdout and stderr, and a watcher waits for the exit. The watcher lets the
 * stdout copy drain, then finish clears the shared state under the object lock and calls every
 * listener. exec, finish and the snapshot in stop all synchronize on this, and mProcess names the
 * current run so that only that run's watcher resets the state. redirectInput and redirectOutput
 * must be called before exec, because exec reads both streams when it starts.
 */
package com.privenex.tafshell.helpers;

import com.privenex.taflib.helpers.LogHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs one process whose stdin is fed from a given InputStream and whose stdout goes into a given
 * OutputStream; stderr is logged. Like a shell pipe, the OutputStream is closed when the process's
 * stdout ends, so its reader sees the end. Listeners hear onFinish once per run, on a background
 * thread.
 */
public class PipeProcess {
    static String TAG = "PipeProcess";
    /**
     * Upper bound for waiting on the stdout copy after the exit, and on the watcher in stop.
     */
    static long STOP_WAIT_MS = 2000;

    public interface ProcessListener {
        /**
         * @param result true when the process exited with code 0
         */
        void onFinish(boolean result);
    }

    /**
     * Copy-on-write, so finish can iterate on the watcher thread while addListener runs on another
     * thread.
     */
    private final CopyOnWriteArrayList<ProcessListener> mListeners = new CopyOnWriteArrayList<>();
    private InputStream mInput;
    private OutputStream mOutput;
    private volatile Process mProcess;
    /**
     * isRunning reads this without the lock, hence volatile. It is set true in exec and set false
     * only in finish or in a failed exec.
     */
    private volatile boolean mRunning;
    private Thread mWatcher;
    private Thread mInputPump;

    public PipeProcess(){
    }

    public void redirectInput(InputStream is){
        mInput = is;
    }

    public void redirectOutput(OutputStream os){
        mOutput = os;
    }

    /**
     * Adding the same listener again keeps one entry.
     */
    public void addListener(ProcessListener listener){
        mListeners.addIfAbsent(listener);
    }

    public boolean isRunning(){
        return mRunning;
    }

    /**
     * Starts cmd (its first element looked up like Shell does). Returns false when a process is
     * still running or the start fails.
     */
    public synchronized boolean exec(List<String> cmd){
        if(mRunning)
            return false;
        try{
            // Shell.resolve replaces a bare command name with its full path from the device
            // folders, e.g. "ls" becomes "/system/bin/ls" when that file exists.
            final Process process = new ProcessBuilder(Shell.resolve(cmd)).start();
            mProcess = process;
            mRunning = true;

            // The sink is closed when stdout ends; with a null mOutput, pump logs the lines
            // instead of writing them.
            final Thread outputPump = pump(process.getInputStream(), mOutput, true, "PipeProcess-out");
            pump(process.getErrorStream(), null, false, "PipeProcess-err");
            // When mInput ends, the process's stdin is closed so the process sees end of input;
            // without redirectInput it is closed at once.
            mInputPump = pump(mInput, process.getOutputStream(), true, "PipeProcess-in");

            mWatcher = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result = false;
                    try {
                        // Exit code 0 gives true. The join lets the remaining stdout reach mOutput
                        // before listeners hear onFinish, waiting at most STOP_WAIT_MS.
                        result = process.waitFor() == 0;
                        outputPump.join(STOP_WAIT_MS);
                    } catch (InterruptedException e) {
                        LogHelper.logx(e);
                    }
                    finish(process, result);
                }
            }, "PipeProcess-watch");
            mWatcher.setDaemon(true);
            mWatcher.start();
            return true;
        }
        catch (Exception e){
            LogHelper.logx(e);
            // Undoes the state set before a later step threw, so exec can be tried again.
            mRunning = false;
            mProcess = null;
            return false;
        }
    }

    private void finish(Process process, boolean result){
        synchronized (this){
            // Only the watcher of the current process may reset the state; a mismatch means this
            // run is no longer current.
            if(mProcess != process)
                return;
            mProcess = null;
            mRunning = false;
            // Stops the input copy at its next check, since the process can no longer read.
            if(mInputPump != null)
                mInputPump.interrupt();
        }
        LogHelper.log(TAG, "finished " + result);
        // Listeners are called outside the lock, on the watcher thread, so a listener may call
        // exec or stop without being held up by it.
        for(ProcessListener l : mListeners)
            l.onFinish(result);
    }

    /**
     * Closes the process's stdin, then destroys it, and waits a little for it to end. onFinish is
     * still called.
     */
    public void stop(){
        Process process;
        Thread watcher;
        // The snapshot is taken under the lock, but the waiting below is not. Joining the watcher
        // while holding the lock would keep finish from entering until the join timed out.
        synchronized (this){
            process = mProcess;
            watcher = mWatcher;
            if(mInputPump != null)
                mInputPump.interrupt();
        }
        if(process == null)
            return;
        try{
            // Closing stdin first lets a process that reads until end of input see that end before
            // destroy.
            process.getOutputStream().close();
        }catch (Exception e){
            // already closed
        }
        process.destroy();
        try {
            if(watcher != null)
                watcher.join(STOP_WAIT_MS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the join cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Copies from is to os until is ends or the thread is interrupted. A null os logs the lines.
     */
    private static Thread pump(final InputStream is, final OutputStream os, final boolean closeOs, String name){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[1024];
                int n;
                try{
                    if(is == null)
                        return;
                    // Stops at end of stream, when read returns -1, or once the interrupt flag is
                    // set; the flag is checked only between reads.
                    while (!Thread.currentThread().isInterrupted() && (n = is.read(buf)) > 0) {
                        if(os == null){
                            // Decodes with the platform charset and trims, so each chunk's
                            // trailing newline is not logged.
                            LogHelper.log(TAG, new String(buf, 0, n).trim());
                        }else{
                            os.write(buf, 0, n);
                            os.flush();
                        }
                    }
                }catch (Exception e){
                    // the other side went away
                }finally {
                    // This also runs when is is null or the copy failed, so the sink is always
                    // closed when closeOs asks for it.
                    if(closeOs && os != null){
                        try{ os.close(); }catch (Exception e){ /* already closed */ }
                    }
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
