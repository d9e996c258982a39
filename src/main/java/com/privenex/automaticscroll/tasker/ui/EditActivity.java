/*
 * Plugin configuration screen. onCreate restores the previously saved action from the host's
 * bundle extra into two radio buttons. finish turns the chosen action into a result bundle plus a
 * short blurb for the host. finish reads mActivateBtn, so it relies on onCreate having assigned
 * the radio fields first.
 */
package com.privenex.automaticscroll.tasker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;

import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.tasker.bundle.BundleScrubber;
import com.privenex.automaticscroll.tasker.bundle.PluginBundleManager;

public final class EditActivity extends AbstractPluginActivity
{

		/**
		 * Both fields are looked up in onCreate after setContentView; finish only reads
		 * mActivateBtn.
		 */
		RadioButton mActivateBtn;
		RadioButton mDeactivateBtn;
		
		@Override
		protected void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			BundleScrubber.scrub(getIntent());

			final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
			BundleScrubber.scrub(localeBundle);

			
			setContentView(R.layout.tasker_main);

			mActivateBtn = (RadioButton)findViewById(R.id.radio_activate);
			mDeactivateBtn = (RadioButton)findViewById(R.id.radio_deactivate);
			// The bundle is applied only on a fresh start; when savedInstanceState is non-null it
			// is not consulted at all.
			if (null == savedInstanceState)
			{
				// If the bundle is absent or invalid, neither button is checked here and the
				// layout's own state stays.
				if (PluginBundleManager.isBundleValid(localeBundle))
				{
					int action = localeBundle.getInt("com.privenex.automaticscroll.extra.INT_ACTION");
					// Any stored value other than ACTION_ACTIVATE checks the deactivate button.
					if(action == PluginBundleManager.ACTION_ACTIVATE)
						mActivateBtn.setChecked(true);
					else 
						mDeactivateBtn.setChecked(true);
				}
			}
			
		}

		
		@Override
		public void finish()
		{
			
			// A canceled edit sets no result, but super.finish still runs below.
			if (!isCanceled())
			{
        int action = PluginBundleManager.ACTION_ACTIVATE;
				// Deactivate is chosen whenever activate is unchecked, so a screen with neither
				// button checked saves ACTION_DEACTIVATE.
				if(!mActivateBtn.isChecked())
          action = PluginBundleManager.ACTION_DEACTIVATE;
				
				final Intent resultIntent = new Intent();
				
				final Bundle resultBundle = PluginBundleManager.generateBundle(getApplicationContext(), action);
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

				/*
				 * The blurb is concise status text to be displayed in the host's UI.
				 */
				final String blurb = generateBlurb(getApplicationContext(), action);
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
				
				setResult(RESULT_OK, resultIntent);
			}

			super.finish();
		}

		/**
		 * Generate a concise blurb to be displayed in the host's UI
		 */
		/* package */
		static String generateBlurb(final Context context, final int action)
		{
			context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);
		  // The blurb is the scrub label, a space, then the activate or deactivate label, e.g.
		  // "<scrub text> <activate text>".
		  String blurb = context.getResources().getString(R.string.tasker_scrub);
      String actionMsg; 
      if(action == PluginBundleManager.ACTION_ACTIVATE)
          actionMsg = context.getResources().getString(R.string.tasker_config_activate);
      else 
          actionMsg = context.getResources().getString(R.string.tasker_config_deactivate);
          
      
      blurb = blurb + " " + actionMsg;
        

			return blurb;
		}
}
