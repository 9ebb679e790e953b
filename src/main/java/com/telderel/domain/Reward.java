/*
 * Collects the member ID, Android ID and emulator flag through setters and gives them out only as
 * JSON from toJsonString. While androidId is null, Gson leaves it out of that JSON.
 */
package com.telderel.domain;

import com.google.gson.Gson;

//==================================================================================================
//     Install reward information handed to the reward partner (Gson bean)
//==================================================================================================
public class Reward
{
	private int memberId;
	private String androidId;
	private boolean emulator;

	public void setMemberId(int memberId)
	{
		this.memberId = memberId;
	}

	public void setAndroidId(String androidId)
	{
		this.androidId = androidId;
	}

	public void setEmulator(boolean emulator)
	{
		this.emulator = emulator;
	}

	public String toJsonString()
	{
		return new Gson().toJson(this);
	}
}
