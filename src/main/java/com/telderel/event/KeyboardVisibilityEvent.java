/*
 * Carries whether the soft keyboard became visible. The flag is final and has no getter, so a
 * receiver can act only on the event's arrival.
 */
package com.telderel.event;

//==================================================================================================
//     The soft keyboard was shown or hidden
//==================================================================================================
public class KeyboardVisibilityEvent
{
	private final boolean visible;

	public KeyboardVisibilityEvent(boolean visible)
	{
		this.visible = visible;
	}
}
