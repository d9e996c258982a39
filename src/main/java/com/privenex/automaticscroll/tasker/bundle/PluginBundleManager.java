package com.privenex.automaticscroll.tasker.bundle;

import android.content.Context;
import android.os.Bundle;

import com.privenex.taflib.helpers.LogHelper;

/**
 * The plug-in bundle the host stores and hands back: one int, the action, under
 * BUNDLE_EXTRA_INT_ACTION.
 */
public final class PluginBundleManager
{
	private static final String TAG = PluginBundleManager.class.getSimpleName();

	private static final String BUNDLE_EXTRA_INT_ACTION = "com.privenex.automaticscroll.extra.INT_ACTION";

	public static final int ACTION_ACTIVATE = 1;
	public static final int ACTION_DEACTIVATE = 2;

	private PluginBundleManager()
	{
	}

	/** True for a bundle holding exactly one key, the action, with a known int value. */
	public static boolean isBundleValid(final Bundle bundle)
	{
		if (null == bundle)
			return false;

		if (bundle.keySet().size() != 1)
		{
			LogHelper.log(TAG, "bundle must hold exactly one key, holds " + bundle.keySet());
			return false;
		}

		Object action = bundle.get(BUNDLE_EXTRA_INT_ACTION);
		if (!(action instanceof Integer))
		{
			LogHelper.log(TAG, "bundle has no int " + BUNDLE_EXTRA_INT_ACTION);
			return false;
		}

		int value = (Integer) action;
		if (value != ACTION_ACTIVATE && value != ACTION_DEACTIVATE)
		{
			LogHelper.log(TAG, "unknown action " + value);
			return false;
		}
		return true;
	}

	public static Bundle generateBundle(final Context context, final int action)
	{
		final Bundle result = new Bundle();
		result.putInt(BUNDLE_EXTRA_INT_ACTION, action);
		return result;
	}
}
