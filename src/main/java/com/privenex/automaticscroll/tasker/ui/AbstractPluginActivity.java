package com.privenex.automaticscroll.tasker.ui;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the plug-in's edit screen. As the Locale/Tasker plug-in convention has it, leaving by the
 * back key, Up or the save item keeps the edit; only the "don't save" item cancels it. The
 * subclass sets its result in finish() unless isCanceled().
 */
public abstract class AbstractPluginActivity extends Activity
{
	public static final int MENU_ID_SAVE = Menu.FIRST;
	public static final int MENU_ID_DONT_SAVE = Menu.FIRST + 1;

	private boolean mIsCanceled = false;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_ID_SAVE, Menu.NONE, android.R.string.ok)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_ID_DONT_SAVE, Menu.NONE, android.R.string.cancel)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int id = item.getItemId();
		if (id == MENU_ID_DONT_SAVE)
		{
			mIsCanceled = true;
			finish();
			return true;
		}
		if (id == MENU_ID_SAVE || id == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back keeps the edit. It finishes here: the platform's own back handling may move the task
	 * back without calling finish(), where the result is set.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
	}

	/** True when the user left with "don't save": the edit then returns no result. */
	protected boolean isCanceled()
	{
		return mIsCanceled;
	}
}
