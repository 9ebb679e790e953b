/*
 * Callback that receives the MemberInfo list from a member list request.
 */
package com.telderel.listener;

import com.telderel.domain.MemberInfo;

import java.util.List;

public interface MemberListCallback
{
	/**
	 * @param members null when the call failed
	 */
	void onGetMemberList(List<MemberInfo> members);
}
