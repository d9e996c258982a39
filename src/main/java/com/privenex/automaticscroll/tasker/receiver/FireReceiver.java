/*
 * Handles the plugin host's fire broadcast. It ignores any other action, runs the intent and its
 * bundle extra through BundleScrubber, and checks the bundle. Then it reads the stored action int
 * and either forces activation or stops sticky activation through ServerManager.
 */
package com.privenex.automaticscroll.tasker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.privenex.automaticscroll.server.ServerManager;
import com.privenex.automaticscroll.tasker.bundle.BundleScrubber;
import com.privenex.automaticscroll.tasker.bundle.PluginBundleManager;
import com.privenex.taflib.helpers.LogHelper;

public final class FireReceiver extends BroadcastReceiver
{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			LogHelper.log("FireReceiver FireReceiver");
			
			// Only the host's fire-setting action is handled; every other broadcast returns
			// without touching the extras.
			if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
			{
				return;
			}

			BundleScrubber.scrub(intent);

			final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
			BundleScrubber.scrub(bundle);
			
			// An invalid bundle is dropped silently, so a malformed setting neither starts nor
			// stops anything.
			if(!PluginBundleManager.isBundleValid(bundle))
				return;
			
      int action = bundle.getInt("com.privenex.automaticscroll.extra.INT_ACTION");
	    LogHelper.log("action " + action);
	    // Every value other than ACTION_ACTIVATE, not just ACTION_DEACTIVATE, takes the stop
	    // branch.
	    if(action == PluginBundleManager.ACTION_ACTIVATE)
	        ServerManager.forceActivate(context);
	    else
	        ServerManager.stopStickyActivation(context);
		}
}
