package com.privenex.automaticscroll.tasker.bundle;

import android.content.Intent;
import android.os.Bundle;

import com.privenex.taflib.helpers.LogHelper;

/**
 * Guards against a host sending a bundle that holds a class this app can't load: reading any key
 * of such a bundle throws. A bundle that throws is cleared.
 */
public final class BundleScrubber
{
	private static final String TAG = BundleScrubber.class.getSimpleName();

	private BundleScrubber()
	{
	}

	/** @return true when the intent's extras had to be dropped */
	public static boolean scrub(final Intent intent)
	{
		if (null == intent)
			return false;

		try
		{
			final Bundle extras = intent.getExtras();
			if (extras != null)
				readAll(extras);
			return false;
		}
		catch (final RuntimeException e)
		{
			LogHelper.log(TAG, "intent extras scrubbed: " + e);
			intent.replaceExtras((Bundle) null);
			return true;
		}
	}

	/** @return true when the bundle had to be cleared */
	public static boolean scrub(final Bundle bundle)
	{
		if (null == bundle)
			return false;

		try
		{
			readAll(bundle);
			return false;
		}
		catch (final RuntimeException e)
		{
			LogHelper.log(TAG, "bundle scrubbed: " + e);
			bundle.clear();
			return true;
		}
	}

	/** Reads every value, so a value that can't be unparcelled throws here. */
	private static void readAll(final Bundle bundle)
	{
		for (String key : bundle.keySet())
			bundle.get(key);
	}
}
