/*
 * Carries the sending screen and an optional uniqueId in a bus event that the other screens act
 * on. The no-argument constructor leaves the context null.
 */
package com.telderel.event;

import android.content.Context;

//==================================================================================================
//     Closes the other screens. The sender (context) stays open, and so does the screen started
//     with the same "uniqueId" extra; uniqueId -1 closes every other screen.
//==================================================================================================
public class LogoutEvent
{
	private Context context;
	/**
	 * Stays -1 unless setUniqueId is called, so by default no screen is kept open because of its
	 * uniqueId.
	 */
	private int uniqueId = -1;

	public LogoutEvent()
	{
	}

	public LogoutEvent(Context context)
	{
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}

	public int getUniqueId()
	{
		return uniqueId;
	}

	public void setUniqueId(int uniqueId)
	{
		this.uniqueId = uniqueId;
	}
}
