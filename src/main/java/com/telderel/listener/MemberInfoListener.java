/*
 * Callback that receives one MemberInfo from a server call.
 */
package com.telderel.listener;

import com.telderel.domain.MemberInfo;

public interface MemberInfoListener
{
	/**
	 * @param memberInfo null when the call failed
	 */
	void onGetMemberInfo(MemberInfo memberInfo);
}
