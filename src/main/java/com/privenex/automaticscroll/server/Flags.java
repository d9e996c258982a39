/*
 * Seven booleans describing the server's start, activation, pause and scrolling state, each with a
 * plain getter and setter. Only setPaused and reset, which change more than one field, are
 * synchronized. The Parcelable form writes all seven as one boolean array in a fixed order, and
 * CREATOR reads them back in that same order.
 */
package com.privenex.automaticscroll.server;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server's in-memory state. It is read from other threads (the client through IServer, the
 * widget on the UI thread), so every field is volatile.
 */
public class Flags implements Parcelable {

    private volatile boolean mStarted;
    private volatile boolean mActivated;
    private volatile boolean mPaused;
    private volatile boolean mResumed;
    private volatile boolean mGlobalActivation;
    private volatile boolean mPausedByApp;
    private volatile boolean mScrolling;

    public Flags() {
    }

    public boolean isStarted() { return mStarted; }
    public void setStarted(boolean value) { mStarted = value; }

    public boolean isActivated() { return mActivated; }
    public void setActivated(boolean value) { mActivated = value; }

    public boolean isPaused() { return mPaused; }
    /** A pause sets paused; ending a pause also sets resumed, until the next pause or reset. */
    public synchronized void setPaused(boolean value) {
        // Worked through: pausing (false to true) clears resumed; unpausing (true to false) sets
        // it; a further false keeps an existing resumed; false on a fresh state leaves it false.
        mResumed = !value && (mPaused || mResumed);
        mPaused = value;
    }

    public boolean isResumed() { return mResumed; }

    public boolean globalActivation() { return mGlobalActivation; }
    public void setGlobalActivation(boolean value) { mGlobalActivation = value; }

    public boolean pausedByApp() { return mPausedByApp; }
    public void setPausedByApp(boolean value) { mPausedByApp = value; }

    public boolean isScrolling() { return mScrolling; }
    public void setIsScrolling(boolean value) { mScrolling = value; }

    /** Back to the state of a new, stopped server. */
    public synchronized void reset() {
        // Synchronized like setPaused, so a reset cannot interleave with its two-field update.
        mStarted = false;
        mActivated = false;
        mPaused = false;
        mResumed = false;
        mGlobalActivation = false;
        mPausedByApp = false;
        mScrolling = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here fixes the indices CREATOR reads; adding a field means changing both
        // places and the array length.
        dest.writeBooleanArray(new boolean[]{mStarted, mActivated, mPaused, mResumed,
                mGlobalActivation, mPausedByApp, mScrolling});
    }

    public static final Creator<Flags> CREATOR = new Creator<Flags>() {
        @Override
        public Flags createFromParcel(Parcel in) {
            // The length must equal the number of values written above.
            boolean[] b = new boolean[7];
            in.readBooleanArray(b);
            // Fields are assigned directly, bypassing setPaused's derivation, so mResumed arrives
            // exactly as it was written.
            Flags f = new Flags();
            f.mStarted = b[0];
            f.mActivated = b[1];
            f.mPaused = b[2];
            f.mResumed = b[3];
            f.mGlobalActivation = b[4];
            f.mPausedByApp = b[5];
            f.mScrolling = b[6];
            return f;
        }

        @Override
        public Flags[] newArray(int size) {
            return new Flags[size];
        }
    };
}
