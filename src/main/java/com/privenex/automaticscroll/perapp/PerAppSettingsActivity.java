/*
 * Edits the per-app settings of one stored app, named by package in the KEY_TARGET_APP intent
 * extra. onCreate applies locale, theme and upgrade state, registers a weakly referenced prefs
 * listener and builds the toolbar. It then loads the app's row into the shared per-app helper
 * before attaching the fragment, so the fragment shows that app's values. onPause copies the
 * helper's values back into the row and the database, and onDestroy posts a sticky list-changed
 * event. A new intent switches to another app and rebuilds the fragment.
 */
package com.privenex.automaticscroll.perapp;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.db.TargetAppDB;
import com.privenex.automaticscroll.db.TargetAppEntity;
import com.privenex.automaticscroll.events.PerAppListChangeddEvent;
import com.privenex.automaticscroll.logic.IClientController;
import com.privenex.automaticscroll.piracy.IAB;
import com.privenex.automaticscroll.pro.Upgrader;
import com.privenex.automaticscroll.server.ServerManager;
import com.privenex.automaticscroll.ui.FragmentWrapperActivity;
import com.privenex.automaticscroll.utils.UiUtil;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class PerAppSettingsActivity extends AppCompatActivity implements IClientController {
    public static String TAG = PerAppSettingsActivity.class.getSimpleName();

    public static String KEY_TARGET_APP = "keyTargetApp";


    PerAppSettingsHelper mSettingsHelper;
    private PrefsListenerImpl mPrefsListener ;
    private TargetAppEntity mApp;
    private Context mContext;
    private Upgrader mUpgrader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives this activity, so handing it to the singleton helper
        // does not keep the activity reachable.
        mContext = getApplicationContext();
        AppHelper.setLocale(mContext,App.settings().getLanguage());
        UiUtil.applyTheme(this);
        IAB.applyProState();


        mUpgrader = new Upgrader(this);
        mUpgrader.setup();

        setContentView(R.layout.activity_perapp_settings);

        // The listener holds only a weak reference, so the helper's listener list cannot keep a
        // finished activity alive.
        mPrefsListener = new PrefsListenerImpl(this);

        mSettingsHelper = PerAppSettingsHelper.i(mContext);
        mSettingsHelper.addPrefsListener(mPrefsListener);

        Intent intent = getIntent();

        // The support action bar must exist before processIntent sets its subtitle.
        setupActionbar();

        // Settings are copied into the helper before the fragment transaction is committed, so the
        // new fragment reads this app's values.
        processIntent(intent);

        getFragmentManager().beginTransaction().replace(R.id.content,new PerAppSettingsFragment()).commit();

    }

    /**
     * A missing extra or an unknown package is only logged, and mApp keeps its previous value
     * (null on first creation). When mApp is null, updateSettings writes nothing.
     */
    private void processIntent(Intent intent) {
        if (intent != null) {
            String pkg = intent.getStringExtra(KEY_TARGET_APP);
            LogHelper.log(TAG,"processIntent pkg "+ pkg);
            if(pkg != null) {
                mApp = TargetAppDB.getOneByPackage(pkg);
                if(mApp != null) {
                    getSupportActionBar().setSubtitle(PackageHelper.getAppLabel(mContext, mApp.getPackage()));
                    mSettingsHelper.loadSettings(mApp);

                }else{
                    LogHelper.logx(TAG,new Exception("Pakage not found in db"));
                }
            }else{
                LogHelper.logx(TAG,new Exception("packageName is null"));
            }
        }
    }

    private void setupActionbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.uiPerappSettings_windowTitle));

        // For KitKat
        int color;
        // On KitKat (API 19–20) the status bar is colored through a tint view. Lollipop and later
        // set the window's status bar color to the dark primary color. Older versions keep the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SystemBarTintManager tintManager;

            tintManager = new SystemBarTintManager(this);
            color = ThemeHelper.getColor(this, R.attr.colorPrimary);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(color);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            color = ThemeHelper.getColor(this, R.attr.colorPrimaryDark);

            getWindow().setStatusBarColor(color);
        }
    }
    /**
     * The old fragment is removed and a new one attached, so the fresh fragment rereads the
     * settings processIntent just loaded.
     */
    public void refresh() {
        getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.content)).commit();
        getFragmentManager().beginTransaction().replace(R.id.content,new PerAppSettingsFragment()).commit();

    }

    @Override
    public Upgrader upgrader() {
        return mUpgrader;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reconnects to the server if the connection was dropped.
        if(!ServerManager.i().connected()) {
            ServerManager.i().connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The upgrader is created only in onCreate, so after a stop it stays released until the
        // activity is recreated.
        if(mUpgrader != null)
            mUpgrader.release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Android pauses the activity before delivering a new intent, so the previous app's edits
        // are already saved by onPause before processIntent loads the next one.
        processIntent(intent);
        refresh();
    }

    private void setupListeners() {

    }

    private static class PrefsListenerImpl extends BasePrefsHelper.PrefsListener {
        WeakReference<PerAppSettingsActivity> outerPtr;

        public PrefsListenerImpl(PerAppSettingsActivity o){
            super();
            this.outerPtr = new WeakReference<>(o);
        }
        /**
         * The event is forwarded only while the activity is still reachable. Once it has been
         * collected, the event is dropped.
         */
        @Override
        public void onPrefChanged(String key) {
            PerAppSettingsActivity outer = this.outerPtr.get();
            if(outer != null)
                outer.onPrefChanged(key);
        }
    }
    private void onPrefChanged(String key) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps edits even if the activity is later killed without being
        // destroyed.
        updateSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Posting it sticky lets a subscriber that registers later still receive the latest event.
        EventBus.getDefault().postSticky(new PerAppListChangeddEvent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.perapp_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * The settings item opens the general settings screen and the home arrow acts as back. Any
     * other id is passed to super, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = true;
        switch (menuItem.getItemId()){
            case R.id.action_settings:
                openSettings();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                consumed =  super.onOptionsItemSelected(menuItem);
                break;
        }

        return consumed;
    }

    private void openSettings(){
        Intent prefsActivity = new Intent(this,
                FragmentWrapperActivity.class);
        prefsActivity.putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_SETTINGS);
        startActivity(prefsActivity);
    }

    /**
     * The helper's current values are written into the row first, and the row is then persisted,
     * so the database gets the edited values.
     */
    private void updateSettings() {
        if(mApp != null) {

            LogHelper.log(TAG,"package : "+ mApp.getPackage());
            mSettingsHelper.storeSettings(mApp);
            TargetAppDB.update(mApp);
        }
    }
}
