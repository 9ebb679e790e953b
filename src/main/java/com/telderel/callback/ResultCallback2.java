/*
 * Implementations get one Result per call and check its success flag and reason.
 */
package com.telderel.callback;

import com.telderel.domain.Result;

/**
 * Answer of a server call; also used for local results built the same way.
 */
public interface ResultCallback2
{
	void onResult(Result result);
}
