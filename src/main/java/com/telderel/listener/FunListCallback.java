/*
 * Callback for a Fun list request; a failure can also arrive through onError with a LastError.
 */
package com.telderel.listener;

import com.telderel.domain.Fun;
import com.telderel.domain.LastError;

import java.util.List;

public interface FunListCallback
{
	/**
	 * @param funs null when the call failed
	 */
	void onGetFunList(List<Fun> funs);

	void onError(LastError lastError);
}
