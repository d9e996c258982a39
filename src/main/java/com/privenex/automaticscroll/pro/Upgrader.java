/*
 * Connects UpgraderBase to this app. Purchase outcomes go to IAB.updateProState, the current state
 * is read from App.isPro, and once the billing service is bound, IAB.queryPurchases works the
 * state out again from the owned items. UpgraderBase calls these overrides; this class adds no
 * flow of its own.
 */
package com.privenex.automaticscroll.pro;

import android.app.Activity;

import com.android.vending.billing.IInAppBillingService;
import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.piracy.IAB;
import com.privenex.taflib.iab.UpgraderBase;

/**
 * The app's upgrader: the pro state is kept through IAB (the four stored numbers) and read from
 * App.isPro. No public key is given, so the manager verifies no signature.
 */
public class Upgrader extends UpgraderBase {

	/** The SKU that IAB recognises as pro. */
	static final String SKU_PRO = "com.privenex.autoscroll.permanent.pro";

	public Upgrader(Activity activity) {
		super(activity, "", SKU_PRO);
	}

	@Override
	protected void updateProState(boolean isBought) {
		IAB.updateProState(isBought);
	}

	@Override
	protected boolean isPro() {
		return App.isPro();
	}

	/** Once the store's service is bound, the owned items decide the stored pro state. */
	@Override
	protected void onServiceReady(IInAppBillingService service) {
		// getContext comes from UpgraderBase.
		IAB.queryPurchases(getContext(), service);
	}
}
