/*
 * A bus event naming the list class that should open its search. Receivers compare targetClass
 * with their own class.
 */
package com.telderel.event;

//==================================================================================================
//     Asks the list of the target class to open its search
//==================================================================================================
public class SearchEvent
{
	private final Class<?> targetClass;

	public SearchEvent(Class<?> targetClass)
	{
		this.targetClass = targetClass;
	}

	public Class<?> getTargetClass()
	{
		return targetClass;
	}
}
