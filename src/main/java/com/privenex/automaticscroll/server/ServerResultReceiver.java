package com.privenex.automaticscroll.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the server's replies on the given handler's thread and passes each to its Receivers.
 */
public class ServerResultReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private final CopyOnWriteArrayList<Receiver> mReceivers = new CopyOnWriteArrayList<>();

    public ServerResultReceiver(Handler handler) {
        super(handler);
    }

    public void addReceiver(Receiver receiver) {
        mReceivers.addIfAbsent(receiver);
    }

    public void removeReceiver(Receiver receiver) {
        mReceivers.remove(receiver);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        Bundle data = resultData != null ? resultData : new Bundle();
        for (Receiver r : mReceivers)
            r.onReceiveResult(resultCode, data);
    }
}
