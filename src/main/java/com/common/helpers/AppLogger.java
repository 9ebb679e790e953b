/*
 * Writes debug and error lines under one fixed tag, building each message with String.format only
 * when arguments are given.
 */
package com.common.helpers;

import android.util.Log;

/**
 * The app's logger. Messages are String.format patterns with their arguments; the tag is the one
 * the developer settings raise with "setprop log.tag.TeldeRel".
 */
public class AppLogger
{
	public static final String TAG = "TeldeRel";

	public void d(final String format, final Object... args)
	{
		// Debug lines are dropped unless the tag is loggable at DEBUG, so their formatting is
		// skipped too.
		if(Log.isLoggable(TAG, Log.DEBUG))
		{
			Log.d(TAG, format(format, args));
		}
	}

	public void e(final String format, final Object... args)
	{
		Log.e(TAG, format(format, args));
	}

	/**
	 * A pattern that doesn't match its arguments is logged as it is, so logging never throws.
	 */
	private static String format(final String format, final Object... args)
	{
		if(format == null)
		{
			return "null";
		}
		// With no arguments the pattern is returned untouched, so a literal "%" never reaches
		// String.format.
		if(args == null || args.length == 0)
		{
			return format;
		}
		try
		{
			return String.format(format, args);
		}
		catch(final Exception e)
		{
			return format;
		}
	}
}
