package com.privenex.automaticscroll.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface Server.onBind returns and ServerManager binds to, written in the form the AIDL
 * tool generates: a local binder is used directly, another process goes through the Proxy.
 */
public interface IServer extends IInterface {

    Flags flags() throws RemoteException;

    /** key may be null: every dynamic setting is reapplied. */
    void updateSettings(ServerSettings settings, String key) throws RemoteException;

    boolean accessibilityServiceEnabled() throws RemoteException;

    abstract class Stub extends Binder implements IServer {
        static final String DESCRIPTOR = "com.privenex.automaticscroll.server.IServer";
        static final int TRANSACTION_flags = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_updateSettings = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_accessibilityServiceEnabled = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IServer asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IServer)
                return (IServer) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_flags) {
                data.enforceInterface(DESCRIPTOR);
                Flags f = flags();
                reply.writeNoException();
                writeParcelable(reply, f);
                return true;
            } else if (code == TRANSACTION_updateSettings) {
                data.enforceInterface(DESCRIPTOR);
                ServerSettings s = data.readInt() != 0 ? ServerSettings.CREATOR.createFromParcel(data) : null;
                updateSettings(s, data.readString());
                reply.writeNoException();
                return true;
            } else if (code == TRANSACTION_accessibilityServiceEnabled) {
                data.enforceInterface(DESCRIPTOR);
                boolean b = accessibilityServiceEnabled();
                reply.writeNoException();
                reply.writeInt(b ? 1 : 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static void writeParcelable(Parcel p, android.os.Parcelable obj) {
            if (obj == null) {
                p.writeInt(0);
            } else {
                p.writeInt(1);
                obj.writeToParcel(p, 0);
            }
        }

        static class Proxy implements IServer {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Flags flags() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_flags, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Flags.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateSettings(ServerSettings settings, String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeParcelable(data, settings);
                    data.writeString(key);
                    mRemote.transact(TRANSACTION_updateSettings, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean accessibilityServiceEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_accessibilityServiceEnabled, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
