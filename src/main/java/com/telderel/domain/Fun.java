/*
 * Models one fun-board post parsed from JSON. getInstance returns null on any parse error, and
 * setters let callers change likes, counts, contents, link and display flags in place. A Fun may
 * also hold a NativeAd in its transient ad field, which Gson skips by default just as
 * serialization does, so the ad is never read from JSON.
 */
package com.telderel.domain;

import com.facebook.ads.NativeAd;
import com.google.gson.Gson;

import java.io.Serializable;

//==================================================================================================
//     A post of the fun board (Gson bean)
//     link: Link as JSON text
//     likes: 1 when the logged-in member likes the post
//     state: FunState for notices, larger values for ordinary posts
//==================================================================================================
public class Fun implements Serializable
{
	/**
	 * Fixed so serialized posts stay readable across compatible changes.
	 */
	private static final long serialVersionUID = -2873463151983262301L;

	/**
	 * There is no valueOf(int), so state is compared with getValue() directly, e.g. state ==
	 * NOTICE_ACTIVATED.getValue() for -1.
	 */
	public enum FunState
	{
		NOTICE_INACTIVATED(-2),
		NOTICE_ACTIVATED(-1);

		private final int value;

		FunState(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	private long funId;
	private int memberId;
	private String nick;
	private String photo;
	private String created;
	private String contents;
	private String link;
	private String attach;
	/**
	 * likes is the member's own flag and likeCount the post's total, and each has its own setter.
	 */
	private int likes;
	private int likeCount;
	private int messageCount;
	private int state;
	private boolean mine;
	private boolean hasMoreContents;
	private boolean loadedAttach;

	/**
	 * An ad shown in the list instead of a post; never serialized.
	 */
	private transient NativeAd ad;

	/**
	 * Kept so Gson can build instances through a no-arg constructor.
	 */
	public Fun()
	{
	}

	/**
	 * @return null when json is empty or not a fun
	 */
	public static Fun getInstance(String json)
	{
		try {
			// Null or empty json makes Gson return null, and malformed json throws and is caught,
			// giving null too.
			return new Gson().fromJson(json, Fun.class);
		} catch (Exception e) {
			return null;
		}
	}

	public long getFunId()
	{
		return funId;
	}

	public int getMemberId()
	{
		return memberId;
	}

	public String getNick()
	{
		return nick;
	}

	public String getPhoto()
	{
		return photo;
	}

	public String getCreated()
	{
		return created;
	}

	public String getContents()
	{
		return contents;
	}

	public void setContents(String contents)
	{
		this.contents = contents;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}

	public String getAttach()
	{
		return attach;
	}

	public int getLikes()
	{
		return likes;
	}

	public void setLikes(int likes)
	{
		this.likes = likes;
	}

	public int getLikeCount()
	{
		return likeCount;
	}

	public void setLikeCount(int likeCount)
	{
		this.likeCount = likeCount;
	}

	public int getMessageCount()
	{
		return messageCount;
	}

	public void setMessageCount(int messageCount)
	{
		this.messageCount = messageCount;
	}

	public int getState()
	{
		return state;
	}

	public boolean isMine()
	{
		return mine;
	}

	public boolean isHasMoreContents()
	{
		return hasMoreContents;
	}

	public void setHasMoreContents(boolean hasMoreContents)
	{
		this.hasMoreContents = hasMoreContents;
	}

	public boolean isLoadedAttach()
	{
		return loadedAttach;
	}

	public void setLoadedAttach(boolean loadedAttach)
	{
		this.loadedAttach = loadedAttach;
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
