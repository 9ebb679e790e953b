/*
 * Keeps a process-wide count of started screens through the activity lifecycle callbacks.
 * isAppVisible reads the count statically, so callers need no tracker instance.
 */
package com.telderel.global;

import android.app.Activity;
import android.os.Bundle;

/**
 * Counts the started screens, so services can tell whether the user is looking at the app.
 */
public class AppVisibilityTracker implements android.app.Application.ActivityLifecycleCallbacks
{
	private static int startedCount = 0;

	public AppVisibilityTracker()
	{
		// One tracker is registered per app start; nothing is started yet.
		startedCount = 0;
	}

	public static boolean isAppVisible()
	{
		return startedCount > 0;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		// When one screen opens another, the new screen starts before the old one stops, so the
		// count stays above zero during the switch.
		startedCount++;
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		// The guard keeps the count at zero or above if a stop arrives without a matching counted
		// start.
		if (startedCount > 0)
		{
			startedCount--;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
	}
}
