/*
 * Carries the member's current MemberDetails as a bus event. getMemberDetails returns the
 * reference given at construction as it is, so every receiver shares that one object.
 */
package com.telderel.event;

import com.telderel.domain.MemberDetails;

//==================================================================================================
//     The logged-in member's details changed (e.g. the default photo)
//==================================================================================================
public class MemberDetailsEvent
{
	private final MemberDetails memberDetails;

	public MemberDetailsEvent(MemberDetails memberDetails)
	{
		this.memberDetails = memberDetails;
	}

	public MemberDetails getMemberDetails()
	{
		return memberDetails;
	}
}
