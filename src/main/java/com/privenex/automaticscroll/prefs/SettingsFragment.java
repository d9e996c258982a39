/*
 * Preference screen stored in the SettingsHelper shared-preferences file; it keeps summaries
 * matched to stored values and reacts to changes. onCreate loads the XML, builds mAutoSummaryPrefs
 * and runs onPrefChanged for each handled key, so summaries are correct from the first display.
 * While resumed, the fragment listens to the preferences, and every change flows from
 * onSharedPreferenceChanged into onPrefChanged. The scrollable-area entry opens
 * ScrollAreaSelectorActivity with a ResultReceiver, whose answer is converted to native
 * coordinates and stored through App.settings(). The background-color entry opens a
 * ColorPickerDialog whose callback writes the picked color back.
 */
package com.privenex.automaticscroll.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.events.RestartAppEvent;
import com.privenex.automaticscroll.logic.IClientController;
import com.privenex.automaticscroll.pro.ProHelper;
import com.privenex.automaticscroll.server.ServerManager;
import com.privenex.automaticscroll.utils.ColorPickerDialog;
import com.privenex.automaticscroll.utils.FeatureUtil;
import com.privenex.automaticscroll.utils.PermissionManager;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.ruic.pref.ColorPreference;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SettingsFragment 
extends PreferenceFragment 
implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener
, ColorPickerDialog.OnColorSelectedListener
{
   public static String TAG = SettingsFragment.class.getSimpleName(); 
   private Context mContext;
   private ScrollAreaSelectorReceiver mScrollAreaSelectorReceiver;

   ColorPreference mWidgetBgPref;

   private IClientController mController;

   AppCompatDialog            mRequestAccessibilityPermissionDialog;

   
   private ArrayList<String>       mAutoSummaryPrefs;
   
   
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The application context is used for locale, summaries, server calls and launching the
        // selector; it is why the selector intent needs FLAG_ACTIVITY_NEW_TASK.
        mContext = getActivity().getApplicationContext();

        // The locale is applied before the XML below is loaded, so titles and summaries are built
        // in the chosen language.
        AppHelper.setLocale(mContext, App.settings().getLanguage());


        // This must come before addPreferencesFromResource, so the inflated preferences read and
        // persist to the SettingsHelper file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(SettingsHelper.SHARED_PREFERENCES_NAME);
        

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);
        
        // The hosting activity must implement IClientController, or this cast throws
        // ClassCastException.
        mController = (IClientController) getActivity();

        findPreference(SettingsHelper.KEY_PREF_SCROLLABLE_AREA).setOnPreferenceClickListener(this);

        // The receiver is built with a null handler, so onReceiveResult runs on whichever thread
        // delivers the send, not on a handler of this fragment's choosing.
        mScrollAreaSelectorReceiver = new ScrollAreaSelectorReceiver();

        mWidgetBgPref =(ColorPreference)findPreference(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR);
        mWidgetBgPref.setOnPreferenceClickListener(this);
        
        // Keys in this list first get the generic summary from updatePreferenceSummary;
        // onPrefChanged may then override it with a key-specific one.
        mAutoSummaryPrefs = new ArrayList<>();
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_LANGUAGE);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_THEME);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_SCROLL_SPEED);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_SHAKE_SENSITIVITY);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_PAGING_MODE);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_WIDGET_TRANSPARENCY);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_PINNED_WIDGET_TRANSPARENCY);
        
        for (String key: mAutoSummaryPrefs) {
           onPrefChanged(key);
        }
        // These keys are not auto-summarised but have their own handling.
        onPrefChanged(SettingsHelper.KEY_PREF_AUTOSTART_SERVER_ONBOOT);
        onPrefChanged(SettingsHelper.KEY_PREF_SHAKE_ACTIVATION);
        onPrefChanged(SettingsHelper.KEY_PREF_REVERSE_SCROLL_DIRECTION);
        onPrefChanged(SettingsHelper.KEY_PREF_PAGING_DELAY);
        onPrefChanged(SettingsHelper.KEY_PREF_SCROLL_START_POS);
        onPrefChanged(SettingsHelper.KEY_PREF_SHAKE_DEACTIVATION);
        onPrefChanged(SettingsHelper.KEY_PREF_INFINITE_PAGING);


        // Without an accelerometer, the three shake entries are removed after their initial
        // onPrefChanged pass.
        PreferenceCategory shortcutCat = (PreferenceCategory) getPreferenceScreen().findPreference(SettingsHelper.KEY_PREF_CAT_SHORTCUTS);
        if (!FeatureUtil.hasAccelerometerSensor(mContext)) {
           shortcutCat.removePreference(findPreference(SettingsHelper.KEY_PREF_SHAKE_ACTIVATION));
           shortcutCat.removePreference(findPreference(SettingsHelper.KEY_PREF_SHAKE_DEACTIVATION));
           shortcutCat.removePreference(findPreference(SettingsHelper.KEY_PREF_SHAKE_SENSITIVITY));
        }

         // The dialog is created here and hidden in onPause; nothing in this class shows it.
         mRequestAccessibilityPermissionDialog
             = PermissionManager.createRequestAccessibilityPermissionDialog(this);
    }


    @Override
   public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so changes made while
        // paused are not heard.
        App.settings().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // A position picked while paused arrived unheard.
        onPrefChanged(SettingsHelper.KEY_PREF_SCROLL_START_POS);
    }
    
   @Override
    public void onPause() {
        super.onPause();
        App.settings().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

       // hide() only makes the dialog invisible and keeps it, so it can be shown again without
       // being recreated.
       if ( mRequestAccessibilityPermissionDialog.isShowing())
          mRequestAccessibilityPermissionDialog.hide();
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      // Returning false tells the framework not to persist the new value for any preference this
      // listener is attached to.
      return false;
    }

   /**
    * Applies two independent chains in sequence: first the widget color and transparency display,
    * then server, delay, timeout, position and speed handling. For example,
    * KEY_PREF_WIDGET_TRANSPARENCY is auto-summarised and then overwritten by the first chain.
    */
   public void onPrefChanged(String key) {
      LogHelper.log("onPrefChanged : "+key);

      Preference pref = findPreference(key);
      if (mAutoSummaryPrefs.contains(key))
        App.settings().updatePreferenceSummary(mContext, pref, key);

      if (key.equals(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR)) {
         mWidgetBgPref.setColor(App.settings().getWidgetBackgroundColor());
      }
      else if (key.equals(SettingsHelper.KEY_PREF_WIDGET_TRANSPARENCY)) {
         // With a stored transparency of 15, the summary becomes "15/100".
         pref = findPreference(key);
         String summary = "/100";
         int value = App.settings().getWidgetTransparency();
         summary = value + summary;
         pref.setSummary(summary);
      }
      else if (key.equals(SettingsHelper.KEY_PREF_PINNED_WIDGET_TRANSPARENCY)) {
         pref = findPreference(key);
         String summary = "/100";
         int value = App.settings().getPinnedWidgetTransparency();
         summary = value + summary;
         pref.setSummary(summary);

      }

      // Toggling the persistent notification starts or stops the server's foreground state
      // immediately.
      if (key.equals(SettingsHelper.KEY_PREF_PERSISTENT_NOTIFICATION)) {
        if (App.settings().getPersistentNotification()) {
           ServerManager.startForeground(mContext);
        }
        else{
           ServerManager.stopForeground(mContext);
        }
      }
      else if (key.equals(SettingsHelper.KEY_PREF_PAGING_DELAY)) {
         // A delay of 1 gives "1 (" followed by the unit string and ")"; pref here is the one
         // looked up for this key at the top.
         String unit = "("+getResources().getString(R.string.unit_seconds)+")";
         int value = App.settings().getPagingDelay();
         String summary = value+" "+unit;
         pref.setSummary(summary);
      }
      else if (key.equals(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT)) {
         String unit = "("+getResources().getString(R.string.unit_seconds)+")";
         int value = App.settings().getScrollTimeout();
         String summary = value+" "+unit;
         pref.setSummary(summary);
      }
      else if (key.equals(SettingsHelper.KEY_PREF_SCROLL_START_POS)) {
         // The start position has no summary of its own; its value, e.g. (540,960) as "540x960",
         // is formatted into the scrollable-area entry's summary.
         Preference prefScrollableArea = findPreference(SettingsHelper.KEY_PREF_SCROLLABLE_AREA);
         Point pos = App.settings().getScrollStartPos();
         String summary = pos.x+"x"+pos.y;
         summary = getString(R.string.uiSettings_scroll_scrollableArea_centerAt, summary);
         prefScrollableArea.setSummary(summary);
      }
      else if (key.equals(SettingsHelper.KEY_PREF_SCROLL_SPEED)) {
         // For non-pro users, any speed other than 65 shows the restriction alert and writes 65
         // back. A repeat call for this key then sees 65 and stops, so the reset cannot loop.
         if (!App.isPro() && App.settings().getScrollSpeed() != 65 ) {
            Runnable cb = mController.upgrader().getUpgradeCallback();
            ProHelper.alertSpeedRestriction(getActivity(), cb);
            App.settings().setScrollSpeed(65);
         }
      }
   }
 	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

	   if (key.equals(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR)) {
	      ColorPickerDialog cp = new ColorPickerDialog();
	      cp.setOnColorSelectedListener(this);
	      cp.setDefaultColor(App.settings().getWidgetBackgroundColor());
	      // The dialog tag is the preference key; onColorSelected uses it to decide which setting
	      // to write.
	      cp.show(getFragmentManager(), SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR);
	   }
	      
	   
	   else if (key.equals(SettingsHelper.KEY_PREF_SCROLLABLE_AREA)) {
			showScrollAreaSelector();
		}

		// Returning false leaves the framework's default click handling in place.
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		 LogHelper.log("onSharedPreferenceChanged : "+key);
		 
	   // Both language and theme changes post a sticky RestartAppEvent, so subscribers registered
	   // after the restart still receive it.
	   if (key.equals(SettingsHelper.KEY_PREF_LANGUAGE)) {
         AppHelper.setLocale(mContext, App.settings().getLanguage());
	      EventBus.getDefault().postSticky(new RestartAppEvent());
         AppHelper.restartClearActivityOutside(getActivity());

      }
      else if (key.equals(SettingsHelper.KEY_PREF_THEME)) {
         EventBus.getDefault().postSticky(new RestartAppEvent());
         AppHelper.restartClearActivityOutside(getActivity());
      }

		// Runs even after a restart has been triggered, so summaries are updated for every key.
		onPrefChanged(key);
	}

	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
      // The host must be an AppCompatActivity that has a support action bar; otherwise this cast
      // or the setTitle call fails.
      ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.uiSettings_windowTitle));

      ViewHelper.fixViewGroupRtl(mContext, getView());


  }


	private void showScrollAreaSelector() {
		try {
			// The stored position is in native coordinates and is converted here for the selector
			// view; the receiver converts the answer back with toNativePos.
			Point pos = DisplayHelper.fromNativePos(mContext, App.settings().getScrollStartPos());

			Intent intent = new Intent(mContext, ScrollAreaSelectorActivity.class);
			intent.putExtra(ScrollAreaSelectorActivity.EXTRA_RECEIVER, mScrollAreaSelectorReceiver);
			intent.putExtra(ScrollAreaSelectorActivity.EXTRA_POSITION, pos);
			// Needed because startActivity is called on the application context rather than on an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			mContext.startActivity(intent);
		} catch (Exception e) {
         LogHelper.logx(e);
		}

	}


	
	/**
	 * Inner class, so it holds the fragment and uses its mContext. It is passed through the intent
	 * as a Parcelable.
	 */
	class ScrollAreaSelectorReceiver extends ResultReceiver {
		  public ScrollAreaSelectorReceiver() {
		    super(null);
		  }

			@Override
			protected synchronized void onReceiveResult(final int resultCode, final Bundle resultData) {
				// The position is read before the result code is checked; a cancel carries null
				// and is dropped on the next line.
				final Point pos = resultData.getParcelable(ScrollAreaSelectorActivity.EXTRA_POSITION);

				// A cancelled selection carries no position
				if (resultCode != Activity.RESULT_OK) return;

				Point nativePos = DisplayHelper.toNativePos(mContext, pos);
				// The summary is not refreshed here; the preference-change listener or the refresh
				// in onResume updates it.
				App.settings().setScrollStartPos(nativePos);
			}
		}

   @Override
   public void onColorSelected(String tag, int color) {
      // Picks from other dialogs with different tags are ignored.
      if (tag.equals(SettingsHelper.KEY_PREF_WIDGET_BACKGROUND_COLOR)) {
         App.settings().setWidgetBackgroundColor(color);
      }
   }
}
