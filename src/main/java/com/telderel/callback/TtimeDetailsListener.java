/*
 * Single-method listener for a fetched Ttime; implementations must handle null.
 */
package com.telderel.callback;

import com.telderel.domain.Ttime;

public interface TtimeDetailsListener
{
	/**
	 * @param ttime null when the call failed
	 */
	void onGetTtimeDetails(Ttime ttime);
}
