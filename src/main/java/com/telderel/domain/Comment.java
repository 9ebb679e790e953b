/*
 * Models one comment as deserialized from JSON. It is Serializable so it can travel in Intent
 * extras, and Cloneable so an edited copy can be sent while the shown one stays unchanged.
 * CommentType maps the int commentType to a named kind.
 */
package com.telderel.domain;

import java.io.Serializable;

//==================================================================================================
//     A comment on a fun post or a ttime (Gson bean)
//     parent: ID of the commented post; sender: 0 for the admin;
//     receiver/receiverNick: the member replied to (0 when none)
//     created: UTC "yyyy/MM/dd HH:mm:ss"; mine: written by the logged-in member
//==================================================================================================
public class Comment implements Serializable, Cloneable
{
	/**
	 * Fixed so serialized comments stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 4734812947001394418L;

	public enum CommentType
	{
		UNKNOWN(-1),
		FUN(0),
		TTIME(1);

		private final int value;

		CommentType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * @return UNKNOWN for a value that is no comment type
		 */
		public static CommentType valueOf(int value)
		{
			// A linear scan over the three constants, e.g. 1 gives TTIME and 5 gives UNKNOWN; this
			// overloads the enum's built-in valueOf(String).
			for (CommentType type : values()) {
				if (type.getValue() == value) {
					return type;
				}
			}
			return UNKNOWN;
		}
	}

	private long commentId;
	/**
	 * Holds a CommentType value as an int; convert it with CommentType.valueOf(int).
	 */
	private int commentType;
	private long parent;
	private int sender;
	private String senderNick;
	private String photo;
	private int receiver;
	private String receiverNick;
	private String message;
	private String created;
	private boolean mine;

	/**
	 * Gson uses this no-arg constructor, so sender stays -1 when the JSON has no sender key.
	 */
	public Comment()
	{
		// A new comment is sent as a member's, not as the admin's (sender 0).
		sender = -1;
	}

	@Override
	public Comment clone()
	{
		// The copy is shallow, but every field is a primitive or an immutable String, so setting a
		// message on the copy leaves the original unchanged.
		try {
			return (Comment) super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	public long getCommentId()
	{
		return commentId;
	}

	public int getCommentType()
	{
		return commentType;
	}

	public void setCommentType(int commentType)
	{
		this.commentType = commentType;
	}

	public long getParent()
	{
		return parent;
	}

	public void setParent(long parent)
	{
		this.parent = parent;
	}

	public int getSender()
	{
		return sender;
	}

	public void setSender(int sender)
	{
		this.sender = sender;
	}

	public String getSenderNick()
	{
		return senderNick;
	}

	public String getPhoto()
	{
		return photo;
	}

	public int getReceiver()
	{
		return receiver;
	}

	public void setReceiver(int receiver)
	{
		this.receiver = receiver;
	}

	public String getReceiverNick()
	{
		return receiverNick;
	}

	public void setReceiverNick(String receiverNick)
	{
		this.receiverNick = receiverNick;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getCreated()
	{
		return created;
	}

	public boolean isMine()
	{
		return mine;
	}
}
