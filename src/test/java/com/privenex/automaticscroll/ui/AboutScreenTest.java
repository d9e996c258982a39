/*
 * Reaches About the way a user does: launch MainActivity as from the launcher, click its about
 * menu item, then build FragmentWrapperActivity from the intent that click started. The looper is
 * idled so the fragment's posted work finishes before any view is read. The tests check the shown
 * texts, that the upgrade row depends on IAB's pro state, the intents the buttons start, and the
 * legal-notices dialog. click returns the next intent from the application's started-activity
 * queue, so each button must start exactly one activity for the following assertion to read the
 * right one.
 */
package com.privenex.automaticscroll.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.MainActivity;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.piracy.IAB;
import com.privenex.taflib.ui.windows.WebDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

/** About, opened from the main screen's menu as the user opens it. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
    final Application app = RuntimeEnvironment.getApplication();

    FragmentWrapperActivity openAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The true return shows MainActivity handled the about item; the intent read next is the
        // one that click started.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_main_about));
        Intent next = shadowOf(main).getNextStartedActivity();
        FragmentWrapperActivity about = Robolectric.buildActivity(FragmentWrapperActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return about;
    }

    static String text(FragmentWrapperActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    Intent click(FragmentWrapperActivity a, int id) {
        a.findViewById(id).performClick();
        // Gives null if the click started nothing, which makes the caller's getter fail.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showsVersionDeveloperAndUpgradeOnlyForFreeUsers() {
        FragmentWrapperActivity a = openAbout();
        assertEquals("About", a.getSupportActionBar().getTitle().toString());
        assertEquals("v1.0", text(a, R.id.tv_version));
        assertEquals("Developed by Sample Developer", text(a, R.id.developer));
        // With no pro purchase recorded, the upgrade row is visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.upgrade).getVisibility());

        IAB.updateProState(true);
        // A newly opened About must hide the upgrade row once IAB reports pro.
        assertEquals(View.GONE, openAbout().findViewById(R.id.upgrade).getVisibility());
    }

    @Test
    public void rateContactAndSocialStartTheirIntents() {
        FragmentWrapperActivity a = openAbout();
        // No store app: the store's web page.
        assertEquals("https://play.google.com/store/apps/details?id=com.privenex.automaticscroll",
                click(a, R.id.rate).getDataString());

        // A resolvable activity for the market: intent makes the rate button send that intent
        // instead of the web one.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = store.activityInfo.name = "com.example.store";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        // Only the data URI is compared, so the target activity does not matter.
        assertEquals(market.getData(), click(a, R.id.rate).getData());

        Intent mail = click(a, R.id.contact_us);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        // The mailto URI's scheme-specific part must be the vendor address exactly.
        assertEquals(App.VENDOR_EMAIL, mail.getData().getSchemeSpecificPart());
        assertEquals("Automatic Scroll", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent twitter = click(a, R.id.social_twitter);
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals("https://twitter.com/sampledeveloper", twitter.getDataString());
    }

    @Test
    public void legalNoticesShowTheLicensesAsset() throws Exception {
        FragmentWrapperActivity a = openAbout();
        a.findViewById(R.id.show_legal_notices).performClick();
        // Idling runs the fragment transaction that shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog is looked up in the platform fragment manager, not the support one, under
        // WebDialog.TAG.
        WebDialog wd = (WebDialog) a.getFragmentManager().findFragmentByTag(WebDialog.TAG);
        assertTrue(wd.getDialog().isShowing());
        // The WebView is expected as the first child of the AlertDialog's custom frame.
        WebView web = (WebView) ((ViewGroup) wd.getDialog().findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals("file:///android_asset/licenses.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Legal notices", shadowOf((android.app.AlertDialog) wd.getDialog()).getTitle().toString());

        // The page is packaged and names the shipped libraries.
        try (InputStream in = app.getAssets().open("licenses.html")) {
            // "\\A" matches only at the start of input, so the Scanner returns the whole file as
            // one token.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            for (String lib : new String[]{"Android Support Library", "HoloColorPicker", "SystemBarTint", "EventBus"})
                assertTrue(lib, page.contains(lib));
        }
    }
}
