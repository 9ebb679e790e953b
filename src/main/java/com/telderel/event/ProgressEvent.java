/*
 * An immutable bus event. It is meant for the receiver whose class equals targetClass, which shows
 * its progress view when visible is true and hides it otherwise.
 */
package com.telderel.event;

//==================================================================================================
//     Shows or hides the progress view of the screen or fragment of the target class
//==================================================================================================
public class ProgressEvent
{
	private final Class<?> targetClass;
	private final boolean visible;

	public ProgressEvent(Class<?> targetClass, boolean visible)
	{
		this.targetClass = targetClass;
		this.visible = visible;
	}

	public Class<?> getTargetClass()
	{
		return targetClass;
	}

	public boolean isVisible()
	{
		return visible;
	}
}
