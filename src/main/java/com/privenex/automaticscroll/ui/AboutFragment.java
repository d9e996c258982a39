/*
 * About screen. onCreate caches the application context and casts the hosting activity to
 * IClientController. onCreateView inflates the layout, and initView wires the rate, contact,
 * legal, contributions and social buttons and stores mUpgradeBtn. onActivityCreated runs after the
 * view exists, so it can set the action bar title, fix RTL layout and attach the upgrade listener
 * to mUpgradeBtn. The host must implement IClientController and be an AppCompatActivity with a
 * support action bar.
 */
package com.privenex.automaticscroll.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.automaticscroll.App;
import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.logic.IClientController;
import com.privenex.automaticscroll.pro.ProHelper;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.FeedbackHelper;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MarketHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.ui.windows.WebDialog;

public class AboutFragment extends Fragment
{

	public static String TAG = AboutFragment.class.getSimpleName();
	private Context mContext;

	private IClientController mController;
	/**
	 * Assigned in initView during onCreateView and given its click listener later in
	 * onActivityCreated, so it is null before the view is created.
	 */
	Button mUpgradeBtn;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogHelper.log(TAG, "onCreate");
		// The application context, not the activity, serves resources, link opening and dialog
		// construction, so the listeners do not hold the activity.
		mContext = getActivity().getApplicationContext();
		init();
	}
	private void init()
	{
		this.setHasOptionsMenu(true);
		// A host activity that does not implement IClientController fails here with a
		// ClassCastException.
		mController = (IClientController) getActivity();
	}
	
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.uiAbout_windowTitle));
		
		// Applied to the whole inflated view tree, which only exists once onCreateView has
		// returned.
		ViewHelper.fixViewGroupRtl(mContext, getView());
		mUpgradeBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The upgrade flow is delegated to the hosting activity's controller rather than
				// handled in the fragment.
				mController.upgrader().upgrade();
			}
		});
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState)
	{
		View v  = inflater.inflate(R.layout.fragment_about, container, false);
		initView(v);
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Hides the activity's main menu group so that only the about menu items inflated next are
		// shown.
		menu.setGroupVisible(R.id.main_menu_group, false);
		inflater.inflate(R.menu.menu_about, menu);
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	  item.getItemId();
	  
		// No item is consumed here; selection falls through to the default handling.
		return super.onOptionsItemSelected(item);
	}
	

	private void initView(View v)
	{
		TextView appTitle = (TextView) v.findViewById(R.id.app_title);
		
		Button rateBtn = (Button) v.findViewById(R.id.rate);
		Button sendEmailBtn = (Button) v.findViewById(R.id.contact_us);
		Button legalBtn = (Button) v.findViewById(R.id.show_legal_notices);
		
		TextView versionV = (TextView) v.findViewById(R.id.tv_version);
		ImageView facebookImg = (ImageView) v.findViewById(R.id.social_facebook);
		ImageView gplusImg = (ImageView) v.findViewById(R.id.social_gplus);
		ImageView twitterImg = (ImageView) v.findViewById(R.id.social_twitter);

		mUpgradeBtn	= (Button) v.findViewById(R.id.upgrade);
		
		TextView developerTitleV = (TextView) v.findViewById(R.id.developer);

		Button contributionsBtn = (Button) v.findViewById(R.id.show_contributions);
		contributionsBtn.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View v)
        {
          showContributions();
        }
    });
		
		// The developer name is passed as a format argument to the uiAbout_developedBy string.
		developerTitleV.setText(mContext.getResources().getString(R.string.uiAbout_developedBy,
				"Sample Developer"));

		 
		// Prefixes the version name, e.g. "1.4" is displayed as "v1.4".
		versionV.setText("v" + AppHelper.getVersionName(mContext));
		 
		
		// Pro builds hide the upgrade button; its listener is still attached in onActivityCreated
		// but cannot be clicked.
		if(App.isPro())
		  mUpgradeBtn.setVisibility(View.GONE);
		// Each social icon opens a fixed address through IntentHelper, given without a scheme.
		facebookImg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				IntentHelper.openURL(mContext, "www.facebook.com/sampledeveloper");
			}
		});

		gplusImg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				IntentHelper.openURL(mContext, "plus.google.com/000000000000000000000");
			}
		});

		twitterImg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				IntentHelper.openURL(mContext, "twitter.com/sampledeveloper");
			}
		});
		rateBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MarketHelper.showProductPage(mContext);
			}
		});

		sendEmailBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The email uses the vendor address and the app title, which may differ between
				// free and pro builds.
				FeedbackHelper.showSendEmailView(mContext, App.VENDOR_EMAIL, ProHelper.getAppTitle(mContext));
			}
		});

		

		legalBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showLegalNotices();
			}
		});

	}
	 
	
	/**
	 * Shows the bundled contributions.html asset in a WebDialog, and only while the fragment still
	 * has an activity, since a click can arrive after detach.
	 */
	private void showContributions() 
	{
		String title = ResHelper.getResString(mContext, R.string.uiAbout_action_contributions);
		String resFile = "contributions.html";
		WebDialog wd = new WebDialog(mContext, title, resFile, WebDialog.SRC_TYPE_ASSET);
		Activity activity = getActivity();
		if(activity!= null)
		{
			wd.show(activity.getFragmentManager());
		}
	}
	
	/**
	 * Same flow as showContributions, but for the licenses.html asset.
	 */
	private void showLegalNotices()
	{
		String title = ResHelper.getResString(mContext, R.string.uiAbout_action_legalNotices);
		String resFile = "licenses.html";
	  
  	 	WebDialog wd = new WebDialog(mContext, title, resFile, WebDialog.SRC_TYPE_ASSET);
  	 	
		Activity activity = getActivity();
		if(activity!= null)
		{
  	 	  wd.show(activity.getFragmentManager());
  	 }
  }
}
