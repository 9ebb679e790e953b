package com.common.helpers.fixes;

/**
 * Work-arounds for platform bugs, applied once at start.
 */
public class AndroidBugFixes
{
	/**
	 * No work-around is needed on the platform versions the app runs on (API 16 and later).
	 */
	public static void apply()
	{
	}
}
