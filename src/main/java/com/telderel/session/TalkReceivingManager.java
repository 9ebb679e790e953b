/*
 * Fetches pending talks from the server on a background thread and reports the result to the
 * listener. The thread first logs in through LoginManager when needed and polls for up to ten
 * seconds. It then pages through receiveTalks until no more are reported and builds a TalkInfo for
 * each talk that has a sender. Plain talks can get an appended translation, new talks are stored
 * locally with a photo download, and the server is told each talk was received. A caught exception
 * is recorded, and the listener still gets the result.
 */
package com.telderel.session;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.parse.ParseObject;
import com.telderel.R;
import com.telderel.api.ImageDownloader;
import com.telderel.api.TalkApi;
import com.telderel.background.CubeFetchThread;
import com.telderel.event.PushTestEvent;
import com.telderel.callback.NewTalkCallback;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Result;
import com.telderel.domain.Talk;
import com.telderel.domain.TalkInfo;
import com.telderel.domain.TalkList;
import com.telderel.global.Application;
import com.telderel.util.StringUtil;
import com.telderel.util.Translator;

import org.greenrobot.eventbus.EventBus;

public class TalkReceivingManager
{
	private Application application;
	private SharedPreferences preferences;

	/**
	 * Called once per run on the worker thread with the success flag, count and senders; may be
	 * null.
	 */
	private ResultCallback2 listener;
	/**
	 * Set by the login listener and read by the wait loop in run.
	 */
	private boolean loginSucceeded;
	/**
	 * Never set to false in this class, so the wait loop ends only through one of its two breaks.
	 */
	private boolean waiting;

	public TalkReceivingManager(ResultCallback2 listener)
	{
		loginSucceeded = false;
		waiting = true;
		application = Application.getInstance();

		this.listener = listener;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(application.getBaseContext());
	}

	public boolean hasNewTalk(final NewTalkCallback callback)
	{
		TalkApi api = new TalkApi();
		// Returns whatever TalkApi reports; the callback is passed through unchanged.
		return api.hasNewTalk(callback);
	}

	public void run()
	{
		application.logger.d("TalkReceivingManager.run()");

		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Starts as a failure and becomes a success only when count ends above zero.
				Result result = new Result(false);
				
				try
				{
					Application app = Application.getInstance();

					if (!LoginManager.getInstance().isLoggedIn())		// 로그인 되어 있지 않다면, 로그인 처리
					{
						app.logger.d("로그인 처리");
						long loginStartTime = System.currentTimeMillis();		// 경과 시간 타이밍

						LoginManager.LoginListener loginListener = new LoginManager.LoginListener() {
							public void onLogin(boolean logined) {
								loginSucceeded = logined;
							}
						};
						// With no stored login type this listener is answered at once, with no login
						// sent; the loop below ends only on a success, so it still waits 10 seconds.
						LoginManager.getInstance().login(loginListener);
						
						while (waiting)		// 로그인 결과를 최대 10초까지 기다림
						{
							if (loginSucceeded)
								break;
							// Time is measured from loginStartTime; once 10000 ms have passed, the
							// wait ends even with no answer.
							if (System.currentTimeMillis() - loginStartTime >= 10000)		// 10초
								break;
							try {
								Thread.sleep(100);		// 0.1초
							}
							catch (InterruptedException e) {
							}
						}
					}

					// Checked again because the wait may have timed out; this early return writes
					// a debug note and skips the listener call at the end.
					if (!LoginManager.getInstance().isLoggedIn())
					{
						app.logger.d("로그인 안되어 있어서 벗어남");
						preferences.edit().putString("debug.push", "로그인 안되어 있어서 벗어남").apply();
						return;
					}
					else		// 로그인 처리 후에, 메시지 수신 처리
					{
						TalkApi talkApi = new TalkApi();
						int count = 0;
						int ignored = 0;
						String senders = "";
						TalkList list = null;
						Talk talk = null;
						MemberInfo member = null;
						boolean hasMore = true;

						while (hasMore)
						{
							// A null list stops the loop; otherwise hasMoreTalks decides whether
							// another page is fetched.
							list = talkApi.receiveTalks();
							if (list == null) {
								hasMore = false;
								continue;
							}

							hasMore = list.hasMoreTalks();		// 추가 수신 데이터가 있는지
							for (int i=0; i<list.getTalkList().size(); i++)
							{
								talk = list.getTalkList().get(i);
								member = talk.getSender();
								// Talks without a sender only raise ignored; they are not stored,
								// counted or marked received.
								if (member == null) {		// 발신자 정보가 없는 경우
									ignored++;
									continue;
								}

								TalkInfo info = new TalkInfo();
								info.talkId = talk.getChatId();
								info.memberId = preferences.getInt("memberId", -1);
								info.buddyId = member.getMemberId();
								// Sender id 0 is shown with the app's name instead of a nick.
								info.nick = member.getMemberId() == 0 ? app.getResources().getString(R.string.app_name) : member.getNick();
								info.age = member.getAge();
								info.photo = member.getPhoto();
								info.message = talk.getMessage();
								info.talkType = talk.getChatType();
								info.time = talk.getCreateDate();

								// A message containing "CUBE_GIFT," starts a background cube
								// fetch, whether or not the talk is stored afterwards.
								if (!StringUtil.isEmpty(info.message) && info.message.contains("CUBE_GIFT,"))
								{
									CubeFetchThread cft = new CubeFetchThread(app.getBaseContext());
									cft.start();
								}

								boolean blocked = isBlockedMessage(info.message);
								if (!blocked && !StringUtil.isEmpty(info.message))		// 차단되지 않은 경우에만 저장
								{
									// 번역 결과 병기: 일반 대화(talkType 0)만 번역
									if (info.talkType == 0
											&& preferences.getBoolean("translation_enabled", true))
									{
										// A language set on the talk itself takes precedence over
										// the sender's language.
										String sourceLang = trimRegion(talk.getSender().getLanguage());		// 언어 코드 잘라내기(ko_KR -> ko)
										if (talk.getLang() != null) {
											sourceLang = talk.getLang();
											app.logger.d("lang: %s", talk.getLang());
										}
										String targetLang = trimRegion(app.getResources().getConfiguration().locale.toString());

										Translator translator = new Translator(Translator.MatchMode.match);

										// Translation runs only when both codes are known and they
										// differ.
										if (sourceLang != null && targetLang != null && !sourceLang.equals(targetLang))
										{
											// 번역하지 않을 앱 링크를 제거한 문자열을 번역에 사용

											String text = info.message.replaceAll(app.getResources().getString(R.string.APP_ID) + ":\\/\\/ttime\\/.[0-9]*[0-9]", "");
											text = text.replaceAll(app.getResources().getString(R.string.APP_ID) + ":\\/\\/ttime\\/[0-9]", "");

											text = text.replaceAll("<a href=''><\\/a>", "");

											String translated = translator.translate(text, sourceLang, targetLang);
											if (translated != null)
											{
												try
												{
													translated = StringUtil.unescapeXML(translated);
													// A result that equals the message, is the text
													// "null" or is contained in the message is dropped;
													// otherwise it is appended in parentheses on a new
													// line.
													if (translated.equals(info.message) || "null".equals(translated) || info.message.contains(translated)) {}		// 번역 실패: 결과 무시
													else {
														info.message = info.message + "\r\n(" + translated + ")";		// 원문과 번역 결과를 모두 표시
													}
												}
												catch (Exception e)	{		// 번역 로직 오류
													e.printStackTrace();
												}
											}
										}
									}
									count++;
									// Senders are built as ",id,id"; the leading comma is cut off
									// below, so ",5,7" becomes "5,7".
									senders += "," + talk.getSender().getMemberId();

									// Count and senders include talks already in the database;
									// only talks whose id is not stored yet are inserted.
									if (!app.database.existsTalk(info.talkId))		// 이미 저장된 대화인지 확인
									{
										app.database.addTalk(info);		// 로컬 DB에 대화 저장

										// 사진을 미리 폰에 내려받음
										Thread thread = new Thread(new ImageDownloader(app.getBaseContext(), info.photo + "t", null));
										// Downloads the photo with "t" appended to its name, on
										// its own thread.
										thread.start();
									}
								}

								// 푸시 테스트 메시지
								if (info.talkType == 2 && "PUSH_TEST".equals(info.message)) {
									EventBus.getDefault().post(new PushTestEvent());
								}

								// Every talk with a sender is marked received, whether it was
								// stored or not.
								talkApi.setTalkReceived(info.talkId, true);		// talk[i] 수신 완료 통보

								// 수신된 대화가 차단됐다면, 서버의 checked 상태를 변경
								if (blocked) {
									talkApi.setTalkChecked(info.talkId, null, true);
								}
							}
						}

						if (count > 0) // 수신된 총 메시지 개수
						{
							result.success = true;
							// The reason carries the count as text; for example, 3 talks give "3".
							result.reason = Integer.toString(count);

							// 발신자 ID
							result.extra = senders.length() > 1 ? senders.substring(1) : null;
						}

						if (ignored > 0) {
							// Ignored talks are reported in intExtra even when count is zero and
							// success stays false.
							result.intExtra = ignored;
						}
					}
				}
				catch (Exception e)
				{
					try {
						// Error details go to preferences and to a Parse "Error" object; any
						// failure while saving them, such as missing member details, is swallowed.
						preferences.edit().putString("error.last", e.getMessage()).apply();
						ParseObject error = new ParseObject("Error");
						error.put("Class", e.getClass().toString());
						error.put("MemberId", LoginManager.getInstance().getMemberDetails().getMemberId());
						error.put("Message", e.getMessage());
						error.save();
					}
					catch (Exception e2) {
						// 보조 로직의 에러는 무시
					}
				}
				
				// Reached after normal processing or a caught exception, but not after the early
				// return for a missing login.
				if (listener != null) {
					listener.onResult(result);
				}
			}
		});
		thread.start();
	}

	private String trimRegion(String lang)
	{
		// Returns the part before the first underscore; null, or a code without an underscore,
		// comes back unchanged.
		if (lang != null && lang.indexOf("_") != -1) {
			return lang.substring(0, lang.indexOf("_"));
		}
		return lang;
	}

	// 현재는 차단하는 메시지가 없음
	private boolean isBlockedMessage(String message)
	{
		boolean blocked = false;
		return blocked;
	}
}
