package com.common.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicInteger;

public class UiHelper
{

	/**
	 * Id source before API 17. It starts at 1 and wraps back to 1, so it never hands out 0 or a
	 * negative id.
	 */
	private static final AtomicInteger nextId = new AtomicInteger(1);
	private static int lastId = -1;

	/**
	 * Any exception is swallowed so the caller continues.
	 */
	public static void fixAndroidBugs()
	{
		try
		{
			com.common.helpers.fixes.AndroidBugFixes.apply();
		}
		catch(final Exception e)
		{}
	}

	public static Toast showToast(final Context context, final int resId, final int duration)
	{
		final Toast toast = Toast.makeText(context, resId, duration);
		toast.show();
		return toast;
	}

	public static Toast showToast(final Context context, final CharSequence txt, final int duration)
	{
		final Toast toast = Toast.makeText(context, txt, duration);
		toast.show();
		return toast;
	}

	/**
	 * Static method to show an {@link AlertDialog} with specified title, messages, listeners and texts.
	 *
	 * @param context
	 *            - The context to create the dialog
	 * @param title
	 *            - The title of the dialog, if it is null, then the title will not be shown
	 * @param msg
	 *            - The text message (can be HTML) to be shown in the dialog
	 * @param positiveClickListener
	 *            - The {@link OnClickListener} to be invoked when positive button clicked
	 * @param negativeClickListener
	 *            - The {@link OnClickListener} to be invoked when negative button clicked
	 * @param neutralClickListener
	 *            - The {@link OnClickListener} to be invoked when neutral button clicked
	 * @param positiveText
	 *            - The text to be shown on the positive button
	 * @param negativeText
	 *            - The text to be shown on the negative button, if it is null, then the negative button will not be shown
	 * @param neutralText
	 *            - The text to be shown on the neutral button, if it is null, then the neutral button will not be shown
	 * @return the {@link AlertDialog} created
	 */
	public static AlertDialog showAlertDialog(final Context context, final String title, final String msg, final OnClickListener positiveClickListener,
	        final OnClickListener negativeClickListener, final OnClickListener neutralClickListener, final String positiveText, final String negativeText,
	        final String neutralText)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if(title != null)
		{
			builder.setTitle(title);
		}
		if(negativeText != null)
		{
			builder.setNegativeButton(negativeText, negativeClickListener);
		}
		if(neutralText != null)
		{
			builder.setNeutralButton(neutralText, neutralClickListener);
		}
		// The positive button is always added. msg goes through Html.fromHtml, so a literal '<' or
		// '&' in plain text is read as markup.
		builder.setMessage(Html.fromHtml(msg)).setPositiveButton(positiveText, positiveClickListener);
		final AlertDialog dialog = builder.show();
		// The message view exists only after show(), so this lookup must come after it.
		final TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
		messageText.setMovementMethod(LinkMovementMethod.getInstance()); // this is so links can be clickable
		return dialog;
	}

	/**
	 * No-op listener for buttons that should only dismiss the dialog.
	 */
	public static OnClickListener EMPTY_LISTENER = new OnClickListener()
	{
		@Override
		public void onClick(final DialogInterface dialog, final int which)
		{
		}
	};

	public static AlertDialog showAlertDialog(final Context context, final String title, final String msg, final OnClickListener positiveClickListener,
	        final OnClickListener negativeClickListener, final String positiveText, final String negativeText)
	{
		return showAlertDialog(context, title, msg, positiveClickListener, negativeClickListener, null, positiveText, negativeText, null);
	}

	public static AlertDialog showAlertDialog(final Context context, final int titleId, final String msg, final OnClickListener positiveClickListener,
	        final OnClickListener negativeClickListener, final int positiveTextId, final int negativeTextId)
	{
		final String title = context.getString(titleId);
		return showAlertDialog(context, title, msg, positiveClickListener, negativeClickListener, positiveTextId, negativeTextId);
	}

	public static AlertDialog showAlertDialog(final Context context, final String title, final String msg, final OnClickListener positiveClickListener,
	        final OnClickListener negativeClickListener, final int positiveTextId, final int negativeTextId)
	{
		String negativeText = null;
		// -1 means no negative button.
		if(negativeTextId != -1)
		{
			negativeText = context.getString(negativeTextId);
		}
		return showAlertDialog(context, title, msg, positiveClickListener, negativeClickListener, context.getString(positiveTextId), negativeText);
	}

	public static AlertDialog showAlertDialog(final Context context, final int titleId, final int msgId, final OnClickListener positiveClickListener,
	        final OnClickListener negativeClickListener, final int positiveTextId, final int negativeTextId)
	{
		return showAlertDialog(context, context.getString(titleId), context.getString(msgId), positiveClickListener, negativeClickListener, positiveTextId,
		        negativeTextId);
	}

	public static AlertDialog showCustomDialog(final Context c, final String title, final String msg, final View customView,
	        final OnClickListener positiveClickListener, final OnClickListener negativeClickListener, final int positiveText, final int negativeText)
	{
		final AlertDialog.Builder b = new AlertDialog.Builder(c);
		if(title != null)
		{
			b.setTitle(title);
		}
		if(msg != null)
		{
			b.setMessage(msg);
		}

		b.setView(customView);
		b.setPositiveButton(positiveText, positiveClickListener);
		// With no negative button, back and outside touches do not close the dialog; only the
		// positive button does.
		if(negativeText == -1)
		{
			b.setCancelable(false);
		}
		else
		{
			b.setNegativeButton(negativeText, negativeClickListener);
		}
		return b.show();
	}

	public static AlertDialog showCustomDialog(final Context c, final int titleId, final int msgId, final View customView,
	        final OnClickListener positiveClickListener, final OnClickListener negativeClickListener, final int positiveText, final int negativeText)
	{

		String title = null;
		// A resource id of 0 means no title or message.
		if(titleId != 0)
		{
			title = c.getString(titleId);
		}
		String msg = null;
		if(msgId != 0)
		{
			msg = c.getString(msgId);
		}

		return showCustomDialog(c, title, msg, customView, positiveClickListener, negativeClickListener, positiveText, negativeText);
	}

	public static void setTransparentDialog(final Activity a, final int width, final int height)
	{
		// Sets the dim flag, then dimAmount 0 makes the dim invisible. alpha 1 keeps the window
		// content fully opaque.
		a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		final WindowManager.LayoutParams params = a.getWindow().getAttributes();
		params.alpha = 1.0f;
		params.dimAmount = 0.0f;
		a.getWindow().setAttributes(params);
		a.getWindow().setLayout(width, height);
	}

	public static boolean isMainThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	@SuppressLint("NewApi")
	public static int generateViewId()
	{
		int id;
		// View.generateViewId exists only from API 17. Below that, the same scheme runs on the
		// local counter.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			for(;;)
			{
				id = nextId.get();
				int newValue = id + 1;
				// wrap around before reaching the id range reserved for generated resources
				if(newValue > 0x00FFFFFF)
				{
					newValue = 1;
				}
				// If another thread moved the counter first, the loop retries, so concurrent
				// callers never get the same id before a wrap.
				if(nextId.compareAndSet(id, newValue))
				{
					break;
				}
			}
		}
		else
		{
			id = View.generateViewId();
		}
		return id;
	}
}
