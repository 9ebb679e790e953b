/*
 * Wraps the saved MemberDetails in a bus event posted after the profile is stored. The details are
 * fixed at construction.
 */
package com.telderel.event;

import com.telderel.domain.MemberDetails;

//==================================================================================================
//     The logged-in member saved their profile
//==================================================================================================
public class MemberDetailsChangedEvent
{
	private final MemberDetails memberDetails;

	public MemberDetailsChangedEvent(MemberDetails memberDetails)
	{
		this.memberDetails = memberDetails;
	}
}
