/*
 * A bus event with one EventType fixed at construction. The ttime list opens its writer on WRITE
 * and reloads on REFRESH.
 */
package com.telderel.event;

//==================================================================================================
//     Asks the ttime list to open the writer (WRITE) or to reload (REFRESH)
//==================================================================================================
public class TtimeRefreshEvent
{
	public enum EventType
	{
		WRITE,
		REFRESH
	}

	private final EventType eventType;

	public TtimeRefreshEvent(EventType eventType)
	{
		this.eventType = eventType;
	}

	public EventType getEventType()
	{
		return eventType;
	}
}
