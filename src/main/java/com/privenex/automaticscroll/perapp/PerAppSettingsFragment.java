/*
 * Shows the per-app preference screen, backed by the per-app helper's named SharedPreferences file
 * that the host activity filled for one app. onCreate inflates the XML and keeps references to
 * both categories and the enabled and excluded rows, so they can be removed and re-added later. It
 * then replays onPrefChanged for each key to fill in summaries and set category visibility. The
 * SharedPreferences listener, registered from onResume to onPause, sends each later change through
 * onPrefChanged. The scroll-area row opens a picker whose ResultReceiver stores the chosen
 * position. Server state decides whether the enabled or the excluded row stays.
 */
package com.privenex.automaticscroll.perapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.IAppController;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.logic.IClientController;
import com.privenex.automaticscroll.prefs.ScrollAreaSelectorActivity;
import com.privenex.automaticscroll.prefs.SettingsHelper;
import com.privenex.automaticscroll.server.ServerManager;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;

import java.util.ArrayList;

public class PerAppSettingsFragment extends PreferenceFragment  implements  Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener,Preference.OnPreferenceChangeListener{
    public static String TAG = PerAppSettingsFragment.class.getSimpleName();
    private Context mContext;
    IAppController mAppController;
    PerAppSettingsHelper mSettingsHelper;

    private IClientController mController;
    private ArrayList<String> mAutoSummaryPrefs;
    private PreferenceCategory mScrollCat;
    private PreferenceCategory mPagingCat;

    private ScrollAreaSelectorReceiver mScrollAreaSelectorReceiver;
    private Preference mEnabledPref;
    private Preference mExcludedPref;
    private ServerStateListenerImpl mServerStateListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        AppHelper.setLocale(mContext,App.settings().getLanguage());

        // This must come before addPreferencesFromResource so that the inflated preferences read
        // and write the per-app file, not the default preferences.
        getPreferenceManager().setSharedPreferencesName(PerAppSettingsHelper.SHARED_PREFERENCES_NAME);

        addPreferencesFromResource(R.xml.perapp_settings);

        mServerStateListener = new ServerStateListenerImpl();
        // Added here and removed in onStop.
        ServerManager.i().addServerStateListener(mServerStateListener);

        // The host activity must implement IClientController, otherwise this cast throws
        // ClassCastException.
        mController = (IClientController) getActivity();
        mSettingsHelper = PerAppSettingsHelper.i(mContext);

        mScrollCat = (PreferenceCategory) findPreference(PerAppSettingsHelper.KEY_PREF_CAT_SCROLL);
        mPagingCat = (PreferenceCategory) findPreference(PerAppSettingsHelper.KEY_PREF_CAT_PAGING);
        mEnabledPref = findPreference(PerAppSettingsHelper.KEY_PREF_ENABLED);
        mExcludedPref = findPreference(PerAppSettingsHelper.KEY_PREF_EXCLUDED);

        // This row opens a separate picker instead of editing a value in place. Its result comes
        // back through mScrollAreaSelectorReceiver.
        findPreference(SettingsHelper.KEY_PREF_SCROLLABLE_AREA)
                .setOnPreferenceClickListener(this);

        mScrollAreaSelectorReceiver = new  ScrollAreaSelectorReceiver();

        // Non-pro users see the speed row disabled, so they cannot edit it.
        if(! App.isPro())
            findPreference(PerAppSettingsHelper.KEY_PREF_SCROLL_SPEED).setEnabled(false);

        mAutoSummaryPrefs = new ArrayList<String>();
        mAutoSummaryPrefs.add(PerAppSettingsHelper.KEY_PREF_SCROLL_ORIENTATION);
        mAutoSummaryPrefs.add(PerAppSettingsHelper.KEY_PREF_SCROLL_MODE);
        mAutoSummaryPrefs.add(PerAppSettingsHelper.KEY_PREF_SCROLL_SPEED);
        mAutoSummaryPrefs.add(PerAppSettingsHelper.KEY_PREF_PAGING_MODE);
        mAutoSummaryPrefs.add(PerAppSettingsHelper.KEY_PREF_SCROLL_TYPE);
        mAutoSummaryPrefs.add(PerAppSettingsHelper.KEY_PREF_SPEED_MODE);

        // The change listener fires only on later edits, so each key is replayed once to show
        // summaries for the values already stored.
        for(String key:mAutoSummaryPrefs)
            onPrefChanged(key);

        onPrefChanged(PerAppSettingsHelper.KEY_PREF_INVERT_DIRECTION);
        onPrefChanged(PerAppSettingsHelper.KEY_PREF_PAGING_DELAY);
        // Replaying this key hides both categories when custom settings are off for this app.
        onPrefChanged(PerAppSettingsHelper.KEY_PREF_USE_CUSTOM_SETTINGS);
        onPrefChanged(PerAppSettingsHelper.KEY_PREF_INFINITE_PAGING);


    }

    @Override
    public void onResume(){
        super.onResume();
        mSettingsHelper.getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        // A position picked while paused arrived unheard; the row is absent without custom settings.
        if (findPreference(PerAppSettingsHelper.KEY_PREF_SCROLLABLE_AREA) != null)
            onPrefChanged(PerAppSettingsHelper.KEY_PREF_SCROLL_START_POS);
    }

    @Override
    public void onPause(){
        super.onPause();
        mSettingsHelper.getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onStop(){
        super.onStop();
        ServerManager.i().removeServerStateListener(mServerStateListener);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewHelper.fixViewGroupRtl(mContext,getView());

        // When not connected, the choice between the two rows is left to the connection listener.
        // With sticky activation started, the enabled row is removed. Otherwise the excluded row
        // is removed.
        if(ServerManager.i().connected()) {
            if (ServerManager.i().isStickyActivationStarted())
                getPreferenceScreen().removePreference(mEnabledPref);
            else
                getPreferenceScreen().removePreference(mExcludedPref);
        }
    }
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false tells the framework not to store the proposed value.
        return false;
    }

    public void onPrefChanged(String key ) {
        LogHelper.log("onPrefChanged : "+ key );

        Preference pref = findPreference(key);

        if(mAutoSummaryPrefs.contains(key)){
            LogHelper.log("mAutoSummaryPrefs.contains : "+ key );
            mSettingsHelper.updatePreferenceSummary(mContext,pref,key);
        }

        // For a delay of 5 and unit text U, the summary reads "5 (U)".
        if (key.equals(SettingsHelper.KEY_PREF_PAGING_DELAY)) {

            String unit = "(" + getResources().getString(R.string.unit_seconds) + ")";
            int v = mSettingsHelper.getPagingDelay();
            String text = "" + v + " " + unit;

            pref.setSummary(text);
        }
        else if(key.equals(PerAppSettingsHelper.KEY_PREF_USE_CUSTOM_SETTINGS)) {
            // The findPreference checks make this idempotent, so replaying the same value never
            // adds a category twice or removes one that is already absent.
            if(mSettingsHelper.getUseCustomSettings()) {
                if (findPreference(PerAppSettingsHelper.KEY_PREF_CAT_PAGING) == null)
                    getPreferenceScreen().addPreference(mPagingCat);
                if (findPreference(PerAppSettingsHelper.KEY_PREF_CAT_SCROLL) == null)
                    getPreferenceScreen().addPreference(mScrollCat);
            }
            else if(!mSettingsHelper.getUseCustomSettings()) {
                if (findPreference(PerAppSettingsHelper.KEY_PREF_CAT_PAGING) != null)
                    getPreferenceScreen().removePreference(mPagingCat);
                if (findPreference(PerAppSettingsHelper.KEY_PREF_CAT_SCROLL) != null)
                    getPreferenceScreen().removePreference(mScrollCat);
            }

        }
        else if(key.equals(PerAppSettingsHelper.KEY_PREF_SCROLL_START_POS)) {
            Preference scrollableAreaPref = findPreference(PerAppSettingsHelper.KEY_PREF_SCROLLABLE_AREA);
            Point pos = mSettingsHelper.getScrollStartPos();
            // For example, x=540 and y=960 give "540x960", which is inserted into the localized
            // summary string.
            String posString = pos.x + "x" + pos.y;
            String s = getString(R.string.uiSettings_scroll_scrollableArea_centerAt, posString);
            scrollableAreaPref.setSummary(s);
        }

    }

    @Override
    public boolean onPreferenceClick  (Preference preference)
    {
        String key = preference.getKey();
        if(key.equals(SettingsHelper.KEY_PREF_SCROLLABLE_AREA))
        {
            showScrollAreaSelector();
        }

        // Returning false lets the framework continue its default click handling.
        return false;
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogHelper.log("onSharedPreferenceChanged : "+ key );
        onPrefChanged(key);
    }

    class ScrollAreaSelectorReceiver extends ResultReceiver{
        public ScrollAreaSelectorReceiver() {
            // With a null handler, onReceiveResult runs on whatever thread delivers the result,
            // not necessarily the main thread.
            super(null);
        }

        @Override
        protected synchronized  void onReceiveResult(int resultCode, Bundle resultData) {
            Point pos = resultData.getParcelable(ScrollAreaSelectorActivity.EXTRA_POSITION);
            // A cancelled selection carries no position
            if (resultCode != android.app.Activity.RESULT_OK) return;
            // The picked point goes through toNativePos before storage, mirroring the
            // fromNativePos conversion used when the picker was opened.
            pos = DisplayHelper.toNativePos(mContext, pos);

            mSettingsHelper.setScrollStartPos(pos);
        }
    }


    private void showScrollAreaSelector() {
        try {
            // Any failure while preparing or starting the picker is caught and logged, and the
            // stored position stays unchanged.
            Point pos = DisplayHelper.fromNativePos(mContext,mSettingsHelper.getScrollStartPos());

            Intent intent = new Intent(mContext, ScrollAreaSelectorActivity.class);
            intent.putExtra(ScrollAreaSelectorActivity.EXTRA_RECEIVER, mScrollAreaSelectorReceiver);
            intent.putExtra(ScrollAreaSelectorActivity.EXTRA_POSITION, pos);
            // An activity started from an application context instead of an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * This inner class holds the fragment, which stays reachable from ServerManager until onStop
     * removes the listener.
     */
    private class ServerStateListenerImpl extends ServerManager.ServerStateListener {
        @Override
        public void onServerConnectionChanged(boolean connect) {
            PerAppSettingsFragment.this.onServerConnectionChanged(connect);
        }
    }
    /**
     * Applies the same rule as onActivityCreated again each time the connection state changes.
     */
    private void onServerConnectionChanged(boolean connect){
        if(ServerManager.i().isStickyActivationStarted())
            getPreferenceScreen().removePreference(mEnabledPref);
        else
            getPreferenceScreen().removePreference(mExcludedPref);
    }
}
