package com.privenex.automaticscroll.prefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.ui.FragmentWrapperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsScratchTmpTest {
    @Test
    public void rotateAndDark() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class);
        ActivityController<FragmentWrapperActivity> c = Robolectric.buildActivity(FragmentWrapperActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment f = (PreferenceFragment) c.get().getFragmentManager().findFragmentById(android.R.id.content);
        System.out.println("COLOR SUMMARY " + f.findPreference("prefWidgetBackgroundColor").getSummary());
        System.out.println("TITLE " + c.get().getSupportActionBar().getTitle());
        ((SettingsFragment) f).onPreferenceClick(f.findPreference("prefWidgetBackgroundColor"));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) c.get().getFragmentManager().findFragmentByTag("prefWidgetBackgroundColor");
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d2 = (DialogFragment) c.get().getFragmentManager().findFragmentByTag("prefWidgetBackgroundColor");
        System.out.println("SAME " + (d == d2) + " showing " + (d2 != null && d2.getDialog() != null && d2.getDialog().isShowing()));
        App.settings().getSharedPreferences().edit().putString("prefTheme", "dark").commit();
        ActivityController<FragmentWrapperActivity> c2 = Robolectric.buildActivity(FragmentWrapperActivity.class,
            new Intent(i).putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_ABOUT)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DARK ABOUT " + c2.get().getFragmentManager().findFragmentById(android.R.id.content) + " " + c2.get().getSupportActionBar().getTitle());
    }
}
