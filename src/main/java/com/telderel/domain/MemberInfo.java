/*
 * Holds the short profile shown in lists and talks, parsed from JSON by getInstance. It is
 * Serializable, so it can be written with Java serialization. A list row may carry a NativeAd
 * instead of a member; that field is transient, so Java serialization and Gson both skip it.
 * AuthType maps login methods to the int values that are stored and sent.
 */
package com.telderel.domain;

import com.facebook.ads.NativeAd;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

//==================================================================================================
//     Public profile of a member as lists and talks show it (Gson bean)
//==================================================================================================
public class MemberInfo implements Serializable
{
	private static final long serialVersionUID = 3158830284571236416L;

	/**
	 * Login methods; the value is what the "login.type" preference and the server use.
	 */
	public enum AuthType
	{
		/**
		 * getValue returns these fixed numbers, so reordering the constants does not change them,
		 * but editing a number changes what is stored and sent.
		 */
		UNKNOWN(-1),
		PASSWORD(0),
		GOOGLEPLUS(1),
		FACEBOOK(2),
		TWITTER(3);

		private final int value;

		AuthType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	private int memberId;
	private String nick;
	private String photo;
	private int age;
	private String language;
	private String intro;
	private int photoCount;
	private List<String> photos;

	/**
	 * Set once the thumbnail is in the image cache.
	 */
	public boolean loadedPhoto;

	/**
	 * An ad shown in a member list row instead of a member; never serialized.
	 */
	private transient NativeAd ad;

	public MemberInfo()
	{
	}

	/**
	 * @return null when json is empty or not a member info
	 */
	public static MemberInfo getInstance(String json)
	{
		// Catching Exception means any Gson error, including a type mismatch such as text in
		// memberId, ends as null.
		try {
			return new Gson().fromJson(json, MemberInfo.class);
		} catch (Exception e) {
			return null;
		}
	}

	public int getMemberId()
	{
		return memberId;
	}

	public void setMemberId(int memberId)
	{
		this.memberId = memberId;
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

	public int getAge()
	{
		return age;
	}

	public String getLanguage()
	{
		return language;
	}

	public String getIntro()
	{
		return intro;
	}

	public int getPhotoCount()
	{
		return photoCount;
	}

	public List<String> getPhotos()
	{
		return photos;
	}

	public NativeAd getAd()
	{
		return ad;
	}

	public void setAd(NativeAd ad)
	{
		this.ad = ad;
	}
}
