/*
 * Runs an in-app "pro" upgrade purchase through an UpgradeManager and reacts to what it reports.
 * Setup, release, upgrade requests and activity results are passed on to the manager, and its
 * events come back through a listener that setup registers. Each event handler compares the
 * reported state with the subclass's isPro, stores any change through updateProState, and then
 * shows a message, recreates the activity, or both. The listener and the upgrade callback hold
 * this object only weakly, and the activity is also held weakly, so the UI steps are skipped once
 * the activity is gone.
 */
package com.privenex.taflib.iab;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.android.vending.billing.IInAppBillingService;
import com.privenex.taflib.R;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ResHelper;

import java.lang.ref.WeakReference;

public abstract  class UpgraderBase {

	static String TAG = UpgraderBase.class.getSimpleName();

	private Context mContext;
	/**
	 * Set only when the constructor receives an Activity; otherwise getActivity returns null and
	 * upgrade and the dialogs do nothing.
	 */
	private WeakReference<Activity>  mActivityPtr;

	UpgradeManager mUpgradeManager;
	UpgradeCallback mUpgradeCallback;
	private UpgradeListenerImpl mUpgradeListener;
	private boolean mEnableRestartActivity;


	public UpgraderBase(Context c, String pubKey, String sku) {
		if(c instanceof Activity)
			mActivityPtr = new WeakReference<Activity>((Activity)c);

		// The application context is kept for the manager and for resource lookups, so neither
		// holds the activity.
		mContext = c.getApplicationContext();
		mUpgradeCallback = new UpgradeCallback(this);
		mUpgradeManager = new UpgradeManager(mContext,  pubKey, sku);
		mUpgradeListener = new UpgradeListenerImpl(this);

		// Restarts are on by default; subclasses can turn them off with enableRestartActivity, and
		// forceRestartActivity ignores that setting.
		mEnableRestartActivity = true;
	}

	public Context getContext(){
		return mContext;
	}

	public Activity  getActivity(){
		return (mActivityPtr == null )? null: mActivityPtr.get();
	}

	protected void enableRestartActivity(boolean enable){
		mEnableRestartActivity = enable;
	}


	public synchronized void upgrade() {

		LogHelper.log(TAG, "upgrade");
		Activity activity = getActivity();
		// The purchase flow needs an activity to launch, so without one the request is dropped
		// silently.
		if(activity == null) return;

		mUpgradeManager.upgradeAsync(activity);
	}


	/**
    * Initializes the IAB Manager,
    */
	public synchronized void setup(){
		// Returns early once the manager reports that it is already set up.
		if( mUpgradeManager.isSetup() ) 
			return;
		// important to be done before the setup action!!!!
		mUpgradeManager.addListener(mUpgradeListener);
		mUpgradeManager.setup(); 	
	}
	
	/**
   * Releases the IAB Manager,
   */
	public synchronized void release(){
		if( mUpgradeManager.isSetup() ) 
			mUpgradeManager.release();	  
	}

	/**
   * Forwards events. 
   */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mUpgradeManager.handleActivityResult(requestCode, resultCode, data);	  
	}

	/**
    * Returns a callback that starts the upgrade when run.
    */  
	public UpgradeCallback getUpgradeCallback(){
		return mUpgradeCallback;
	}

	public IInAppBillingService getService(){
		return mUpgradeManager.getService();
	}


	/**
	 * Hook that does nothing by default; the listener calls it when the manager reports that the
	 * billing service is ready.
	 */
	protected void onServiceReady(IInAppBillingService service){

	}

	public void onPurchaseFinished(boolean hasBought){

		// do nothing it's already upgraded !
		if(hasBought && !isPro()){
			// The state is stored before the activity check, so the purchase is kept even when no
			// dialog can be shown.
			updateProState(hasBought);
			
			Activity activity = getActivity();
			if(activity == null) return;
			
	
			String msg = ResHelper.getResString(mContext, R.string.pro_upgradeMessage);
			
			MsgHelper.alert(activity, msg, new Runnable() {			
				@Override
				public void run() {
					restartActivity();	
				}
			});
		}
	}

	
	

	public void onProStateReceived(boolean isBought){

		// For example, if the stored value is true and the reported value is false, proChanged is
		// true, pro is revoked and the activity is recreated; equal values do nothing.
		boolean proChanged = isPro() != isBought;

		// either activation or deactivation of Pro
		if(proChanged ){
			
			updateProState(isBought);
			
			// new Handler() binds to the calling thread's Looper, so the restart runs after this
			// callback returns; that thread must have a Looper.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					restartActivity();	
				}
			});

			
		}		
	}

	
	

	public void onPurchaseAgain() {
		// do nothing it's already upgraded !
		if(!isPro()){

			// A repeated purchase is treated as ownership, so pro is granted even when there is no
			// activity to show the message.
			updateProState(true);
			
			Activity activity = getActivity();
			if(activity == null) return;
			
			String msg = ResHelper.getResString(mContext, R.string.pro_upgradeAgainMessage);

			MsgHelper.alert(activity, msg, new Runnable() {			
				@Override
				public void run() {
					restartActivity();	
				}
			});

		}	
	}



	

	/**
	 * Runnable returned by getUpgradeCallback; it holds the upgrader weakly, so keeping it does
	 * not keep the upgrader alive, and once the upgrader is collected run does nothing.
	 */
	static class UpgradeCallback implements Runnable {
		WeakReference<UpgraderBase> outerPtr;

		public UpgradeCallback(UpgraderBase outer){
			outerPtr = new WeakReference<UpgraderBase>(outer);
		}

		@Override
		public void run() {
			UpgraderBase outer = outerPtr.get();
			if(outer != null){
				outer.upgrade();	
			}
		}
	}

	/**
	 * Registered with the manager in setup; each event is forwarded only while the upgrader is
	 * still reachable.
	 */
	private static class UpgradeListenerImpl extends UpgradeManager.UpgradeListener {	

		WeakReference<UpgraderBase> outerPtr;

		public UpgradeListenerImpl(UpgraderBase outer){
			outerPtr = new WeakReference<UpgraderBase>(outer);
		}

		public void onServiceReady(IInAppBillingService service) {
			
			UpgraderBase outer = outerPtr.get();
			if(outer != null){
				outer.onServiceReady(service);		
			}	
		}

		public void onPurchaseFinished(boolean hasBought){
			LogHelper.log("onPurchaseFinished : " + hasBought);
			UpgraderBase outer = outerPtr.get();
			if(outer != null){
				outer.onPurchaseFinished(hasBought);		
			}				
		}

		public void onProStateReceived(boolean isBought){		     			

			LogHelper.log("onProStateReceived : " );			
			LogHelper.log("isPro : "+ isBought);
			
			UpgraderBase outer = outerPtr.get();
			if(outer != null){
				outer.onProStateReceived(isBought);		
			}						
		}

		@Override
		public void onPurchaseAgain() {
			UpgraderBase outer = outerPtr.get();
			if(outer != null){
				outer.onPurchaseAgain();		
			}						
		}

		@Override
		public void onPurchaseFailed() {
			UpgraderBase outer = outerPtr.get();
			
				
			if(outer != null){
				
				Activity activity = outer.getActivity();
				if(activity == null) return;
			
				// A failed purchase only shows a message; the pro state is left unchanged.
				String msg = ResHelper.getResString(outer.mContext, R.string.pro_failedPurchaseMessage);

				MsgHelper.alert(activity, msg);		
			}	
			
		}


	};



	/**
	 * Called only when the new value differs from isPro: each caller checks that before calling.
	 */
	protected abstract void updateProState(boolean isBought);

	protected abstract boolean isPro();


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void restartActivity(boolean force){
		// When force is true, the enable flag is ignored.
		if(!force && ! mEnableRestartActivity)
			return;
		
		Activity activity = getActivity();
		if(activity == null) return;
		
		// Activity.recreate requires Honeycomb, which is why both overloads carry TargetApi.
		mActivityPtr.get().recreate();

	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void restartActivity(){
		restartActivity(false);	
	}
	
	protected void forceRestartActivity(){
		restartActivity(true);	
	}
	

}
