/*
 * Thin wrapper over one MemberService built in the constructor. Each account method passes its
 * arguments and callback on unchanged. Results reach the caller only through the given callback,
 * and no other state is kept here.
 */
package com.telderel.session;

import com.telderel.api.MemberService;
import com.telderel.callback.ResultCallback2;

//==================================================================================================
//     목적: MemberService의 계정 관련 메소드를 위임 호출
//==================================================================================================
public class AccountService
{
	/**
	 * Created once per AccountService and reused for every call, so all requests from this object
	 * go through the same service instance.
	 */
	private MemberService api;

	public AccountService() {
		api = new MemberService();
	}

	//==============================================================================================
	//     새 비밀번호 요청
	//==============================================================================================
	public void requestNewPassword(final String email, final ResultCallback2 callback)
	{
		// Nothing is returned here; the outcome reaches the caller only through callback.
		api.requestNewPassword(email, callback);
	}

	//==============================================================================================
	//     대표 사진을 변경
	//==============================================================================================
	public void setDefaultPhoto(final int photoId, ResultCallback2 callback)
	{
		api.setDefaultPhoto(photoId, callback);
	}

	/**
	 * Same forwarding as the int overload, but the photo is given as a string instead of a numeric
	 * id.
	 */
	public void setDefaultPhoto(final String photo, ResultCallback2 callback)
	{
		api.setDefaultPhoto(photo, callback);
	}

	//==============================================================================================
	//     사진 정보를 삭제
	//==============================================================================================
	public void deletePhoto(final int photoId, boolean force, ResultCallback2 callback)
	{
		api.deletePhoto(photoId, force, callback);
	}

	/**
	 * String overload. The force flag is passed through as is in both overloads.
	 */
	public void deletePhoto(final String photo, boolean force, ResultCallback2 callback)
	{
		api.deletePhoto(photo, force, callback);
	}

}
