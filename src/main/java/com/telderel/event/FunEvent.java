/*
 * Tells listeners about a fun post action. The constructors fill either nothing, a post ID, or a
 * whole Fun whose ID is copied in.
 */
package com.telderel.event;

import com.telderel.domain.Fun;

//==================================================================================================
//     A request or change about a fun post. funId is -1 when the event is about no single post.
//==================================================================================================
public class FunEvent
{
	public enum FunEventType
	{
		/**
		 * getType returns these fixed ints, so the numbers do not depend on the order of the
		 * constants.
		 */
		WRITE(0),
		REFRESH(1),
		DELETED(2),
		COMMENT_ADDED(3),
		COMMENT_REMOVED(4),
		DETAILS(5),
		REPORT(6),
		RELOAD_CACHE(7),
		TOOGLE_NOTICE(8);

		private final int type;

		FunEventType(int type)
		{
			this.type = type;
		}

		public int getType()
		{
			return type;
		}
	}

	private final FunEventType eventType;
	private long funId = -1;
	private Fun fun;

	public FunEvent(FunEventType eventType)
	{
		this.eventType = eventType;
	}

	public FunEvent(FunEventType eventType, long funId)
	{
		this.eventType = eventType;
		this.funId = funId;
	}

	/**
	 * With a null fun, funId stays -1 instead of throwing. With a real one the ID is taken from
	 * it, so getFunId gives a post ID whether the event was built from an ID or from a Fun.
	 */
	public FunEvent(FunEventType eventType, Fun fun)
	{
		this.eventType = eventType;
		this.fun = fun;
		if (fun != null) {
			this.funId = fun.getFunId();
		}
	}

	public FunEventType getEventType()
	{
		return eventType;
	}

	public long getFunId()
	{
		return funId;
	}

	public Fun getFun()
	{
		return fun;
	}
}
