/*
 * Carries a talk notice of one ActionType. The String constructor always builds a NEW notice from
 * comma-separated sender ids. The other constructor takes any type, and intValue is set afterwards
 * to name the talk for DELETE.
 */
package com.telderel.event;

import java.util.ArrayList;
import java.util.List;

//==================================================================================================
//     Talk notices: NEW talks arrived from the senders, a notice was READ, or the talk with key
//     intValue is to be DELETEd
//==================================================================================================
public class NoticeEvent
{
	public enum ActionType
	{
		NEW(0),
		READ(1),
		DELETE(2);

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

	private final ActionType eventType;
	/**
	 * Starts empty and stays empty unless the String constructor fills it. getSenders returns this
	 * list itself, not a copy.
	 */
	private final List<Integer> senders = new ArrayList<Integer>();
	private int intValue;

	public NoticeEvent(ActionType eventType)
	{
		this.eventType = eventType;
	}

	/**
	 * New talks arrived.
	 * @param senders sender member IDs separated by commas, e.g. "12,40"
	 */
	public NoticeEvent(String senders)
	{
		this.eventType = ActionType.NEW;
		if (senders != null) {
			for (String id : senders.split(",")) {
				// Blank fields are skipped, so "12, ,40" gives [12, 40] and a null string gives an
				// empty list. A non-numeric field makes parseInt throw NumberFormatException.
				if (id.trim().length() > 0) {
					this.senders.add(Integer.parseInt(id.trim()));
				}
			}
		}
	}

	public ActionType getEventType()
	{
		return eventType;
	}

	public List<Integer> getSenders()
	{
		return senders;
	}

	public int getIntValue()
	{
		return intValue;
	}

	public void setIntValue(int intValue)
	{
		this.intValue = intValue;
	}
}
