/*
 * Carries an emoji panel action to listeners: the type says pick or backspace, and emojicon holds
 * the picked emoji.
 */
package com.telderel.event;

import com.rockerhieu.emojicon.emoji.Emojicon;

//==================================================================================================
//     An emoji was picked, or backspace pressed, on the emoji panel
//==================================================================================================
public class EmojiconEvent
{
	public enum EmojiconEventType
	{
		EmojiconClicked,
		EmojiconBackspaceClicked
	}

	private final EmojiconEventType eventType;
	private final Emojicon emojicon;

	/**
	 * Nothing here checks emojicon for null, so a receiver gets whatever the sender passed, null
	 * included.
	 */
	public EmojiconEvent(EmojiconEventType eventType, Emojicon emojicon)
	{
		this.eventType = eventType;
		this.emojicon = emojicon;
	}

	public EmojiconEventType getEventType()
	{
		return eventType;
	}

	public Emojicon getEmojicon()
	{
		return emojicon;
	}
}
