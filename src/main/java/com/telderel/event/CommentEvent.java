/*
 * Tells listeners what happened to a comment. Which constructor was used decides whether the event
 * holds a Comment or a parent ID.
 */
package com.telderel.event;

import com.telderel.domain.Comment;

//==================================================================================================
//     A comment was added, edited, deleted or picked for a reply.
//     Events built from a Comment carry no parent ID (-1); events built from a parent ID carry no
//     comment.
//==================================================================================================
public class CommentEvent
{
	public enum CommentEventType
	{
		ADD,
		EDIT,
		DELETE,
		REPLY
	}

	private final CommentEventType eventType;
	private Comment comment;
	private long parentId = -1;

	/**
	 * This leaves comment null, so a receiver of such an event gets null from getComment.
	 */
	public CommentEvent(CommentEventType eventType, long parentId)
	{
		this.eventType = eventType;
		this.parentId = parentId;
	}

	/**
	 * parentId keeps -1 here even if the comment itself has a parent.
	 */
	public CommentEvent(CommentEventType eventType, Comment comment)
	{
		this.eventType = eventType;
		this.comment = comment;
	}

	public CommentEventType getEventType()
	{
		return eventType;
	}

	public Comment getComment()
	{
		return comment;
	}

	public long getParentId()
	{
		return parentId;
	}
}
