/*
 * Reads the user's in-app purchases from the billing service and turns ownership of one product
 * into a stored pro flag. queryPurchases pages through the purchase records, collects the product
 * ids whose package matches this app, and passes whether the pro product is among them to
 * updateProState. updateProState saves four numbers that satisfy a fixed relation only when pro.
 * applyProState works the flag back out from those stored numbers, publishes it through
 * App.setIsPro and, when not pro, sets the scroll speed to 65.
 */
package com.privenex.automaticscroll.piracy;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.utils.Util;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class IAB {

	static String TAG = IAB.class.getSimpleName();

	static String inapp = "hIeguLFxq2Q=";
	static String INAPP_PURCHASE_DATA_LIST = "wFBx2akuBnHW6b2yblGGeVArzdSXI9Pp84FqdckhKQ0=";
	static String packageName = "c2h+QIqcBYj1aRAsPv2wBw==";
	static String productId = "Wj+BV3nhJwDqqsWyWhwtqw==";
	static String INAPP_CONTINUATION_TOKEN = "Ngol/QujrHVDBgdmeCfpPMLFiW+hzBlh84FqdckhKQ0=";

	public static void queryPurchases(Context ctx, IInAppBillingService service) {
		String continueToken = null;
		List<String> purchasedSkus = new ArrayList<>();
		try {
			do {
				// Uses billing API version 3. The continuation token is null on the first pass,
				// and the loop repeats while a non-empty token comes back.
				Bundle ownedItems = service.getPurchases(3, ctx.getPackageName(), Util.decrypt(inapp), continueToken);
				if (ownedItems != null && ownedItems.containsKey(Util.decrypt(INAPP_PURCHASE_DATA_LIST))) {
					ArrayList purchaseDataList = ownedItems.getStringArrayList(Util.decrypt(INAPP_PURCHASE_DATA_LIST));
					LogHelper.log("purchaseDataList " + (purchaseDataList == null ? null : purchaseDataList.size()));
					if(purchaseDataList != null) {
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							String purchaseData = (String) purchaseDataList.get(i);

							JSONObject o = new JSONObject(purchaseData);
							String pkg = o.optString(Util.decrypt(packageName));
							String sku = o.optString(Util.decrypt(productId));
							if (ctx.getPackageName().equals(pkg)) {
								purchasedSkus.add(sku);
							}
							continueToken = ownedItems.getString(Util.decrypt(INAPP_CONTINUATION_TOKEN));
						}

						// Runs once per page with the skus collected so far, so the last call
						// reflects every page that was read.
						updateProState(
								purchasedSkus.contains("com.privenex.autoscroll.permanent.pro")
						);
					}

				}

			} while (!TextUtils.isEmpty(continueToken));
		} catch (Exception e) {
			// Any failure, such as a malformed JSON record, ends the query; the stored state is
			// then whatever the last updateProState call saved.
			LogHelper.logx(e);
		}
	}


	static public void updateProState(boolean isPro) {
		LogHelper.log("IAB updateProState "+isPro);

		// The pro state is stored as four numbers that satisfy r3 == r1*2 + r4 + r2/2 only when upgraded
		Random rnd = new Random();

		int r1 = rnd.nextInt(9999);
		int r2 = rnd.nextInt(9999);
		int r3 = rnd.nextInt(9999);
		int r4 = rnd.nextInt(9999);

		// Worked example: r3=1000, r1=300 and r2=200 give r4 = 1000 - (600 + 100) = 300.
		// applyProState then checks 600 + 300 + 100 = 1000. Starting r3 at 755 keeps r3/2
		// positive, as nextInt requires.
		if(isPro) {
			r3 = 755 + rnd.nextInt(9999);
			r1 = rnd.nextInt(r3/2);
			r2 = rnd.nextInt(r3/2);

			r4 = r3 - (r1*2 + r2/2);
		}

		App.settings().setUpgraded1(r1);
		App.settings().setUpgraded2(r2);
		App.settings().setUpgraded3(r3);
		App.settings().setUpgraded4(r4);

		applyProState();
	}

	static public void applyProState() {
		int r1 = App.settings().getUpgraded1();
		int r2 = App.settings().getUpgraded2();
		int r3 = App.settings().getUpgraded3();
		int r4 = App.settings().getUpgraded4();

		boolean isPro = false;
		// Uses the same integer division of r2 as updateProState, so both sides compute r2/2
		// identically.
		if(r3 == r1*2 + r4 + r2/2) {
			isPro = true;
		}
		LogHelper.log("saved ispro  "+isPro);

		App.setIsPro(isPro);
		if(!isPro) {
			App.settings().setScrollSpeed(65);
		}

	}

}
