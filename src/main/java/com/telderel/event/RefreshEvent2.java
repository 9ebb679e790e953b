package com.telderel.event;

//==================================================================================================
//     Asks the ttime list to open the writer (WRITE) or to reload (REFRESH)
//==================================================================================================
public class RefreshEvent2
{
	public enum EventType
	{
		WRITE,
		REFRESH
	}

	private final EventType eventType;

	public RefreshEvent2(EventType eventType)
	{
		this.eventType = eventType;
	}

	public EventType getEventType()
	{
		return eventType;
	}
}
