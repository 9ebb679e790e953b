/*
 * Parses a notice push payload with getInstance and exposes its text, the login-only flag and the
 * push ID through read-only getters.
 */
package com.telderel.domain;

import com.google.gson.Gson;

//==================================================================================================
//     Contents of a "notice" push message (Gson bean)
//     login: show it only to a logged-in member; push_id: ID of the push message
//==================================================================================================
public class NoticeMessage
{
	private String contents;
	private boolean login;
	/**
	 * Gson maps the JSON key push_id to this field by its exact name, so renaming the field breaks
	 * parsing.
	 */
	private int push_id;

	/**
	 * @return null when json is empty or not a notice message
	 */
	public static NoticeMessage getInstance(String json)
	{
		try {
			return new Gson().fromJson(json, NoticeMessage.class);
		} catch (Exception e) {
			return null;
		}
	}

	public String getContents()
	{
		return contents;
	}

	public boolean isLogin()
	{
		return login;
	}

	public int getPush_id()
	{
		return push_id;
	}
}
