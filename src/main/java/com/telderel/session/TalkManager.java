package com.telderel.session;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telderel.api.MemberService;
import com.telderel.api.TalkApi;
import com.telderel.event.ChatConfirmedEvent;
import com.telderel.listener.MemberInfoListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Result;
import com.telderel.domain.TalkInfo;
import com.telderel.global.Application;
import com.telderel.util.DateUtil;
import com.telderel.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance reads the default preferences, where "memberId" is -1 when no member is cached.
 */
public class TalkManager
{
	private Application application;
	private SharedPreferences preferences;

	public TalkManager()
	{
		application = Application.getInstance();
		preferences = PreferenceManager.getDefaultSharedPreferences(application.getBaseContext());
	}

	//==============================================================================================
	//     목적: 대화를 서버에 전송한 후에, 전송 성공/ 실패 여부를 콜백으로 전달.
	//==============================================================================================
	public int send(final TalkInfo talk, final ResultCallback2 callback)
	{
		application.logger.d("TalkManager.send()");

		TalkInfo pendingTalk = null;

		int talkKey = 0;
		// Only the local copy gets talkId 0 and sent 2; the talk passed to the server is not
		// changed.
		if (talk.sent != -1 ) {		// 새 대화는 로컬 DB에 대기 상태로 먼저 저장
			pendingTalk = new TalkInfo();
			pendingTalk.talkId = 0;
			pendingTalk.memberId = talk.memberId;
			pendingTalk.buddyId = talk.buddyId;
			pendingTalk.nick = talk.nick;
			pendingTalk.photo = talk.photo;
			pendingTalk.age = talk.age;
			pendingTalk.area = talk.area;
			pendingTalk.talkType = talk.talkType;
			pendingTalk.message = talk.message;
			pendingTalk.time = talk.time;
			pendingTalk.sent = 2;		// for pending 표시
			talkKey = application.database.addTalk(pendingTalk);
		}
		else {		// sent == -1: 이미 저장된 대화이므로 기존 talkKey 사용
			// No new row is added; the caller's talkKey identifies the row to update.
			talkKey = talk.talkKey;
		}

		final TalkInfo _pendingTalk = pendingTalk;		// final 변수로 처리해야 하므로
		final int _talkKey = talkKey;

		TalkApi talkApi = new TalkApi();
		talkApi.sendTalk(talk, new ResultCallback2() {
			public void onResult(Result result)
			{
				if (result.success == false)		// 전송에 실패한 경우에는,
				{
					application.database.setFailedMessage(_talkKey);		// 실패한 메시지를 화면에 표시하고
					if (_pendingTalk != null && _pendingTalk.talkType == 1) {		// 탭 대화 중에서 전송에 실패한 것은 대화 이력에서 삭제
						application.logger.d("전송 실패한 탭 메시지 삭제 처리: %d", _talkKey);
						application.database.deleteTalk(_talkKey);
					}
				}
				else if (result.success)		// 전송에 성공한 경우에는
				{
					result.int2Extra = _talkKey;
					application.setCube(result.cube);

					application.database.setSucceededMessage(_talkKey);		// 보내기 성공한 메시지를 화면에 표시
					// Links the local row to the server's talk ID.
					application.database.setMessageId(_talkKey, result.intExtra);

					// 자동 응답 메시지가 있는 경우
					if (!StringUtil.isEmpty(result.extra)) {
						TalkInfo reply = new TalkInfo();
						reply.talkType = 2;
						reply.memberId = preferences.getInt("memberId", -1);		// 메시지 수신자 번호
						reply.buddyId = talk.buddyId;		// 상대방 id 멤버 필드

						reply.nick = talk.nick;
						reply.age = talk.age;
						reply.area = talk.area;
						reply.photo = talk.photo;
						reply.message = result.extra;

						reply.sent = 1;
						reply.checked = 1;		// 자동 응답 메시지이므로, checked 값을 1로 설정.
						reply.time = DateUtil.getDateTimeInUtc();

						reply.sent = 0;		// 화면에 표시하기 위해서는, "0"으로 초기화
						application.database.addTalk(reply);
					}
				}

				if (callback != null) {		// 대화 보내기를 시도한 후에는, 이후 처리를 위해 콜백을 호출
					callback.onResult(result);
				}
			}
		});
		return talkKey;
	}

	//==============================================================================================
	//     목적: messagelist 데이터베이스에서 buddy information을 update
	//==============================================================================================
	public void updateBuddyInfo()
	{
		// One member lookup is sent per talk room, all at once; null answers leave that row
		// unchanged.
		List<TalkInfo> talkRoomInfos = application.database.getTalkRoomInfos(preferences.getInt("memberId", -1));
		if (talkRoomInfos != null)
		{
			application.logger.d("TalkManager.updateBuddyInfo()");

			for (final TalkInfo talk : talkRoomInfos)
			{
				MemberService memberService = new MemberService();
				memberService.getMemberInfo(talk.buddyId, new MemberInfoListener() {
					public void onGetMemberInfo(MemberInfo memberInfo) {
						if (memberInfo != null) {
							application.database.updateMemberInfo(memberInfo);
						}
					}
				});
			}
		}
	}

	//==============================================================================================
	//     ListView 등에 대한 출력을 위해서, 각 TalkInfo 객체에 대한 상태(읽음, 보냄 등의)를
	//     on-demand 방식으로 업데이트.
	//==============================================================================================
	public void updateTalkState(List<TalkInfo> list)
	{
		// Only the list is copied; the TalkInfo objects are shared with the caller.
		List<TalkInfo> talks = new ArrayList<>(list);		// 원본 리스트 변경에 영향받지 않도록 복사
		TalkApi talkApi = new TalkApi();
		for (final TalkInfo talk : talks)
		{
			try
			{
				// Talks with ID -1 get no local or server update.
				if (-1 != talk.talkId)
				{
					if (talk.sent == 0 && talk.checked == 0)		// 받은 메시지인데, 아직 checked 처리가 되지 않았다면
					{
						// talkId == 0: 서버 ID가 없으므로 로컬에서만 처리
						if (talk.talkId == 0) {
							application.database.setMessageChecked(talk.talkId);		// checked 값을 1로 변경
						}
						else
						{
							talkApi.setTalkChecked(talk.talkId, new ResultCallback2() {
								public void onResult(Result result) {
									if (result.success) {
										application.database.setMessageChecked(talk.talkId);
									}
								}
							});
						}
					}
					else if (talk.sent != 0 && talk.checked == 0)		// 보낸 메시지인데, 아직 checked 처리가 되지 않았다면
					{
						talkApi.isMessageChecked(talk.talkId, new ResultCallback2() {
							public void onResult(Result result)
							{
								if (result.success)
								{
									application.database.setMessageChecked(talk.talkId);

									// 상대가 메시지를 읽었음을 이벤트로 전달
									EventBus.getDefault().post(new ChatConfirmedEvent(talk.talkId));
								}
							}
						});
					}
				}
			}
			catch (Exception e) {
				// A failure on one talk does not stop the loop for the rest.
				e.printStackTrace();
			}
		}
	}

	//==============================================================================================
	//     전송 중이라는 상태로 남아 있는 메시지를 전송 실패로 전환
	//==============================================================================================
	public void setSendingTalkStateToFail()
	{
		application.database.setSendingTalkStateToFail();
	}
}
