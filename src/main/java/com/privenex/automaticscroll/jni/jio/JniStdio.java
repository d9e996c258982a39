package com.privenex.automaticscroll.jni.jio;

import com.privenex.taflib.helpers.LogHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * The native server's standard streams, seen from inside the app. Two in-memory pipes: requests
 * the controller (JniManager) writes come out of getInputStream(), which feeds the server's
 * stdin; the server's stdout goes into getOutputStream() and the controller reads it as lines.
 * stop() closes both pipes, which ends the readers.
 */
public class JniStdio {
    static String TAG = "JniStdio";
    static final Charset UTF8 = Charset.forName("UTF-8");

    private static JniStdio sInstance;

    private Pipe mToServer;
    private Pipe mFromServer;
    private boolean mStarted;

    public static synchronized JniStdio i(){
        if(sInstance == null)
            sInstance = new JniStdio();
        return sInstance;
    }

    /**
     * Opens fresh pipes; pipes of an earlier start are closed first.
     */
    public synchronized void start(){
        if(mStarted)
            stop();
        mToServer = new Pipe();
        mFromServer = new Pipe();
        mStarted = true;
        LogHelper.log(TAG, "start");
    }

    public synchronized void stop(){
        if(mToServer != null)
            mToServer.close();
        if(mFromServer != null)
            mFromServer.close();
        mStarted = false;
        LogHelper.log(TAG, "stop");
    }

    public synchronized boolean isStarted(){
        return mStarted;
    }

    /**
     * The server's stdin: what the controller writes.
     */
    public synchronized InputStream getInputStream(){
        return mToServer == null ? null : mToServer.mIn;
    }

    /**
     * The server's stdout: what the controller reads.
     */
    public synchronized OutputStream getOutputStream(){
        return mFromServer == null ? null : mFromServer.mOut;
    }

    /**
     * Sends one line to the server's stdin.
     */
    public void writeLine(String line) throws IOException {
        Pipe pipe;
        synchronized (this){
            pipe = mToServer;
        }
        if(pipe == null)
            throw new IOException("JniStdio not started");
        pipe.mOut.write((line + "\n").getBytes(UTF8));
    }

    /**
     * The server's stdout as lines, for the controller's reader. readLine() returns null once
     * stop() closed the pipe.
     */
    public synchronized BufferedReader getServerOutputReader(){
        return mFromServer == null ? null : new BufferedReader(new InputStreamReader(mFromServer.mIn, UTF8));
    }

    /**
     * An unbounded byte pipe between threads. Reads block until data arrives or the pipe is
     * closed; an interrupted read ends with InterruptedIOException.
     */
    static class Pipe {
        private byte[] mBuf = new byte[1024];
        private int mStart = 0;
        private int mEnd = 0;
        private boolean mClosed = false;

        final InputStream mIn = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xff);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return Pipe.this.read(b, off, len);
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        final OutputStream mOut = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                Pipe.this.write(b, off, len);
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        synchronized int read(byte[] b, int off, int len) throws IOException {
            if(len == 0)
                return 0;
            while(mStart == mEnd && !mClosed){
                try{
                    wait();
                }catch (InterruptedException e){
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            if(mStart == mEnd)
                return -1;
            int n = Math.min(len, mEnd - mStart);
            System.arraycopy(mBuf, mStart, b, off, n);
            mStart += n;
            return n;
        }

        synchronized void write(byte[] b, int off, int len) throws IOException {
            if(mClosed)
                throw new IOException("Pipe closed");
            if(mEnd + len > mBuf.length){
                int size = mEnd - mStart;
                byte[] buf = mBuf;
                if(size + len > mBuf.length)
                    buf = new byte[Math.max(mBuf.length * 2, size + len)];
                System.arraycopy(mBuf, mStart, buf, 0, size);
                mBuf = buf;
                mStart = 0;
                mEnd = size;
            }
            System.arraycopy(b, off, mBuf, mEnd, len);
            mEnd += len;
            notifyAll();
        }

        synchronized void close(){
            mClosed = true;
            notifyAll();
        }
    }
}
