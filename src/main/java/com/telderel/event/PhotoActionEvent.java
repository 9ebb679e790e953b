/*
 * A bus event holding one Mode. ENABLED and DISABLED switch the photo list's selection mode. The
 * other modes name a delete, or an add from the album or the camera, for the list to carry out.
 */
package com.telderel.event;

//==================================================================================================
//     Photo list actions asked for by the profile screen, and selection mode changes
//==================================================================================================
public class PhotoActionEvent
{
	public enum Mode
	{
		ENABLED,
		DISABLED,
		DELETE,
		FORCE_DELETE,
		ADD_FROM_ALBUM,
		ADD_FROM_CAMERA
	}

	private final Mode actionType;

	public PhotoActionEvent(Mode actionType)
	{
		this.actionType = actionType;
	}

	public Mode getActionType()
	{
		return actionType;
	}
}
