/*
 * Holds one notice row as public fields that Gson fills by name; date is kept as the server's text
 * and never parsed.
 */
package com.telderel.domain;

//==================================================================================================
//     A notice of the notice list (Gson bean)
//==================================================================================================
public class NoticeInfo
{
	public int noticeId;
	public String title;
	public String date;
}
