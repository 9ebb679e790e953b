/*
 * Carries one list change for one screen class. Receivers check isSameObject against their own
 * class, then read the action type and, for partial changes, the start position and row count.
 */
package com.telderel.event;

//==================================================================================================
//     Rows of a screen's list changed; posted by the screen to itself
//==================================================================================================
public class ListChangedEvent
{
	/**
	 * Each constant's type number equals its declaration order, 0 to 3.
	 */
	public enum ActionType
	{
		RELOADED(0),
		INSERTED(1),
		CHANGEED(2),
		DELETED(3);

		private final int type;

		ActionType(int type)
		{
			this.type = type;
		}

		public int getType()
		{
			return type;
		}
	}

	private final Class<?> target;
	private final ActionType eventType;
	/**
	 * fromPosition and itemCount stay 0 unless set, so a RELOADED event needs neither.
	 */
	private int fromPosition;
	private int itemCount;

	public ListChangedEvent(Class<?> target, ActionType eventType)
	{
		this.target = target;
		this.eventType = eventType;
	}

	public boolean isSameObject(Class<?> cls)
	{
		// A null target never matches, so an event built without a class reaches no screen through
		// this check.
		return target != null && target.equals(cls);
	}

	public ActionType getEventType()
	{
		return eventType;
	}

	public int getFromPosition()
	{
		return fromPosition;
	}

	public void setFromPosition(int fromPosition)
	{
		this.fromPosition = fromPosition;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}
