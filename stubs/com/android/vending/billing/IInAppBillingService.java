// Stand-in for the store's in-app billing (v3) AIDL interface, which can't be had here: only the members the app calls.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Shaped like the code aidl generates: a local Stub for a service in this process, and a Proxy
 * that marshals the two calls to the store's own service in another process.
 */
public interface IInAppBillingService extends IInterface {

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	/**
	 * Unlike the Stub that aidl generates, this one overrides no onTransact, so its subclasses
	 * serve only in-process callers through asInterface.
	 */
	abstract class Stub extends Binder implements IInAppBillingService {
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		// The store's transaction codes follow the order of its AIDL methods.
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Generated asInterface wraps any non-local binder in a Proxy unchecked; this one returns
		 * null when the descriptor differs or cannot be read.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) return (IInAppBillingService) local;
			// Some other service's binder is not taken for the store's.
			try {
				if (!DESCRIPTOR.equals(obj.getInterfaceDescriptor())) return null;
			} catch (RemoteException e) {
				return null;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IInAppBillingService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload) throws RemoteException {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				data.writeString(sku);
				data.writeString(type);
				data.writeString(developerPayload);
				return call(TRANSACTION_getBuyIntent, data);
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type,
					String continuationToken) throws RemoteException {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				data.writeString(type);
				data.writeString(continuationToken);
				return call(TRANSACTION_getPurchases, data);
			}

			private Bundle call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
