/*
 * Runs a one-product upgrade through the store's billing service. setup() binds; the connection
 * stores the service and announces it; upgradeAsync() launches the store's purchase screen; and
 * the host activity must pass its onActivityResult to handleActivityResult() to finish. The
 * connection, service, setup flag and listeners are guarded by the manager's monitor. Listeners
 * are called from a copied list, outside the lock, on the thread that raised the event.
 * upgradeAsync fails at once until setup has connected, and release() undoes setup and drops the
 * listeners.
 */
package com.privenex.taflib.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.privenex.taflib.helpers.LogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds to the store's billing service (in-app billing v3) and runs the purchase of one SKU.
 * Listeners hear when the service is ready and how a purchase ended. The result is taken from the
 * store's response code only: no signature is checked here.
 */
public class UpgradeManager {

	static String TAG = UpgradeManager.class.getSimpleName();

	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String STORE_PACKAGE = "com.android.vending";
	static final int API_VERSION = 3;
	static final int REQUEST_CODE_PURCHASE = 0x1AB;

	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final int RESULT_OK = 0;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;

	private final Context mContext;
	private final String mSku;
	/**
	 * Listeners in the order they were added, without duplicates; the list is copied before each
	 * notification.
	 */
	private final List<UpgradeListener> mListeners = new ArrayList<>();
	/**
	 * The current binding: null before setup, after release or after a failed bind. Its identity
	 * tells live callbacks from stale ones.
	 */
	private BillingConnection mConnection;
	/**
	 * Set by onServiceConnected and cleared on disconnect and on release; while it is null,
	 * purchases fail at once.
	 */
	private IInAppBillingService mService;
	/**
	 * True once bindService succeeded, even before the service is connected.
	 */
	private boolean mSetup;

	/**
	 * The public key is not used: this manager adds no signature check.
	 */
	public UpgradeManager(Context c, String pubKey, String sku) {
		// The application context is kept so the binding holds no activity, and binding and
		// unbinding use the same context.
		mContext = c.getApplicationContext();
		mSku = sku;
	}

	public synchronized boolean isSetup() {
		return mSetup;
	}

	public synchronized void addListener(UpgradeListener listener) {
		// Duplicates are ignored, so each listener hears each event once.
		if (listener != null && !mListeners.contains(listener))
			mListeners.add(listener);
	}

	/**
	 * Binds to the store's billing service; onServiceReady follows once it is connected. Without a
	 * store to bind to, isSetup stays false and every purchase ends in onPurchaseFailed.
	 */
	public synchronized void setup() {
		// A second call while bound does nothing, so a connection is never bound twice.
		if (mSetup) return;
		Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
		mConnection = new BillingConnection(this);
		try {
			// bindService only reports whether the system will connect. The service arrives later
			// in onServiceConnected, which waits for this lock, so mService is still null here.
			mSetup = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			LogHelper.logx(TAG, e);
		}
		if (!mSetup) {
			LogHelper.log(TAG, "billing service not available");
			// A failed bindService call still needs unbindService to release the connection, and
			// unbind also clears mConnection.
			unbind();
		}
	}

	public synchronized void release() {
		// After unbind, mConnection is null, so late callbacks from the old connection fail the
		// identity check and leave mService alone.
		unbind();
		mService = null;
		mSetup = false;
		mListeners.clear();
	}

	private void unbind() {
		if (mConnection == null) return;
		try {
			// unbindService throws IllegalArgumentException for a connection the system does not
			// know; the exception is logged and ignored.
			mContext.unbindService(mConnection);
		} catch (IllegalArgumentException e) {
			LogHelper.logx(TAG, e);
		}
		mConnection = null;
	}

	public synchronized IInAppBillingService getService() {
		return mService;
	}

	/**
	 * Asks the store for the buy intent of the SKU and starts it for a result; the outcome comes
	 * through handleActivityResult. An owned item goes to onPurchaseAgain, any refusal to
	 * onPurchaseFailed.
	 */
	public void upgradeAsync(Activity activity) {
		// The service is read through the synchronized getter. The rest runs without the lock
		// because it calls into the service and an activity.
		IInAppBillingService service = getService();
		if (service == null) {
			LogHelper.log(TAG, "upgradeAsync: no billing service");
			notifyPurchaseFailed();
			return;
		}
		try {
			// No item-type word is restated here: the words of the billing API that IAB keeps
			// encoded stay there, so the type argument is left null.
			Bundle buy = service.getBuyIntent(API_VERSION, mContext.getPackageName(), mSku, null, "");
			// The response code decides the path: RESULT_ITEM_ALREADY_OWNED goes to
			// onPurchaseAgain, and RESULT_OK should come with a pending intent.
			int code = responseCode(buy);
			LogHelper.log(TAG, "getBuyIntent response " + code);
			if (code == RESULT_ITEM_ALREADY_OWNED) {
				notifyPurchaseAgain();
				return;
			}
			// Any other code, or an OK bundle without the pending intent, ends as a failure.
			PendingIntent pi = (code == RESULT_OK) ? (PendingIntent) buy.getParcelable(BUY_INTENT) : null;
			if (pi == null) {
				notifyPurchaseFailed();
				return;
			}
			// The empty fill-in intent and zero flags start the store's screen unchanged. Its
			// result returns to the activity under REQUEST_CODE_PURCHASE.
			activity.startIntentSenderForResult(pi.getIntentSender(), REQUEST_CODE_PURCHASE,
					new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Remote errors from the service and failures to start the intent sender all end as a
			// failed purchase.
			LogHelper.logx(TAG, e);
			notifyPurchaseFailed();
		}
	}

	/**
	 * Returns false for a request this manager did not start. A cancelled or refused purchase ends
	 * in onPurchaseFailed.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_PURCHASE) return false;

		// A null data intent, or one without extras, gives -1, which matches neither success nor
		// already owned.
		int code = (data == null) ? -1 : responseCode(data.getExtras());
		LogHelper.log(TAG, "purchase result " + resultCode + " response " + code);
		// Already owned is checked before resultCode, so it is reported even when the screen
		// returned RESULT_CANCELED.
		if (code == RESULT_ITEM_ALREADY_OWNED) {
			notifyPurchaseAgain();
		} else if (resultCode == Activity.RESULT_OK && code == RESULT_OK
				&& data.getStringExtra(PURCHASE_DATA) != null) {
			// Success needs all three: the activity's OK, response 0 and a purchase data string.
			// The purchase data is only checked for presence.
			notifyPurchaseFinished(true);
		} else {
			notifyPurchaseFailed();
		}
		return true;
	}

	/** The store may send the code as an int or a long; a missing code means OK. */
	private static int responseCode(Bundle b) {
		if (b == null) return -1;
		Object o = b.get(RESPONSE_CODE);
		// For example, extras without RESPONSE_CODE count as 0, while a String value gives -1.
		if (o == null) return RESULT_OK;
		// intValue narrows a Long such as 7L to 7.
		if (o instanceof Number) return ((Number) o).intValue();
		return -1;
	}

	private synchronized List<UpgradeListener> listeners() {
		// A copy is returned so that notifications iterate without the lock and a listener may add
		// listeners while it is being called.
		return new ArrayList<>(mListeners);
	}

	private void notifyServiceReady(IInAppBillingService service) {
		for (UpgradeListener l : listeners()) l.onServiceReady(service);
	}

	private void notifyPurchaseFinished(boolean hasBought) {
		for (UpgradeListener l : listeners()) l.onPurchaseFinished(hasBought);
	}

	private void notifyPurchaseAgain() {
		for (UpgradeListener l : listeners()) l.onPurchaseAgain();
	}

	private void notifyPurchaseFailed() {
		for (UpgradeListener l : listeners()) l.onPurchaseFailed();
	}

	/**
	 * A class with empty methods rather than an interface, so a subclass overrides only the events
	 * it needs.
	 */
	public static class UpgradeListener {
		public void onServiceReady(IInAppBillingService service) {}

		public void onPurchaseFinished(boolean hasBought) {}

		public void onPurchaseAgain() {}

		public void onPurchaseFailed() {}
	}

	/** Holds the manager weakly, so a binding the system keeps does not keep the manager alive. */
	private static class BillingConnection implements ServiceConnection {
		/**
		 * Cleared when the manager is collected; both callbacks then return without doing
		 * anything.
		 */
		WeakReference<UpgradeManager> outerPtr;

		BillingConnection(UpgradeManager outer) {
			outerPtr = new WeakReference<UpgradeManager>(outer);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			UpgradeManager outer = outerPtr.get();
			if (outer == null) return;
			IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
			synchronized (outer) {
				// A connection that has been replaced or released no longer matches mConnection,
				// so its service is neither stored nor announced.
				if (outer.mConnection != this) return;
				outer.mService = service;
			}
			LogHelper.log(TAG, "billing service connected " + (service != null));
			// Listeners are told outside the lock, with the service that was just stored.
			if (service != null) outer.notifyServiceReady(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			UpgradeManager outer = outerPtr.get();
			if (outer == null) return;
			synchronized (outer) {
				// Only the current connection clears the service. mSetup stays true, and
				// upgradeAsync fails until the system reconnects and onServiceConnected sets the
				// service again.
				if (outer.mConnection == this) outer.mService = null;
			}
		}
	}
}
