/*
 * Single-method callback for a fetched Ttime list; implementations must handle null.
 */
package com.telderel.callback;

import com.telderel.domain.Ttime;

import java.util.List;

public interface TtimeListCallback
{
	/**
	 * @param ttimeList null when the call failed
	 */
	void onGetTtimeList(List<Ttime> ttimeList);
}
