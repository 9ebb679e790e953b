/*
 * Callback for a member details request, with errors delivered as a LastError.
 */
package com.telderel.listener;

import com.telderel.domain.LastError;
import com.telderel.domain.MemberDetails;

public interface MemberDetailsListener
{
	void onGetMemberDetails(MemberDetails memberDetails);

	void onError(LastError lastError);
}
