/*
 * Keeps the title, file and source type only in the fragment's arguments, so they survive when the
 * framework recreates the dialog through the no-argument constructor. onCreateDialog turns the
 * arguments into a URL, loads it into a new WebView and wraps that view in an AlertDialog. show
 * adds the fragment under TAG.
 */
package com.privenex.taflib.ui.windows;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.privenex.taflib.R;
import com.privenex.taflib.helpers.LogHelper;

/**
 * A dialog with a title, a WebView showing a page and a close button. With SRC_TYPE_ASSET the
 * page is a file in the app's assets; any other source type takes the file as a URL.
 */
public class WebDialog extends DialogFragment
{
	/**
	 * Also the fragment tag used by show, so findFragmentByTag(TAG) finds a shown dialog.
	 */
	public static final String TAG = WebDialog.class.getSimpleName();

	public static final int SRC_TYPE_ASSET = 1;

	private static final String ARG_TITLE = "title";
	private static final String ARG_FILE = "file";
	private static final String ARG_SRC_TYPE = "srcType";
	/**
	 * Android serves the app's assets under this URL prefix, so an asset path such as help.html
	 * becomes a loadable URL.
	 */
	private static final String ASSET_URL_PREFIX = "file:///android_asset/";

	/** Used by the framework when it recreates the dialog; the arguments hold the page. */
	public WebDialog()
	{
	}

	/** The context is not kept: the dialog is built on the activity it is shown in. */
	public WebDialog(Context context, String title, String file, int srcType)
	{
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_FILE, file);
		args.putInt(ARG_SRC_TYPE, srcType);
		setArguments(args);
	}

	private String getUrl()
	{
		Bundle args = getArguments();
		String file = args.getString(ARG_FILE);
		// A missing source type reads as 0, so it counts as a URL.
		if(args.getInt(ARG_SRC_TYPE) == SRC_TYPE_ASSET)
			return ASSET_URL_PREFIX + file;
		return file;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String url = getUrl();
		LogHelper.log(TAG, "onCreateDialog " + url);
		// Built on the current activity rather than a stored context, so it also matches the
		// activity after recreation.
		WebView webView = new WebView(getActivity());
		webView.loadUrl(url);
		// The close button has no listener; AlertDialog dismisses itself on any button press.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(ARG_TITLE))
				.setView(webView)
				.setPositiveButton(R.string.tafWebDialog_close, null)
				.create();
	}

	public void show(FragmentManager fm)
	{
		show(fm, TAG);
	}
}
