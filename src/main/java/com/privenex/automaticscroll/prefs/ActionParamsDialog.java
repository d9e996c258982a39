/*
 * Keeps a list of dismiss listeners and forwards a dialog's dismissal to each of them. Adding the
 * same listener twice has no effect, and the base Listener does nothing, so subclasses override
 * only onDismiss.
 */
package com.privenex.automaticscroll.prefs;

import android.content.DialogInterface;

import java.util.ArrayList;

public class ActionParamsDialog  {

    private  ArrayList<Listener> mListeners = new ArrayList<>();
    synchronized public void clearListeners() {
        mListeners.clear();
    }
    synchronized public int count() {
        return mListeners.size();
    }
    synchronized public void  addListener(Listener listener) {
        if(!mListeners.contains(listener))
            mListeners.add(listener);
    }

    synchronized public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Listeners are called in the order they were added.
     */
    public void notifyOnDismissListenerListeners(DialogInterface dialog) {
        for(Listener listener: mListeners) {
            listener.onDismiss(dialog);
        }
    }

    public static class Listener {
        public void onDismiss(DialogInterface dialog){};
    }
}
