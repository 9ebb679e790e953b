/*
 * Carries whether one ad or all ads finished loading. state has no getter, so a receiver learns
 * only that the event arrived.
 */
package com.telderel.event;

//==================================================================================================
//     An ad of the app's ad list has loaded (one, or the whole list)
//==================================================================================================
public class AdLoadedEvent
{
	public enum AdLoadState
	{
		LOADED_ONE,
		LOADED_ALL
	}

	private final AdLoadState state;

	public AdLoadedEvent(AdLoadState state)
	{
		this.state = state;
	}
}
