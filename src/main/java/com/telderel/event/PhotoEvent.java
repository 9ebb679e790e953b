/*
 * Carries the picked Photo and the id of the list's owner. memberId is 0 until setMemberId is
 * called, so senders set it after construction whenever receivers need the owner.
 */
package com.telderel.event;

import com.telderel.domain.Photo;

//==================================================================================================
//     A photo of a photo list was picked; memberId is the owner of the list
//==================================================================================================
public class PhotoEvent
{
	private final Photo photo;
	private int memberId;

	public PhotoEvent(Photo photo)
	{
		this.photo = photo;
	}

	public Photo getPhoto()
	{
		return photo;
	}

	public int getMemberId()
	{
		return memberId;
	}

	public void setMemberId(int memberId)
	{
		this.memberId = memberId;
	}
}
