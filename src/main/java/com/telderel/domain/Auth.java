/*
 * Holds one sign-in method of a member. It has only getters, so the fields get their values from
 * deserialization, with 0 or null for keys the JSON lacks.
 */
package com.telderel.domain;

//==================================================================================================
//     A login method linked to the member (Gson bean)
//     authType: MemberInfo.AuthType value; created: UTC "yyyy/MM/dd HH:mm:ss"
//==================================================================================================
public class Auth
{
	private int authType;
	private String email;
	private String created;

	public int getAuthType()
	{
		return authType;
	}

	public String getEmail()
	{
		return email;
	}

	public String getCreated()
	{
		return created;
	}
}
