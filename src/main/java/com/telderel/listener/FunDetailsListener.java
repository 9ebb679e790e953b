/*
 * Callback that receives the details of one Fun after a server call.
 */
package com.telderel.listener;

import com.telderel.domain.Fun;

public interface FunDetailsListener
{
	/**
	 * @param fun null when the call failed
	 */
	void onGetFunDetails(Fun fun);
}
