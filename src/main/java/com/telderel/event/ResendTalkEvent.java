/*
 * Carries the failed TalkInfo from the tapped row to the screen that offers to resend or remove
 * it. The talk is fixed at construction.
 */
package com.telderel.event;

import com.telderel.domain.TalkInfo;

//==================================================================================================
//     A failed talk was tapped to be resent or removed
//==================================================================================================
public class ResendTalkEvent
{
	private final TalkInfo talkInfo;

	public ResendTalkEvent(TalkInfo talkInfo)
	{
		this.talkInfo = talkInfo;
	}

	public TalkInfo getTalkInfo()
	{
		return talkInfo;
	}
}
