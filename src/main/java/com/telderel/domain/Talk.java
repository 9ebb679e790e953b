/*
 * Holds one delivered talk, parsed as an element of a TalkList, with its sender as a nested
 * MemberInfo. It has no setters, so it is read-only once Gson fills it.
 */
package com.telderel.domain;

//==================================================================================================
//     A talk as the server delivers it (Gson bean)
//     chatType: 0 text, 1 tap (proposal), 2 system message code
//     lang: language of the message when it differs from the sender's
//==================================================================================================
public class Talk
{
	private int chatId;
	private MemberInfo sender;
	private String message;
	private int chatType;
	/**
	 * createDate stays as server text; no date parsing happens here.
	 */
	private String createDate;
	private String lang;

	public int getChatId()
	{
		return chatId;
	}

	public MemberInfo getSender()
	{
		return sender;
	}

	public String getMessage()
	{
		return message;
	}

	public int getChatType()
	{
		return chatType;
	}

	public String getCreateDate()
	{
		return createDate;
	}

	public String getLang()
	{
		return lang;
	}
}
