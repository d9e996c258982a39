/*
 * Runs the main screen: a list of the stored target apps, a button that adds more apps, and two
 * switches that start the scroll server and turn its sticky activation on or off through the
 * ServerManager singleton. The list comes from a LoaderManager loader, and each change to the
 * stored apps ends in refreshList forcing a reload. Server events and async results reach the
 * fragment through static listener classes that hold it weakly, and their work is posted to
 * mUiHandler before any view is touched. The switches are set from code only through checkStartBtn
 * and checkActivationBtn, which detach the change listeners while they do it.
 */
package com.privenex.automaticscroll.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.MainActivity;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.db.TargetAppDB;
import com.privenex.automaticscroll.db.TargetAppEntity;
import com.privenex.automaticscroll.events.PerAppListChangeddEvent;
import com.privenex.automaticscroll.logic.IClientController;
import com.privenex.automaticscroll.model.TargetAppEntry;
import com.privenex.automaticscroll.prefs.SettingsHelper;
import com.privenex.automaticscroll.pro.ProConfig;
import com.privenex.automaticscroll.pro.ProHelper;
import com.privenex.automaticscroll.server.ServerManager;
import com.privenex.automaticscroll.shared.DividerItemDecoration;
import com.privenex.automaticscroll.ui.MsgDialog;
import com.privenex.automaticscroll.ui.listDialog.DefaultListDialog;
import com.privenex.automaticscroll.ui.listDialog.Entry;
import com.privenex.automaticscroll.utils.ApiHelper;
import com.privenex.automaticscroll.utils.DataUtil;
import com.privenex.automaticscroll.utils.FeatureUtil;
import com.privenex.automaticscroll.utils.PermissionManager;
import com.privenex.automaticscroll.utils.RomPermissionUtil;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.interfaces.CallbackListener;
import com.privenex.tafshell.helpers.RootHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The hosting activity must implement IClientController, because onCreate casts it. addApp also
 * casts the activity to MainActivity when the app limit is reached.
 */
public class MainFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<TargetAppEntry>>
 {
    public static String TAG = MainFragment.class.getSimpleName();

    /**
     * The same id is used to create the loader in onActivityCreated, to find it in refreshList and
     * to destroy it in onDestroy.
     */
    protected static final int LOADER_ID = 1;

    // Sorts entries alphabetically by title, using the locale's collation rules
    protected static final Comparator<Entry> ALPHA_COMPARATOR = new Comparator<Entry>() {
        // Made once with the default locale when the class loads; both sorts in buildEntries share
        // it.
        Collator sCollator = Collator.getInstance();

        @Override
        public int compare(Entry object1, Entry object2) {
            return sCollator.compare(object1.getTitle(), object2.getTitle());
        }
    };

    /**
     * Filled by onLoadFinished and emptied by onLoaderReset.
     */
    protected TargetAppsAdapter mAdapter;
    protected RecyclerView mListView;

    protected FloatingActionButton mAddBtn;
    /**
     * Null until the first tap on the add button; selectApp replaces it with a new dialog on each
     * tap.
     */
    protected DefaultListDialog mInstalledAppsDialog;
    /**
     * Made once in onCreate and handed to every installed-apps dialog.
     */
    protected InstalledAppsFactory mInstalledAppsFactory;

    protected ItemSelectionListenerImp mItemSelectionListener;
    /**
     * The three permission dialogs are made once in onCreate; onPause only hides them, so the same
     * instances can be shown again.
     */
    protected AppCompatDialog mRequestAccessibilityPermissionDialog;
    AppCompatDialog mRequestOverlayPermissionDialog;
    AppCompatDialog mRequestOverlayLegacyPermissionDialog;
    Context mContext;

    protected SwitchCompat mStartBtn;
    protected SwitchCompat mGlobalActivationBtn;

    /**
     * Shown while the server connects or starts; the start callbacks dismiss it, and onDestroy
     * dismisses it if it is still up.
     */
    protected ProgressDialog mStartupProgressDialog;

    protected IClientController mClientController;
    protected ServerStateListenerImpl mServerStateListener;

    /**
     * Created in onCreate without a looper argument, so it posts to the thread that runs onCreate.
     */
    protected Handler mUiHandler;

    /**
     * Passed to startStickyActivationAsync. It re-enables the activation switch that
     * onActivateButtonAction disabled. Only a failure that timed out turns the switch back off
     * with a toast; a failure without a timeout just re-enables it.
     */
    CallbackListener mActivateCallback = new CallbackListener(){
        @Override
        public void onFinish(boolean result, boolean timeouted, int error, Object data) {

            mUiHandler.post(new Runnable(){
                @Override
                public void run() {
                    mGlobalActivationBtn.setEnabled(true);
                    if(! result){
                        if(timeouted){
                            MsgHelper.toastSlow(mContext, R.string.msg_error_activationFailed);
                            checkActivationBtn(false);
                        }
                    }
                }
            });
        };
    };


    /**
     * One instance serves both the first start and the retry without root in StartServerCallback.
     */
    StartServerCallback startServerCallback = new StartServerCallback(this);
    /**
     * Reacts only to user toggles, because checkStartBtn detaches it while it sets the switch from
     * code.
     */
    CompoundButton.OnCheckedChangeListener mStartBtnOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onStartButtonAction(isChecked);
        }
    };

    CompoundButton.OnCheckedChangeListener mActivateBtnOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // While disconnected, the toggle is undone by setting the opposite value with the
            // listener detached, so the switch goes back to where it was and nothing is sent to
            // the server.
            if(!ServerManager.i().connected()){
                checkActivationBtn(!isChecked);
            }else{
                onActivateButtonAction(isChecked);
            }

        }
    };


    /**
     * Given to connectAsync when the start switch is turned on while no connection exists; it
     * starts the server once the connection is made.
     */
    StartServerOnConnection mStartServerOnConnection = new StartServerOnConnection(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The application context outlives the activity; toasts, strings and the helper classes
        // below use it.
        mContext  = getActivity().getApplicationContext();
        mUiHandler = new Handler();

        // mContext has to be set first, because both helper classes copy outer.mContext in their
        // constructors.
        mInstalledAppsFactory = new InstalledAppsFactory(this);
        mItemSelectionListener = new ItemSelectionListenerImp(this);
        mRequestAccessibilityPermissionDialog = PermissionManager.createRequestAccessibilityPermissionDialog(this);
        mRequestOverlayPermissionDialog = PermissionManager.createRequestOverlayPermissionDialog(this);
        mRequestOverlayLegacyPermissionDialog = RomPermissionUtil.createRequestOverlayPermissionDialog(this);

        mStartupProgressDialog = new ProgressDialog(getActivity());
        mStartupProgressDialog.setIndeterminate(true);
        mStartupProgressDialog.setMessage(getString(R.string.msg_info_starting));
        mStartupProgressDialog.setCanceledOnTouchOutside(false);

        mServerStateListener = new ServerStateListenerImpl(this);
        // The cast fails here if the activity does not implement IClientController.
        mClientController = (IClientController)getActivity();

        // Registered here and removed in onDestroy, so server events still arrive while the view
        // is torn down and rebuilt.
        ServerManager.i().addServerStateListener(mServerStateListener);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        initView(view);
        return view;

    }


    /**
     * Finds the views and wires the list and the add button. The switches get their listeners
     * later, in onActivityCreated.
     */
    protected void initView(View root){


        mListView = (RecyclerView)root.findViewById(R.id.list);
        mAddBtn = (FloatingActionButton)root.findViewById(R.id.add);
        mStartBtn = (SwitchCompat) root.findViewById(R.id.start_server);
        mGlobalActivationBtn = (SwitchCompat) root.findViewById(R.id.global_activation);


        mAdapter = new TargetAppsAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        // The RecyclerView's own size does not change when the adapter content changes.
        mListView.setHasFixedSize(true);

        mListView.setLayoutManager(new LinearLayoutManager(mContext));
        mListView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        registerForContextMenu(mListView);

        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectApp();
            }
        });


        // If the server is already connected (e.g. the view is re-created),
        // set the buttons accordingly
        if(ServerManager.i().connected()){
            //set to the server actual state
            checkStartBtn(ServerManager.i().isStarted());
            checkActivationBtn(ServerManager.i().isStickyActivationStarted());
        }

    }

    /**
     * Called by EventBus after the stored app list changes. Removing the sticky event keeps it
     * from being delivered again at the next registerSticky in onResume. The list is reloaded, and
     * when the server is activated, its settings are refreshed with a null key.
     */
    public void onEvent(PerAppListChangeddEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        refreshList();

        if(ServerManager.i().isActivated()){
            ServerManager.i().updateSettings(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.log(TAG,"onActivityCreated");

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(ProHelper.getAppTitle(mContext));

        ViewHelper.fixViewGroupRtl(mContext, getView());

        // The loader must exist before refreshList, or getLoader returns null and the reload is
        // skipped.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        refreshList();


        // The listeners are attached last, after initView has set the switches from the server's
        // state.
        mStartBtn.setOnCheckedChangeListener(mStartBtnOnCheckedChangeListener);
        mGlobalActivationBtn.setOnCheckedChangeListener(mActivateBtnOnCheckedChangeListener);

    }

    /**
     * Re-attaches the selection listener to a dialog that is still referenced. The switches are
     * synced only when the start switch is enabled: a disabled switch means a connect or start is
     * still running, and its callback will set the state.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG,"onResume");

        if(mInstalledAppsDialog != null){
            mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
        }

        // Sticky registration delivers a PerAppListChangeddEvent that was posted while the
        // fragment was paused.
        EventBus.getDefault().registerSticky(this);

        if(ServerManager.i().connected() && mStartBtn.isEnabled()){
            //set to the server actual state
            checkStartBtn(ServerManager.i().isStarted());
            checkActivationBtn(ServerManager.i().isStickyActivationStarted());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.log(TAG,"onPause");


        // Paired with registerSticky in onResume, so events are handled only while the fragment is
        // resumed.
        EventBus.getDefault().unregister(this);

        if(mRequestAccessibilityPermissionDialog.isShowing())
            mRequestAccessibilityPermissionDialog.hide();

        if(mRequestOverlayPermissionDialog.isShowing())
            mRequestOverlayPermissionDialog.hide();

        if(mRequestOverlayLegacyPermissionDialog.isShowing())
            mRequestOverlayLegacyPermissionDialog.hide();

        // The installed-apps dialog is dismissed rather than hidden, so it does not come back
        // after the pause.
        if(mInstalledAppsDialog != null && mInstalledAppsDialog.isShowing())
            mInstalledAppsDialog.dismiss();

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG,"onDestroy");

        getLoaderManager().destroyLoader(LOADER_ID);

        if(mStartupProgressDialog.isShowing())
            mStartupProgressDialog.dismiss();

        // After this call, server state changes no longer reach this fragment.
        ServerManager.i().removeServerStateListener(mServerStateListener);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_target_apps, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }



    /**
     * The dialog's button opens a web search made of the word ROOT, the device manufacturer and
     * model, and the display name of the chosen app language.
     */
    protected  void showNotRootedMessage(){
        String msg = mContext.getString(R.string.msg_error_notRooted);
        String btnCaption =  mContext.getString(R.string.msg_error_notRooted_okBtn);

        MsgDialog.alertError(getActivity(), msg, btnCaption,new Runnable() {
            @Override
            public void run() {
                String lang = App.settings().getLanguage();
                String langName ="";
                String[] labels = getResources().getStringArray(R.array.prefLanguageLabels);
                String[] values = getResources().getStringArray(R.array.prefLanguageValues);

                // The language value and its label share an index. If the stored value is at index
                // 2 of prefLanguageValues, the label at index 2 of prefLanguageLabels is used. If
                // no value matches, langName stays empty.
                for(int i=0; i<values.length; i++){
                    if(lang.equals(values[i])){
                        langName = labels[i];
                        break;
                    }
                }

                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                // For manufacturer M, model X and language label L, the query is "ROOT M X L", and
                // the language value goes in the hl parameter.
                String query = "ROOT " + manufacturer + " " +  model + " " + langName;
                String url = "www.google.com/search?q="+query+ "&hl="+lang;

                IntentHelper.openURL(mContext, url);
            }
        });

    }

    /**
     * Turning the switch on passes through gates in order: accessibility scrolling or root, the
     * overlay permission, the connection, the accessibility service, and only then the start. Each
     * gate that fails puts the switch back off. Turning it off unloads the server.
     */
    protected void onStartButtonAction(boolean isChecked){
        if (isChecked) {

            // Without the accessibility scroll feature and without root, the switch is reset with
            // its listener detached, and the root help dialog is shown.
            if( FeatureUtil.hasAccessibilityScroll() || RootHelper.isRooted()){

                // check for the overlay permission
                // and ask the user to grant it.
                if(ApiHelper.isFromMarshmallow()){
                    // setChecked here runs with the listener attached, so it also goes through
                    // onStartButtonAction(false).
                    if (isChecked && !PermissionManager.hasOverlayPermission()) {
                        mRequestOverlayPermissionDialog.show();
                        mStartBtn.setChecked(false);
                        return;
                    }
                }else{
                    try {
                        // Before Marshmallow, the overlay dialog is shown at most once, tracked by
                        // a persisted setting; later taps go straight on. An exception from the
                        // check is logged, and the start goes on.
                        if (RomPermissionUtil.needsOverlayPermissionDialog()) {
                            if(!App.settings().getOverlayPermissionRequested()){
                                mRequestOverlayLegacyPermissionDialog.show();
                                mStartBtn.setChecked(false);
                                App.settings().setOverlayPermissionRequested(true);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        LogHelper.logx(e);
                    }
                }

                // When connected and already started, nothing else happens. When not started, the
                // accessibility service must be on before startAsync is called.
                if (ServerManager.i().connected()) {
                    // If the server is not already started, make sure that our accessibility service
                    // is enabled, otherwise ask the user to enable it

                    if(! ServerManager.i().isStarted()){
                        if (!ServerManager.i().isAccessibilityServiceEnabled()) {

                            mRequestAccessibilityPermissionDialog.show();
                            mStartBtn.setChecked(false);

                        }else {
                            // A disabled switch blocks repeat taps and marks a start in progress;
                            // onResume and onServerConnectionChanged check this flag.
                            // StartServerCallback enables the switch again.
                            mStartBtn.setEnabled(false);

                            // Server is not started yet,
                            // show the waiting dialog and start it
                            if(! mStartupProgressDialog.isShowing())
                                mStartupProgressDialog.show();

                            // start the server and setup callback
                            ServerManager.i().startAsync(startServerCallback);
                        }
                    }
                } else {
                    // The same in-progress marking as above, but the connection is made first;
                    // StartServerOnConnection then runs the start or resets the UI.
                    mStartBtn.setEnabled(false);
                    // the server is not connected yet
                    // show the waiting dialog and connect to it
                    if(! mStartupProgressDialog.isShowing())
                        mStartupProgressDialog.show();

                    ServerManager.i().connectAsync(mStartServerOnConnection);
                }
            }else{
                checkStartBtn(false);

                showNotRootedMessage();
            }
        } else {
            ServerManager.i().unload();
        }
    }

    /**
     * Posted to the UI handler. Turning activation on requires a started server. The first time it
     * is turned on, the initial excluded apps are loaded once, guarded by a persisted flag. The
     * server is called only when the requested state differs from the current sticky activation
     * state.
     */
    protected void onActivateButtonAction(final boolean isChecked){

        mUiHandler.post(new Runnable(){
            @Override
            public void run() {
                if (isChecked && !ServerManager.i().isStarted()) {
                    MsgDialog.alertError(getActivity(), getResources().getString(R.string.msg_error_serverIsNotStarted));
                    checkActivationBtn(false);
                }else{

                    if(isChecked && !App.settings().getInitialAppsAdded()){
                        DataUtil.loadInitialExcludedApps(mContext);
                        App.settings().setInitialAppsAdded(true);
                        refreshList();
                    }

                    if(isChecked != ServerManager.i().isStickyActivationStarted()){
                        if(isChecked){
                            // Stays disabled until mActivateCallback runs.
                            mGlobalActivationBtn.setEnabled(false);
                            ServerManager.i().startStickyActivationAsync(mActivateCallback);
                        }else {
                            ServerManager.i().stopStickyActivation(mContext);
                        }
                    }

                }

            }
        });

    }

    /**
     * The connected value is only logged. The full state refresh runs only when no start is in
     * progress, shown by the start switch being enabled, and the fragment is still attached.
     */
    public void onServerConnectionChanged(boolean connected){
        LogHelper.log(TAG,"onServerConnectionChanged " + connected);
        mUiHandler.post(new Runnable(){
            @Override
            public void run() {
                if(isUiAvailable() && mStartBtn.isEnabled() ){
                   onServerStateChanged(0);
                }
            }
        });
    }


    /**
     * Re-enables both switches and sets them from ServerManager's current state, not from the
     * argument. Then it reloads the list, all on the UI handler and only while the fragment is
     * attached.
     */
    public void onServerStateChanged(int state){
        LogHelper.log(TAG,"onServerStateChanged");
        mUiHandler.post(new Runnable(){
            @Override
            public void run() {
                if(isUiAvailable()){


                    mStartBtn.setEnabled(true);
                    mGlobalActivationBtn.setEnabled(true);

                    checkStartBtn(ServerManager.i().isStarted());
                    checkActivationBtn(ServerManager.i().isStickyActivationStarted());
                    refreshList();

                }
            }
        });
    }

    /**
     * With the listener attached, this setChecked would call onStartButtonAction; showing a
     * stopped server, for example, would then call unload.
     */
    void checkStartBtn(boolean checked){
        mStartBtn.setOnCheckedChangeListener(null);
        mStartBtn.setChecked(checked);
        mStartBtn.setOnCheckedChangeListener(mStartBtnOnCheckedChangeListener);

    }

    /**
     * The same detach-and-reattach as checkStartBtn, so showing the server's activation state does
     * not start or stop activation.
     */
    void checkActivationBtn(boolean checked){
        mGlobalActivationBtn.setOnCheckedChangeListener(null);
        mGlobalActivationBtn.setChecked(checked);
        mGlobalActivationBtn.setOnCheckedChangeListener(mActivateBtnOnCheckedChangeListener);
    }

    /**
     * True only while the fragment is added to an activity that is not finishing and the fragment
     * is neither detached nor being removed.
     */
    boolean isUiAvailable(){
        Activity activity = getActivity();
        return ( activity !=null && !activity.isFinishing() && !isDetached()
                && !isRemoving() && isAdded());
    }


    /**
     * forceLoad reloads even when the loader already has data. Before initLoader has run, there is
     * no loader, and the call only logs.
     */
    protected void refreshList(){

        if(getLoaderManager().getLoader(LOADER_ID) != null){
            getLoaderManager().getLoader(LOADER_ID).forceLoad();
        }else{
            LogHelper.log(TAG, "getLoader null");
        }

    }

    /**
     * Setting the flag here means a later first activation in onActivateButtonAction does not load
     * the initial excluded apps.
     */
    protected void selectApp(){

        if(!App.settings().getInitialAppsAdded()){
            App.settings().setInitialAppsAdded(true);
        }

        int theme = ThemeHelper.getResourceId(getActivity(), R.attr.customDynamicDialog);
        String dialogTitle = mContext.getResources().getString(R.string.uiApps_dialogTitle);

        // A new dialog is built on each call, and the old reference is replaced; the shared
        // factory and listener supply its entries and handle its selections.
        mInstalledAppsDialog = new DefaultListDialog(dialogTitle, mInstalledAppsFactory);
        mInstalledAppsDialog.setTheme(theme);
        mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
        mInstalledAppsDialog.setSelectionMode(DefaultListDialog.SELECTION_MODE_MULTIPLE);

        FragmentManager fm = getFragmentManager();
        if(isUiAvailable())
            mInstalledAppsDialog.show(fm, null);

    }




    /**
     * Returns false only when the limit is reached for a non-pro user; the count covers stored
     * rows of every list type. For example, with a limit of N and N rows stored, the next call is
     * refused and an upgrade prompt is shown. Otherwise it adds a row of the exception type while
     * activated, or of the activation type otherwise. A package already stored under that type, or
     * a null package, adds nothing but still returns true.
     */
    protected boolean addApp(String pkg){
        boolean result = true;
        // check if the max apps count is reached, and the user has not bought the pro version
        int appCount = TargetAppDB.getAll().size();
        if(appCount >= ProConfig.RESTRICTION_MAX_APPS && !App.isPro()){

            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                // The upgrade action comes from the activity's IClientController.
                Runnable cb = mClientController.upgrader().getUpgradeCallback();
                ProHelper.alertMaxAppsRestriction(activity, cb);
            }

            result = false;
        }else{
            int listType;
            if(ServerManager.i().isActivated()){
                listType = TargetAppEntity.LIST_TYPE_EXCEPTION;
            }else {
                listType = TargetAppEntity.LIST_TYPE_ACTIVATION;
            }

            if(pkg != null){
                if(!TargetAppDB.exists(listType, (pkg)))
                    TargetAppDB.add(new TargetAppEntity(pkg, listType,  false));
            }

        }

        return result;
    }


    @Override
    public Loader<List<TargetAppEntry>> onCreateLoader(int id, Bundle args) {
        LogHelper.log("onCreateLoader");
        // Built on the activity; refreshList's forceLoad makes it load again.
        return new TargetAppsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<TargetAppEntry>> loader, List<TargetAppEntry> data) {
        LogHelper.log("onLoadFinished");
        mAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<TargetAppEntry>> loader) {
        // Null clears the adapter when the loader is reset.
        mAdapter.setData(null);
    }



    /**
     * Supplies the installed-apps dialog with entries and icons. The fragment is held weakly so
     * the dialog does not keep it alive; when the fragment is gone or not added, icons and the
     * entry list come back null.
     */
    static  class   InstalledAppsFactory implements DefaultListDialog.EntryFactory {

        WeakReference<MainFragment> mOuterPtr;
        Context mContext;
        public InstalledAppsFactory(MainFragment outer){
            mContext = outer.mContext;
            mOuterPtr = new WeakReference<MainFragment>(outer);
        }

        @Override public Drawable buildIcon(Entry entry){
            Drawable appIcon = null;
            MainFragment outer = mOuterPtr.get();
            if(outer != null && outer.isAdded()){
                String pkg = entry.getId();

                appIcon = PackageHelper.getAppIcon(outer.mContext, pkg);
            }

            return appIcon;
        }

        @Override public Drawable buildEndIcon(Entry entry){
            return null;
        }

        /**
         * Builds a user header, the sorted user apps, a system header, then the sorted system
         * apps. Any package already stored under any list type is left out. For example, user apps
         * c, a and b with a stored give: header, b, c.
         */
        @Override public List<Entry> buildEntries(){

            List<Entry> entries = null;
            MainFragment outer = mOuterPtr.get();

            if(outer != null && outer.isAdded()){
                List<Entry> userEntries = new ArrayList<>();
                List<Entry> systemEntries = new ArrayList<>();
                entries = new ArrayList<>();

                List<String> userApps = PackageHelper.getUserApps(mContext, false);
                List<String> systemApps = PackageHelper.getSystemApps(mContext);

                List<TargetAppEntity> entities = TargetAppDB.getAll();
                // A package stored under both list types appears twice here; contains still works.
                List<String> selectedApps = new ArrayList<String>();
                for (TargetAppEntity entity :entities){
                    selectedApps.add(entity.getPackage());
                }


                String packageName = null;
                String title = null;
                Entry entry;

                // Headers use the one-argument Entry constructor and are added outside the sorted
                // lists, so they stay in place.
                Entry userHeader = new Entry(mContext.getString(R.string.uiApps_cat_user));
                entries.add(userHeader);
                for(int i=0; i<userApps.size(); i++){
                    packageName = userApps.get(i);
                    if(packageName != null && ! selectedApps.contains(packageName)){
                        title = PackageHelper.getAppLabel(mContext, packageName);
                        // An app whose label is empty is listed and sorted under its package name.
                        if(title.isEmpty())
                            title = packageName;

                        entry = new Entry(packageName,title);
                        userEntries.add(entry);
                    }
                }

                Collections.sort(userEntries, ALPHA_COMPARATOR);
                entries.addAll(userEntries);

                Entry systemHeader = new Entry(mContext.getString(R.string.uiApps_cat_system));
                entries.add(systemHeader);
                for(int i=0; i<systemApps.size(); i++){
                    packageName =  systemApps.get(i);
                    if(packageName != null && ! selectedApps.contains(packageName)){
                        title = PackageHelper.getAppLabel(mContext, packageName);
                        if(title.isEmpty())
                            title = packageName;
                        entry = new Entry(packageName, title);
                        systemEntries.add(entry);
                    }
                }

                Collections.sort(systemEntries, ALPHA_COMPARATOR);
                entries.addAll(systemEntries);
            }


            return entries;
        }

    }


    /**
     * Gets the installed-apps dialog's selections and holds the fragment weakly; selections that
     * arrive after the fragment is gone or detached are ignored.
     */
    static class ItemSelectionListenerImp implements DefaultListDialog.ItemSelectionListener{

        WeakReference<MainFragment> mOuterPtr;
        Context mContext;
        public ItemSelectionListenerImp(MainFragment outer){
            mContext = outer.mContext;
            mOuterPtr = new WeakReference<MainFragment>(outer);
        }

        @Override
        public void onItemSelected(Entry item){
            String pkg = item.getId();
            LogHelper.log("onItemSelected " + pkg);

            MainFragment outer = mOuterPtr.get();
            if(outer != null && outer.isAdded()){
                // Acts only when the package is not stored at all. It first stores a row made with
                // the two-argument constructor, then calls addApp, which adds a row of the current
                // list type unless one of that type exists or the limit is hit.
                if(!TargetAppDB.exists(pkg)){
                    TargetAppDB.add(new TargetAppEntity(pkg,  false));
                    if(outer.addApp(pkg)){
                        // The app was added successfully, then refresh the list.
                        outer.refreshList();
                    }
                }
            }
        }

        @Override
        public void onItemsSelected(List<Entry> items){
            LogHelper.log("onItemsSelected ");

            MainFragment outer = mOuterPtr.get();
            if(outer != null && outer.isAdded()){
                String pkg;
                // Adds in dialog order and stops at the first refused add; packages before it stay
                // added.
                for(Entry entry:items){
                    pkg = entry.getId();
                    if(!outer.addApp(pkg)){
                        //  The max allowed apps count was reached, thus stop adding more apps.
                        break;
                    }
                }

                // No matter we  failed to add some apps, we call refresh anyway,
                // because there can be some apps successfully added.
                outer.refreshList();
            }
        }
    }



    /**
     * Registered in onCreate and removed in onDestroy. It forwards server events to the fragment
     * while the weak reference still holds it.
     */
    protected static  class ServerStateListenerImpl extends ServerManager.ServerStateListener{
        WeakReference<MainFragment> outerPtr;
        public ServerStateListenerImpl(MainFragment outer){
            outerPtr = new WeakReference<MainFragment>(outer);
        }

        @Override
        public void onStateChanged(int state){
            MainFragment outer = outerPtr.get();
            if(outer != null){
                outer.onServerStateChanged(state);
            }
        }

        @Override
        public void onServerConnectionChanged(boolean connect){
            MainFragment outer = outerPtr.get();
            if(outer != null){
                outer.onServerConnectionChanged(connect);
            }
        }

    }

    /**
     * Runs when connectAsync finishes. With the accessibility service off, the permission dialog
     * is shown whatever the result. With the service on and a good connection, the server is
     * started, and the progress dialog stays up for StartServerCallback to dismiss.
     */
    static  class StartServerOnConnection extends CallbackListener {
        WeakReference<MainFragment> outerPtr;
        public StartServerOnConnection(MainFragment outer){
            outerPtr = new WeakReference<MainFragment>(outer);
        }

        @Override
        public void onFinish(boolean result){
            MainFragment outer = outerPtr.get();
            if(outer != null){
                // This check comes before the result check, so a failed connection with the
                // service off still shows the permission dialog.
                if(!ServerManager.i().isAccessibilityServiceEnabled()){
                    outer.mRequestAccessibilityPermissionDialog.show();
                }else if (result){
                    // Server is not started yet,
                    ServerManager.i().startAsync(outer.startServerCallback);
                    return;
                }
                // Nothing is started: the dialog and the switch are reset as after a failed start.
                outer.mUiHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        if(outer.mStartupProgressDialog.isShowing())
                            outer.mStartupProgressDialog.dismiss();
                        outer.mStartBtn.setEnabled(true);
                        outer.checkStartBtn(false);
                    }
                });
            }
        }
    }

    /**
     * Handles startAsync's result on the UI handler. Success dismisses the progress dialog, checks
     * the switch and enables it. A failure with the root setting on, on a device with
     * accessibility scrolling, turns root off, pushes that setting and retries once. Any other
     * failure resets the UI and shows a toast.
     */
    static class StartServerCallback extends CallbackListener {
        WeakReference<MainFragment> outerPtr;
        public StartServerCallback(MainFragment outer){
            outerPtr = new WeakReference<MainFragment>(outer);
        }

        @Override
        public void onFinish(boolean result, boolean timedout,
                             int error, Object data) {

            MainFragment outer = outerPtr.get();
            if(outer != null){

                LogHelper.log("startAsync onFinish " + result);
                outer.mUiHandler.post(new Runnable(){
                    @Override
                    public void run() {

                        if(!result){

                            // If starting with root failed on a device that supports
                            // accessibility scrolling, retry without root.
                            if(App.settings().getUseRoot() && (FeatureUtil.hasAccessibilityScroll()) ){
                                // The weak reference is read again inside the posted runnable,
                                // since the fragment may be gone by the time it runs.
                                MainFragment outer = outerPtr.get();
                                if(outer == null)
                                    return;
                                // The retry cannot loop: if it fails too, getUseRoot is now false,
                                // so the else branch runs.
                                App.settings().setUseRoot(false);
                                ServerManager.i().updateSettings(SettingsHelper.KEY_PREF_USE_ROOT);
                                ServerManager.i().startAsync(outer.startServerCallback);

                            }else{
                                if(outer.mStartupProgressDialog.isShowing())
                                    outer.mStartupProgressDialog.dismiss();

                                outer.mStartBtn.setEnabled(true);
                                outer.checkStartBtn(result);
                                MsgHelper.toastSlow(outer.mContext, R.string.msg_error_startFailed);

                            }
                            // Runs after both failure branches. During a retry, the switch stays
                            // unchecked and disabled until the retry's result arrives.
                            outer. checkStartBtn(false);
                        }

                        else{
                            if(outer.mStartupProgressDialog.isShowing())
                                outer.mStartupProgressDialog.dismiss();

                            // result is true here, so the switch is checked before it is enabled
                            // again.
                            outer. checkStartBtn(result);
                            outer.mStartBtn.setEnabled(true);

                        }

                    }
                });
            }
        }
    }
}
