package com.telderel.domain;

//==================================================================================================
//     A message on a ttime, with its sender
//==================================================================================================
public class TtimeMessage
{
	private MemberInfo sender;

	public MemberInfo getSender()
	{
		return sender;
	}
}
