// Stand-in for the store's billing service (no store here): it answers unpaid unless a test's own call says otherwise.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * By default it owns nothing and refuses every buy request (billing unavailable). Only
 * {@link #sell(String)} and {@link #setOwned(boolean)}, called by a test, change that; nothing in
 * the app calls them. getPurchases always reports no purchases.
 */
public class StandInBillingService extends IInAppBillingService.Stub {

	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;

	private final Context mContext;
	private String mSkuForSale;
	private boolean mOwned;

	public StandInBillingService(Context c) {
		mContext = c.getApplicationContext();
	}

	/** Lets a buy request for this SKU return a buy intent. */
	public void sell(String sku) {
		mSkuForSale = sku;
	}

	/** Makes a buy request answer "already owned". */
	public void setOwned(boolean owned) {
		mOwned = owned;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle b = new Bundle();
		if (mOwned) {
			b.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
		} else if (sku != null && sku.equals(mSkuForSale)) {
			b.putInt("RESPONSE_CODE", RESULT_OK);
			Intent buy = new Intent("stand-in.billing.BUY").setPackage(packageName);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy,
					PendingIntent.FLAG_IMMUTABLE));
		} else {
			b.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
		}
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		// The store's service also puts the purchase item, data and signature lists here; this
		// bundle holds only RESPONSE_CODE, so reading those lists gives null.
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		return b;
	}
}
