/*
 * Carries a screen class, and isSameObject lets a receiver check whether the event is meant for
 * it.
 */
package com.telderel.event;

//==================================================================================================
//     Posted by a screen to itself, to run work after it has been set up
//==================================================================================================
public class ActivityEvent
{
	private final Class<?> target;

	public ActivityEvent(Class<?> target)
	{
		this.target = target;
	}

	public boolean isSameObject(Class<?> cls)
	{
		// A null target never matches, not even a null cls.
		return target != null && target.equals(cls);
	}
}
