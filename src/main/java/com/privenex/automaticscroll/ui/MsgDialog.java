/*
 * Static helpers that show themed AlertDialogs. Each show method posts the dialog building to a
 * Handler on the main looper, so callers may be on any thread. Exceptions raised while preparing
 * or posting are logged instead of propagated. Those thrown later inside the posted Runnable are
 * outside that try. The typed shortcuts all end in the five-argument alert, which picks a title
 * and icon by type and installs one positive button.
 */
package com.privenex.automaticscroll.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.privenex.automaticscroll.R;
import com.privenex.automaticscroll.pro.ProHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ThemeHelper;

public class MsgDialog
{

	/**
	 * Only ERROR, APP and IMPORTANT change the title and icon; INFO, WARNING and SUCCESS keep the
	 * app title and the -1 icon value.
	 */
	enum AlertType
	{
		APP, INFO, WARNING, ERROR, SUCCESS, IMPORTANT,
	}
	
	/**
	 * Yes/No confirmation: No dismisses with a null listener, and Yes runs okCallback only when it
	 * is non-null.
	 */
	public static void confirm(final Activity activity, final String message, final Runnable okCallback)
	{
		try
		{
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				String title = activity.getResources().getString(R.string.msg_confirm_title);
			
			  // The dialog theme is resolved from the current theme's customDialog attribute, as
			  // createDialog does.
			  int resId = ThemeHelper.getResourceId(activity, R.attr.customDialog);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, resId);
				
				builder.setIcon(R.drawable.ic_alert_warning_small);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setNegativeButton(R.string.no, null);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (okCallback != null)
							okCallback.run();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				
			}
		});
		}
		catch(Exception e)
		{
			// Only covers creating the Handler and posting; the Runnable runs later, outside this
			// block.
			LogHelper.logx(e);
		}
	}

	public static void alertError(final Activity activity, final String message)
	{
		alert(AlertType.ERROR, activity, message);
	}

	public static void alertError(final Activity activity, final String message, final String btnCaption,
			final Runnable btnCallback)
	{
		alert(AlertType.ERROR, activity, message, btnCaption, btnCallback);
	}

	public static void alertImportant(final Activity activity, final String message)
	{
		alert(AlertType.IMPORTANT, activity, message);
	}

	public static void alertAppMsg(final Activity activity, final String message)
	{
		alert(AlertType.APP, activity, message);
	}

	public static void alert(final AlertType type, final Activity activity, final String message)
	{
		alert(type, activity, message, null, null);
	}

	public static void alert(final AlertType type, final Activity activity, final String message,
			final String btnCaption, final Runnable btnCallback)
	{
		try
		{
			String title = ProHelper.getAppTitle(activity);
			// -1 is kept as the icon for types that set no icon and is passed unchanged to
			// setIcon.
			int iconRes = -1;
			if (type == AlertType.ERROR)
			{
				title = activity.getResources().getString(R.string.msg_error_title);
				iconRes = R.drawable.ic_alert_error_small;
			}
			else if (type == AlertType.APP)
			{
				title = ProHelper.getAppTitle(activity);
				iconRes = R.mipmap.ic_launcher;
			}
			if (type == AlertType.IMPORTANT)
			{
				title = activity.getResources().getString(R.string.msg_important_title);
				iconRes = R.drawable.ic_alert_info_small;
			}
			
			// Copies into finals so the anonymous Runnable can capture them.
			final String finalTitle = title;
			final int finalIconRes = iconRes;
			Handler mainHandler = new Handler(Looper.getMainLooper());
			
			mainHandler.post(new Runnable()
			{
			
				public void run()
				{
			
					AlertDialog.Builder builder = createDialog(activity, finalTitle, message, finalIconRes);
					String _btnCaption = btnCaption;
					// A null caption falls back to the platform's OK string.
					if (_btnCaption == null)
						_btnCaption = activity.getString(android.R.string.ok);
					// Replaces the default positive button that createDialog installed, so only
					// this one, with its callback, is shown.
					builder.setPositiveButton(_btnCaption, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (btnCallback != null)
								btnCallback.run();
						}
					});
					
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}
		catch(Exception e)
		{
			LogHelper.logx(e);
		}
	}
	
	/**
	 * Create a themed alert dialog builder
	 */
	public static AlertDialog.Builder createDialog(Activity context, String title, String msg, int iconId)
	{
		// Builds a themed builder with a default positive button carrying no listener; callers may
		// replace that button before create.
		int resId = ThemeHelper.getResourceId(context, R.attr.customDialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(context, resId) ;
		

		builder.setIcon(iconId);
		builder.setTitle(title);
		
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.tafDialog_ok, null);

		return builder;
	}
}
