/*
 * Holds a page of talks plus a flag saying whether more remain, both set by Gson.
 */
package com.telderel.domain;

import java.util.List;

//==================================================================================================
//     One page of new talks (Gson bean)
//==================================================================================================
public class TalkList
{
	private List<Talk> talkList;
	private boolean hasMoreTalks;

	public List<Talk> getTalkList()
	{
		return talkList;
	}

	/**
	 * This is false when the JSON omits the flag, since the field keeps its default.
	 */
	public boolean hasMoreTalks()
	{
		return hasMoreTalks;
	}
}
