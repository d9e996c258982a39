/*
 * Runs the in-app upgrade against StandInBillingService, which bindStore registers as the answer
 * to the store's billing bind intent before any screen opens. Tests open FragmentWrapperActivity
 * on the about or settings fragment and press the upgrade control. They then answer the purchase
 * screen by calling onActivityResult with the request code Robolectric recorded. Results are read
 * from the latest alert's message, from App.isPro(), and from whether the four stored numbers
 * satisfy the pro equation, which storedNumbersArePro recomputes on its own. The speed setting
 * shows that the 65 limit holds until an upgrade succeeds.
 */
package com.privenex.automaticscroll.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.prefs.SettingsHelper;
import com.privenex.automaticscroll.ui.FragmentWrapperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The upgrade flow against the billing stand-in, bound as the store's service. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeBillingTest {
    Application app;
    /**
     * Built anew for each test; sell and setOwned set what it answers before the upgrade runs.
     */
    StandInBillingService store;

    @Before
    public void bindStore() {
        app = RuntimeEnvironment.getApplication();
        // The bind mapping is keyed on the intent's action and package, so the app's request must
        // carry both exactly.
        store = new StandInBillingService(app);
        // The host's part: the store's billing service answers the app's bind request.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND")
                        .setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the controller, not the activity, so tests can fetch c.get() again after a restart
     * replaces the instance.
     */
    ActivityController<FragmentWrapperActivity> open(int fragment) {
        Intent i = new Intent(app, FragmentWrapperActivity.class)
                .putExtra(FragmentWrapperActivity.KEY_FRAGMENT, fragment);
        ActivityController<FragmentWrapperActivity> c =
                Robolectric.buildActivity(FragmentWrapperActivity.class, i).setup();
        idle();
        return c;
    }

    static void clickUpgrade(Activity a) {
        a.findViewById(R.id.upgrade).performClick();
        idle();
    }

    /** The message of the latest alert MsgHelper showed, or null. */
    static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed alert counts as none, so after dismiss or reset only a newly shown message
        // is returned.
        return (d == null || !d.isShowing()) ? null : shadowOf(d).getMessage().toString();
    }

    static boolean storedNumbersArePro() {
        SettingsHelper s = App.settings();
        // upgraded3 must equal upgraded1*2 + upgraded4 + upgraded2/2 in int arithmetic; with 100,
        // 50, 300 and 75 that is 200 + 75 + 25 = 300.
        return s.getUpgraded3() == s.getUpgraded1() * 2 + s.getUpgraded4() + s.getUpgraded2() / 2;
    }

    @Test
    public void aboutUpgradeWithUnpaidStoreFailsAndKeepsFreeLimits() {
        // Stored above the limit to show it drops back to 65 when the purchase fails.
        App.settings().setScrollSpeed(90);
        FragmentWrapperActivity a = open(FragmentWrapperActivity.FRAGMENT_ABOUT).get();
        // A null service here would mean the bind mapping did not match the app's request.
        assertNotNull("bound to the store", a.upgrader().getService());

        clickUpgrade(a);

        assertEquals(app.getString(R.string.pro_failedPurchaseMessage), alertMessage());
        // Nothing has been sold, so the failure comes before any purchase screen is requested.
        assertNull("no buy flow started", shadowOf(a).getLastIntentSenderRequest());
        assertFalse(App.isPro());
        assertFalse(storedNumbersArePro());
        assertEquals(65, App.settings().getScrollSpeed());
    }

    @Test
    public void speedAlertUpgradeButtonRunsThePurchase() {
        open(FragmentWrapperActivity.FRAGMENT_SETTINGS);
        // Changing the speed while the settings screen is open brings up the restriction alert,
        // whose positive button starts the purchase.
        App.settings().setScrollSpeed(120);
        idle();

        Dialog restriction = ShadowDialog.getLatestDialog();
        assertTrue(restriction instanceof android.support.v7.app.AlertDialog);
        ((android.support.v7.app.AlertDialog) restriction)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(app.getString(R.string.pro_failedPurchaseMessage), alertMessage());
        assertFalse(App.isPro());
        assertEquals(65, App.settings().getScrollSpeed());
    }

    @Test
    public void soldItemMakesAppProAfterACancelledTry() {
        // With the pro item offered, upgrade gets as far as requesting the purchase screen.
        store.sell(Upgrader.SKU_PRO);
        ActivityController<FragmentWrapperActivity> c = open(FragmentWrapperActivity.FRAGMENT_ABOUT);
        FragmentWrapperActivity a = c.get();

        // The user backs out of the store's screen first.
        clickUpgrade(a);
        ShadowActivity.IntentSenderRequest req = shadowOf(a).getLastIntentSenderRequest();
        assertNotNull(req);
        // RESULT_CANCELED with response code 1 means the user backed out; the app must show the
        // failure and stay free.
        shadowOf(a).callOnActivityResult(req.requestCode, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1));
        idle();
        assertEquals(app.getString(R.string.pro_failedPurchaseMessage), alertMessage());
        assertFalse(App.isPro());
        // Dismissed so the next alertMessage call cannot return this failure again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        clickUpgrade(a);
        req = shadowOf(a).getLastIntentSenderRequest();
        // Billing response 0 with purchaseState 0 in the purchase data is a completed purchase.
        shadowOf(a).callOnActivityResult(req.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"purchaseState\":0}"));
        idle();

        assertTrue(App.isPro());
        assertTrue(storedNumbersArePro());
        assertEquals(app.getString(R.string.pro_upgradeMessage), alertMessage());
        // Confirming the upgrade message restarts the screen, so c.get() afterwards holds a
        // different activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame("restarted", a, c.get());

        // An owned item bought again by a pro user changes nothing and shows nothing.
        ShadowAlertDialog.reset();
        store.setOwned(true);
        // Called on the restarted activity's upgrader, since a is no longer the current instance.
        c.get().upgrader().upgrade();
        idle();
        assertNull(alertMessage());
        assertTrue(App.isPro());
    }

    @Test
    public void ownedItemOnAFreeInstallGoesThroughPurchaseAgain() {
        // An item already owned on a free install is restored without a purchase screen and shows
        // its own message.
        store.setOwned(true);
        ActivityController<FragmentWrapperActivity> c = open(FragmentWrapperActivity.FRAGMENT_ABOUT);
        FragmentWrapperActivity a = c.get();

        clickUpgrade(a);

        assertNull(shadowOf(a).getLastIntentSenderRequest());
        assertEquals(app.getString(R.string.pro_upgradeAgainMessage), alertMessage());
        assertTrue(App.isPro());
        assertTrue(storedNumbersArePro());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame("restarted", a, c.get());
    }
}
