/*
 * Holds a ttime parsed from server JSON by getInstance, with the host's summary fields and its
 * guests as MemberInfo objects. It is Serializable, so the whole object, guests included, can be
 * written with Java serialization. Most fields are read-only; only the ID, joined count, secret
 * and attach can be changed locally.
 */
package com.telderel.domain;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

//==================================================================================================
//     A ttime (meetup) with its host and guests (Gson bean)
//     host: member ID of the host; nick, age, photo: the host's
//     timeBegin: UTC "yyyy/MM/dd HH:mm:ss"
//     memberAllowed: guests allowed, 0 or less means no limit
//     opened: 1 while the ttime is open; joining: 1 when the logged-in member has joined
//     secret: password of a private ttime (empty for public ones)
//     members: guest member IDs as text, null when there is no guest list; guests: the guests
//==================================================================================================
public class Ttime implements Serializable
{
	private static final long serialVersionUID = 6262541409829364742L;

	public enum TtimeState
	{
		/**
		 * getValue returns these fixed ints, so reordering the constants does not change the
		 * numbers sent or compared.
		 */
		OPENED(0),
		CANCELED(1);

		private final int value;

		TtimeState(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	private long ttimeId;
	private int host;
	private String nick;
	private int age;
	private String photo;
	private String title;
	private String description;
	/**
	 * No date parsing happens here, so a timeBegin in an unexpected format goes undetected.
	 */
	private String timeBegin;
	private String place;
	/**
	 * lat and lng are 0.0 when the JSON lacks them, and 0.0 is also a valid coordinate.
	 */
	private double lat;
	private double lng;
	private int category;
	private int memberAllowed;
	private int memberJoined;
	private String secret;
	private String attach;
	private int state;
	private int opened;
	private int joining;
	private String members;
	/**
	 * MemberInfo is Serializable, which this list needs for a Ttime to serialize; each guest's ad
	 * field is transient and is dropped.
	 */
	private List<MemberInfo> guests;

	public Ttime()
	{
	}

	/**
	 * @return null when json is empty or not a ttime
	 */
	public static Ttime getInstance(String json)
	{
		// Any Gson error, such as text in a numeric field, gives null instead of throwing.
		try {
			return new Gson().fromJson(json, Ttime.class);
		} catch (Exception e) {
			return null;
		}
	}

	public long getTtimeId()
	{
		return ttimeId;
	}

	public void setTtimeId(long ttimeId)
	{
		this.ttimeId = ttimeId;
	}

	public int getHost()
	{
		return host;
	}

	public String getNick()
	{
		return nick;
	}

	public int getAge()
	{
		return age;
	}

	public String getPhoto()
	{
		return photo;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getTimeBegin()
	{
		return timeBegin;
	}

	public String getPlace()
	{
		return place;
	}

	public double getLat()
	{
		return lat;
	}

	public double getLng()
	{
		return lng;
	}

	public int getCategory()
	{
		return category;
	}

	public int getMemberAllowed()
	{
		return memberAllowed;
	}

	public int getMemberJoined()
	{
		return memberJoined;
	}

	/**
	 * This updates only the local copy; nothing here tells the server.
	 */
	public void setMemberJoined(int memberJoined)
	{
		this.memberJoined = memberJoined;
	}

	public String getSecret()
	{
		return secret;
	}

	public void setSecret(String secret)
	{
		this.secret = secret;
	}

	public String getAttach()
	{
		return attach;
	}

	public void setAttach(String attach)
	{
		this.attach = attach;
	}

	public int getState()
	{
		return state;
	}

	public int getOpened()
	{
		return opened;
	}

	public int getJoining()
	{
		return joining;
	}

	public String getMembers()
	{
		return members;
	}

	public List<MemberInfo> getGuests()
	{
		return guests;
	}
}
