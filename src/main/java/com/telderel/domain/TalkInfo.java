package com.telderel.domain;

import java.io.Serializable;

//==================================================================================================
//     로컬 DB와 서버 통신에서 사용하는 talk 정보
//==================================================================================================
public class TalkInfo implements Serializable
{
	/**
	 * Keep this value fixed while fields stay compatible, so instances stored or passed in
	 * serialized form still read back.
	 */
	private static final long serialVersionUID = -5823060026806672909L;

	//==============================================================================================
	//     talkKey: local DB의 자동 생성 번호. 서버에서의 talkId가 아님.
	//     talkId: 서버측에 등록되는 talk ID
	//     memberId: 로그인한 회원 ID
	//     buddyId: 대화 상대 ID
	//     talkType: 대화 종류 코드
	//     time: 날짜/시각
	//     sent: 전송 상태
	//     checked: 읽음 여부
	//==============================================================================================
	public int talkKey;
	/**
	 * 0 means no server ID yet, and updateTalkState then marks it checked only locally; -1 makes
	 * updateTalkState skip the talk.
	 */
	public int talkId;
	public int memberId;
	public int buddyId;
	public String nick;
	public int age;
	public String area;
	public String photo;
	public String message;
	public int talkType;
	public int newMessageCount;
	public String time;
	/**
	 * TalkManager.send treats -1 as a resend of a row already saved under talkKey and stores new
	 * rows as 2 while pending; updateTalkState reads 0 as received and any other value as sent.
	 */
	public int sent;
	public int checked;
	public int state;

	//==============================================================================================
	//     생성자
	//==============================================================================================
	public TalkInfo()
	{
		// -1 matches the default used when "memberId" is read from preferences.
		memberId = -1;
	}
}
