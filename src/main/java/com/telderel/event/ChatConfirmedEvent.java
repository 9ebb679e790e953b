/*
 * The talk ID is final, so one event always reports one read position; a new position needs a new
 * event.
 */
package com.telderel.event;

//==================================================================================================
//     The buddy has read the sent talks up to talkId
//==================================================================================================
public class ChatConfirmedEvent
{
	private final int talkId;

	public ChatConfirmedEvent(int talkId)
	{
		this.talkId = talkId;
	}

	public int getTalkId()
	{
		return talkId;
	}
}
