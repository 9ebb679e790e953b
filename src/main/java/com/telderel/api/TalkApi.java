/*
 * Sends and receives talk messages through the server's Talk.action endpoint and reports their
 * delivery and read state. Each method packs its arguments into EncodedParams and hands them, with
 * an action name, to the inherited post or syncPost. The blocking methods (receiveTalks,
 * setTalkReceived, hasNewTalk) pass anonymous callbacks that store the reply in the instance's
 * talkList or result field. The method then reads that field after syncPost returns, so these
 * fields are shared by every call on the same instance. Outgoing message text is encrypted, and
 * session-encrypted reply payloads are decrypted before Gson parses them.
 */
package com.telderel.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telderel.callback.NewTalkCallback;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.LastError;
import com.telderel.domain.Result;
import com.telderel.domain.TalkInfo;
import com.telderel.domain.TalkList;
import com.telderel.global.Application;
import com.telderel.session.LoginManager;
import com.telderel.util.PushRegistrar;
import com.telderel.util.StringUtil;

public class TalkApi extends BaseApi {
	private LastError lastError = null;
	private Result result = null;
	private TalkList talkList = null;

	private Application application = Application.getInstance();

	// ----------------------------------------------------------------------
	// 서버 URL.
	// ----------------------------------------------------------------------
	@Override
	public String getBaseUrl() {
		// Every request in this class goes to this one URL, and the server action is sent
		// separately as the action-name argument of post or syncPost.
		return application.getBaseUrl() + "Talk.action";
	}

	// ----------------------------------------------------------------------
	// 푸시 ID 등록.
	// ----------------------------------------------------------------------
	public void registerPushId(String pushId, ResultCallback2 callback) {
		EncodedParams params = new EncodedParams("pushId", pushId);
		post(getBaseUrl(), "registerPushId", params, callback);
	}

	// ----------------------------------------------------------------------
	// 쪽지 전송.
	// ----------------------------------------------------------------------
	public void sendTalk(TalkInfo talkInfo, ResultCallback2 callback) {
		// The empty-message check runs only when a callback is given; the caller then receives a
		// failed Result with reason "no_message" and nothing is posted.
		if (callback != null) {
			if (StringUtil.isEmpty(talkInfo.message)) {
				Result result = new Result(false);
				result.reason = "no_message";
				callback.onResult(result);
				return;
			}
		}

		// Only the message text goes through the inherited encrypt; the ids, type and client key
		// are sent as plain decimal strings.
		String encryptedMessage = encrypt(talkInfo.message);

		EncodedParams params = new EncodedParams();
		params.add("memberId", Integer.toString(talkInfo.buddyId));
		params.add("type", Integer.toString(talkInfo.talkType));
		params.add("message", encryptedMessage);
		params.add("clientKey", Integer.toString(talkInfo.talkKey));
		// A talk whose memberId is 0 is sent with the extra flag admin=1.
		if ( talkInfo.memberId == 0 ) {
			params.add("admin", 1);
		}
		post(getBaseUrl(), "sendMessage", params, callback);
	}

	// ----------------------------------------------------------------------
	// 쪽지 수신.
	// ----------------------------------------------------------------------
	public TalkList receiveTalks() {
		// No parameters are sent; the server picks the messages to return.
		syncPost(getBaseUrl(), "getMessages", null, new ResultCallback2() {
			@Override
			public void onResult(Result result) {
				if (result.success && result.extra != null) {

					// The payload is decrypted only when the reply's type equals the SESSION
					// encryption value, otherwise extra is parsed as received.
					String list = result.type == Result.EncryptionType.SESSION
							.getValue() ? decryptSessionBaseDes(result.extra)
							: result.extra;

					logger.d("list: %s", list);
					Gson gson = new Gson();
					talkList = gson.fromJson(list, new TypeToken<TalkList>() {
					}.getType());
				} else {
					// Clearing the field on failure makes the caller get null rather than the list
					// from an earlier call.
					talkList = null;
				}
			}
		});

		// This returns whatever the callback stored in the shared field, so it relies on syncPost
		// having run the callback before returning.
		return talkList;
	}

	// ----------------------------------------------------------------------
	// 토크 수신 OK.
	// ----------------------------------------------------------------------
	public boolean setTalkReceived(int chatId, boolean sync) {
		EncodedParams params = new EncodedParams("chatId",
				Integer.toString(chatId));
		// Both branches store the reply in the shared result field, which the checks below then
		// read.
		if (sync) {
			syncPost(getBaseUrl(), "setMessageReceived", params,
					new ResultCallback2() {
						@Override
						public void onResult(Result result) {
							TalkApi.this.result = result;
						}
					});
		} else {
			post(getBaseUrl(), "setMessageReceived", params,
					new ResultCallback2() {
						@Override
						public void onResult(Result result) {
							TalkApi.this.result = result;
						}
					});
		}

		// A null result, meaning no reply was stored, is logged and reported as failure.
		if (result == null) {
			application.logger.d("톡 수신 완료 설정: 실패");
		} else {
			if (result.success) {
				application.logger.d("톡 수신 완료 설정: 성공");
			} else {
				application.logger.d("톡 수신 완료 설정: 실패(%s)", result.reason);
			}
		}
		return (result != null && result.success);
	}

	// ----------------------------------------------------------------------
	// 토크 열람 완료.
	// ----------------------------------------------------------------------
	public void setTalkChecked(int chatId, ResultCallback2 callback, boolean sync) {
		EncodedParams params = new EncodedParams("chatId",
				Integer.toString(chatId));
		if ( sync ) {
			syncPost(getBaseUrl(), "setMessageChecked", params, callback);
		}
		else {
			post(getBaseUrl(), "setMessageChecked", params, callback);
		}
	}
	/**
	 * Defaults to the non-blocking post.
	 */
	public void setTalkChecked(int chatId, ResultCallback2 callback) {
		setTalkChecked(chatId, callback, false);
	}


	// ----------------------------------------------------------------------
	// 토크 열람 완료 여부 확인.
	// ----------------------------------------------------------------------
	public void isMessageChecked(int chatId, ResultCallback2 callback) {
		EncodedParams params = new EncodedParams("chatId",
				Integer.toString(chatId));
		post(getBaseUrl(), "isMessageChecked", params, callback);
	}

	// ----------------------------------------------------------------------
	// 새로운 토크 존재 여부.
	// ----------------------------------------------------------------------
	public boolean hasNewTalk(NewTalkCallback listener) {
		try {
			EncodedParams params = new EncodedParams();
			syncPost(getBaseUrl(), "hasNewTalk", params, new ResultCallback2() {
				@Override
				public void onResult(Result result) {
					TalkApi.this.result = result;
				}
			});

			// An extra of "refresh" makes the app re-register for push through PushRegistrar.
			if ("refresh".equals(result.extra)) {
				PushRegistrar.refresh(application);
			}

			if (listener != null) {
				// The listener gets true only when the server's extra is exactly "gcm".
				listener.onEnd("gcm".equals(result.extra));
			}

			// A "not_login" failure starts a fresh login; the method still returns false for this
			// call.
			if (!result.success && "not_login".equals(result.reason)) {
				LoginManager.getInstance().login(null);
			}

			return (result.success);
		} catch (Exception ex) {
			logger.d("hasNewTalk(): Error -> %s", ex.getMessage());
		}
		return true;
	}

	// ----------------------------------------------------------------------
	// 푸시 테스트.
	// ----------------------------------------------------------------------
	public void testPushNotifications(ResultCallback2 callback) {
		post(getBaseUrl(), "testPushNotifications", null, callback);
	}
}
