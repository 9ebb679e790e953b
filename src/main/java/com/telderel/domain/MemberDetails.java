/*
 * Carries a member's full profile between server JSON and the app. getInstance parses it, the
 * setters apply profile edits, and clone gives a copy to edit. Only some fields have setters;
 * memberId, age, the matching values and several others come only from parsing.
 */
package com.telderel.domain;

import com.google.gson.Gson;

import java.util.List;

//==================================================================================================
//     Full profile of a member (Gson bean). For the logged-in member, password holds the auth
//     token the server hands out at login.
//==================================================================================================
public class MemberDetails implements Cloneable
{
	private int memberId;
	private String nick;
	private String photo;
	/**
	 * Gson builds each Photo through Photo's no-arg constructor, so an entry without photoId keeps
	 * -1.
	 */
	private List<Photo> photos;
	private String email;
	private String password;
	private String pushKey;
	private String deviceId;
	private int age;
	private int gender;
	private int genderFavorite;
	private String birthday;
	private String language;
	private String location;
	private String intro;
	private int ethnicity;
	private int bodyType;
	private int height;
	private int personality;
	private String hobby;
	private String interest;
	private int education;
	private String occupation;
	private int matchingAge;
	private int matchingBodyType;
	private int matchingHeight;
	private int matchingPersonality;
	private int purpose;
	private String greeting;
	private boolean buddy;

	/**
	 * The no-arg constructor lets Gson build instances with field defaults: 0 for numbers, false
	 * for buddy, null for strings and lists.
	 */
	public MemberDetails()
	{
	}

	/**
	 * @return null when json is empty or not a member's details
	 */
	public static MemberDetails getInstance(String json)
	{
		// A parse failure returns null instead of throwing, so every caller must check for null.
		try {
			return new Gson().fromJson(json, MemberDetails.class);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * super.clone copies fields one by one, so the copy shares the photos list and its Photo
	 * objects with the original. A change to a photo through either object shows in both, while
	 * reassigning a field such as nick on the copy does not.
	 */
	@Override
	public MemberDetails clone()
	{
		try {
			return (MemberDetails) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen because the class implements Cloneable; AssertionError marks it
			// as impossible rather than making callers handle it.
			throw new AssertionError(e);
		}
	}

	public int getMemberId()
	{
		return memberId;
	}

	public String getNick()
	{
		return nick;
	}

	public void setNick(String nick)
	{
		this.nick = nick;
	}

	public String getPhoto()
	{
		return photo;
	}

	public void setPhoto(String photo)
	{
		this.photo = photo;
	}

	public List<Photo> getPhotos()
	{
		return photos;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPushKey()
	{
		return pushKey;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public int getAge()
	{
		return age;
	}

	public int getGender()
	{
		return gender;
	}

	public void setGender(int gender)
	{
		this.gender = gender;
	}

	public int getGenderFavorite()
	{
		return genderFavorite;
	}

	public String getBirthday()
	{
		return birthday;
	}

	public void setBirthday(String birthday)
	{
		this.birthday = birthday;
	}

	public String getLanguage()
	{
		return language;
	}

	public String getLocation()
	{
		return location;
	}

	public String getIntro()
	{
		return intro;
	}

	public void setIntro(String intro)
	{
		this.intro = intro;
	}

	public int getEthnicity()
	{
		return ethnicity;
	}

	public int getBodyType()
	{
		return bodyType;
	}

	public int getHeight()
	{
		return height;
	}

	public int getPersonality()
	{
		return personality;
	}

	public String getHobby()
	{
		return hobby;
	}

	public String getInterest()
	{
		return interest;
	}

	public void setInterest(String interest)
	{
		this.interest = interest;
	}

	public int getEducation()
	{
		return education;
	}

	public String getOccupation()
	{
		return occupation;
	}

	public void setOccupation(String occupation)
	{
		this.occupation = occupation;
	}

	public int getMatchingAge()
	{
		return matchingAge;
	}

	public int getMatchingBodyType()
	{
		return matchingBodyType;
	}

	public int getMatchingHeight()
	{
		return matchingHeight;
	}

	public int getMatchingPersonality()
	{
		return matchingPersonality;
	}

	public int getPurpose()
	{
		return purpose;
	}

	public String getGreeting()
	{
		return greeting;
	}

	public boolean isBuddy()
	{
		return buddy;
	}

	public void setBuddy(boolean buddy)
	{
		this.buddy = buddy;
	}
}
