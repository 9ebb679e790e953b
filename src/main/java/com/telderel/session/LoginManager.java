/*
 * Holds the app-wide login state in a lazily created singleton. A login call answers at once when
 * already logged in, when credentials are missing, or when no login type is stored. Otherwise it
 * queues its listener and, if no request is in flight, sends one MemberService login. A good reply
 * stores the member details and saves profile fields to preferences, then sets crash-report
 * fields, reconciles the push token and updates buddy info, location and topic subscriptions.
 * Every queued listener is then called with the logged-in flag, and logout clears the state only
 * when the server reports success.
 */
package com.telderel.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.common.helpers.AppLogger;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telderel.AppConfig;
import com.telderel.activity.SignupActivity;
import com.telderel.api.MemberService;
import com.telderel.api.TalkApi;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.LastError;
import com.telderel.domain.MarketType;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Result;
import com.telderel.global.Application;
import com.telderel.util.PlayServicesUtil;
import com.telderel.util.PushRegistrar;
import com.telderel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//==================================================================================================
//     앱 전역에서 사용자의 로그인 상태를 관리
//==================================================================================================
public class LoginManager
{
	/**
	 * Public and static, so code elsewhere can read or replace it directly without going through
	 * getInstance.
	 */
	public static LoginManager instance;

	//==============================================================================================
	//     회원이 로그인됐는지 아닌지 여부. 한 번 로그인에 성공하면, 명시적으로 로그아웃 처리를
	//     하지 않는 한 loggedIn 필드는 true로 남음
	//==============================================================================================
	private boolean loggedIn;
	/**
	 * Set before the server call and cleared in the reply's finally block; while it is true,
	 * further login calls only add their listener to the queue.
	 */
	private boolean loginInProgress;
	/**
	 * Parsed from the login reply's extra text; null means there is no usable session, and
	 * isLoggedIn also requires this to be non-null.
	 */
	private MemberDetails memberDetails;

	/**
	 * Filled from the service's error when a login reply fails; a later successful login does not
	 * clear it.
	 */
	private LastError lastError;

	/**
	 * Listeners waiting on the login in flight; every add and drain happens under the lock on
	 * Object.class, and the list is emptied after each reply.
	 */
	private List<LoginListener> pendingListeners;

	private Application application;
	private AppLogger logger;

	//==============================================================================================
	//     LoginManager 클래스의 생성자
	//==============================================================================================
    public LoginManager()
    {
		loggedIn = false;
		loginInProgress = false;
		memberDetails = null;

		// Application.getInstance must already be usable here, because the logger is taken from
		// it.
		application = Application.getInstance();
		logger = application.logger;

		pendingListeners = new ArrayList<>();
    }

	//==============================================================================================
	//     목적: LoginManager의 싱글톤 객체를 반환
	//==============================================================================================
    public static synchronized LoginManager getInstance()
	{
		// Created on the first call; the synchronized method keeps two threads from each building
		// their own instance.
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	//==============================================================================================
	//     목적: 로그인 되었는지를 반환
	//==============================================================================================
	public boolean isLoggedIn()
	{
		// Both must hold: loggedIn can stay true while memberDetails becomes null (failed reply or
		// setMemberDetails(null)), and then this returns false.
		return loggedIn && (memberDetails != null);
	}

	//==============================================================================================
	//     목적: 로그인 성공 여부를 지정
	//==============================================================================================
	public LoginManager setLoggedIn(boolean logged)
	{
		this.loggedIn = logged;
		// Logging out also drops the member details; the method returns this so calls can be
		// chained.
		if (!logged) {
			memberDetails = null;
		}
		return this;
	}

	//==============================================================================================
	//     목적: 회원 상세 정보를 반환
	//==============================================================================================
	public MemberDetails getMemberDetails()
	{
		return memberDetails;
	}

	//==============================================================================================
	//     목적: 회원 상세 정보를 설정
	//==============================================================================================
	public void setMemberDetails(MemberDetails memberDetails)
	{
		// Does not touch loggedIn, but passing null here is enough to make isLoggedIn return
		// false.
		this.memberDetails = memberDetails;
	}

	//==============================================================================================
	//     알림: 로그인 요청을 스레드로 처리하므로 UI 쓰레드의 화면이 블록킹 되지 않음
	//==============================================================================================
	public void loginInThread(final LoginListener listener)
	{
		// In the early-return cases of login, the listener is called on this new thread, so it may
		// not run on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				login(listener);
			}
		}).start();
	}

	//==============================================================================================
	//     목적: 저장된 로그인 정보로 로그인
	//==============================================================================================
	public void login(LoginListener listener)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);

		// "login.email" holds the profile ID for every auth type, and "login.password" holds the
		// credential. With no stored type nothing is sent and the listener gets loggedIn.
		int logintype = preferences.getInt("login.type", MemberInfo.AuthType.UNKNOWN.getValue());
		String profileId = preferences.getString("login.email", null);
		String password = preferences.getString("login.password", null);

		// The PASSWORD branch goes through the three-argument login, which calls the four-argument
		// login with the PASSWORD value, so both branches end in the same method.
		if (logintype != MemberInfo.AuthType.UNKNOWN.getValue()) {
			if (logintype == MemberInfo.AuthType.PASSWORD.getValue()) {	// 이메일에 의한 로그인
				login(profileId, password, listener);
			} else {	// 그 밖의 인증 방식에 의한 로그인
				login(logintype, profileId, password, listener);
			}
		}
		else if (listener != null) {
			// Reports the current flag, which can be true from an earlier successful login even
			// though no login type is stored now.
			listener.onLogin(loggedIn);
		}
	}

	//==============================================================================================
	//     목적: 사용자가 입력한 아이디와 암호로 로그인
	//==============================================================================================
	public void login(String username, String password, LoginListener listener)
	{
		// Uses the PASSWORD type value so email logins share the queueing and reply handling of
		// the general login.
		login(MemberInfo.AuthType.PASSWORD.getValue(), username, password, listener);
	}

	//==============================================================================================
	//     목적: 인증 방식별 로그인 처리
	//==============================================================================================
	public void login(final int type, final String profileId, final String password, final LoginListener listener)
	{
		// Only the loggedIn flag is checked, not memberDetails, so a set flag skips the server
		// request and reports true.
		if (loggedIn) {
			logger.d("이미 로그인 되어 있음");
			if (listener != null) {
				listener.onLogin(true);		// loggedIn 상태를 콜백 함수의 인자로 전달
			}
		}
		else if (profileId == null || password == null) {
			// A null id or credential ends the attempt without queuing the listener or touching
			// loginInProgress.
			logger.d("아이디/암호 정보 누락");
			if (listener != null) {
				listener.onLogin(false);
			}
		}
		else
		{
			if (listener != null)
			{
				// The listener is queued before the in-flight check, so a caller arriving during a
				// request is answered by that request's reply.
				synchronized (Object.class)
				{
					pendingListeners.add(listener);		// 리스너를 메모리에 잠시 저장
				}
			}
			if (loginInProgress)		// 이미 로그인 진행 중이라면, 로그인 요청을 다시 보내지 않음
			{
				logger.d("LoginManager.login() -> 이미 로그인 시도 중입니다.");
			}
			else		// 서버에 로그인 요청
			{
				// Set before sending, so any login call made before the reply arrives only queues
				// its listener.
				loginInProgress = true;

				final MemberService service = new MemberService();
				service.login(type, profileId, password, new ResultCallback2() {
					public void onResult(Result result)
					{
						try
						{
							// A success with an empty extra falls to the else branch below and is
							// handled like a failed login.
							if (result.success && !StringUtil.isEmpty(result.extra))
							{
								memberDetails = MemberDetails.getInstance(result.extra);		// 회원 기본 정보 복원
								// memberDetails is null in this case, so isLoggedIn stays false;
								// the queued listeners are still called from the finally block.
								if (memberDetails == null) {
									logger.d("회원 정보 오류");
								}
								else {
									// Marked before the side steps below, so an exception in any
									// of them still leaves the session logged in, and the
									// listeners receive true.
									setLoggedIn(true);
									logger.d("로그인 완료");

									SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
									// Saves the member id, nick and photo in the default
									// preferences; TalkReceivingManager reads "memberId" from the
									// same preferences.
									preferences.edit().putInt("memberId", memberDetails.getMemberId())
											.putString("member.nick", memberDetails.getNick())
											.putString("member.photo", memberDetails.getPhoto()).apply();

									// 성별에 따라 관심 성별을 설정
									if ("nsc.cuckoo".equals("com.telderel") && memberDetails.getGender() > -1) {
										preferences.edit().putInt("memberlist.sexualinterest",
												memberDetails.getGender() == 0 ? 1 : 0).apply();
									}

									//crash analytics 에 사용자 정보 등록
									com.crashlytics.android.Crashlytics.setUserIdentifier(Integer.toString(memberDetails.getMemberId()));
									com.crashlytics.android.Crashlytics.setUserName(memberDetails.getNick());
									com.crashlytics.android.Crashlytics.setUserEmail(memberDetails.getEmail());

									//에러 발생 시 참고할만한 정보들 저장
									Crashlytics.setInt("member.memberId", memberDetails.getMemberId());
									// These custom keys are attached to crash reports, together
									// with the push registration flag and whether Play services
									// are available.
									Crashlytics.setString("member.nick", memberDetails.getNick());
									Crashlytics.setString("member.email", memberDetails.getEmail());
									Crashlytics.setBool("gcm.register",
											preferences.getBoolean("gcm.register", false));
									Crashlytics.setBool("PlayServices.isAvaliable",PlayServicesUtil.isAvailablePlayServices(application.getBaseContext()));

									// The member's password field carries the new auth token; an
									// empty one leaves the stored token unchanged.
									String authToken = memberDetails.getPassword();		// 신규 인증키
									logger.d("received authToken");
									if (!StringUtil.isEmpty(authToken)) {
										application.setAuthToken(authToken);
									}
									// "-" is the default when no token is stored. The cases run in
									// order: a stored token with server key "--" is refreshed; a
									// stored token that differs from Firebase's current one
									// registers the current one; otherwise the stored token is
									// registered again if gcm.register is false, it differs from
									// the server key, or the server key is empty.
									String pushKey = preferences.getString("gcm.token", "-");
									if (!"-".equals(pushKey) && "--".equals(memberDetails.getPushKey()))	// 서버의 push key가 "--"인 경우 토큰 갱신
									{
										PushRegistrar.refresh(application);
									}
									else if (!pushKey.equals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken()))	// 이전 등록 ID와 다를 때
									{
										// If Firebase has no token yet, registerPushId asks for a
										// refresh instead of sending anything.
										registerPushId(FirebaseInstanceId.getInstance().getToken(), preferences);
									}
									else if (!preferences.getBoolean("gcm.register", false) || !pushKey.equals(memberDetails.getPushKey())
											|| StringUtil.isEmpty(memberDetails.getPushKey()))
									{
										registerPushId(preferences.getString("gcm.token", null), preferences);
									}

									// The cube value from the login reply is stored on the
									// application.
									application.setCube(result.cube);

									// Requests fresh member info for every buddy in the local talk
									// rooms, keyed by the memberId saved a few lines above.
									TalkManager talkManager = new TalkManager();		// BuddyInfo 정보를 업데이트
									talkManager.updateBuddyInfo();

									// Skipped for the ONESTORE market; a reply reason equal to
									// "location" becomes the boolean passed to setLocation.
									if (AppConfig.storeType != MarketType.ONESTORE)
									{
										try {
											service.setLocation("location".equals(result.reason), new ResultCallback2() {
												public void onResult(Result result) {
													logger.d("위치 정보 업데이트: %s", Boolean.toString(result.success));
													if (!result.success) {
														logger.d("-> %s", result.reason);
													}
												}
											});
										}
										catch (Exception e) {
											// Failures here are only logged, so the topic
											// subscriptions below still run.
											logger.e("위치 정보 업데이트 실패: %s", e.getMessage());
										}
									}
									// Subscribes to a notice topic named after the package, then
									// to a version topic built as package plus ".version." plus
									// version code; for example, package p with code 12 gives
									// "p.version.12".
									FirebaseMessaging.getInstance().
											subscribeToTopic(String.format("%s.notice", application.getPackageName()));

									//버전별로 분기 하기 위한 구독 설정
									FirebaseMessaging.getInstance().subscribeToTopic(
											String.format(Locale.getDefault(), "%s.version.", application.getPackageName()) + application.getVersionCode());

								}
							}
							else {
								logger.d("로그인 실패: %s -> %s", result.reason, result.extra);
								// Clearing the details makes isLoggedIn report false.
								memberDetails = null;
								// Keeps the service's error so callers can read it with
								// getLastError after their listener fires.
								setLastError(service.getLastError());
							}
						}
						finally
						{
							synchronized (Object.class)
							{
								// Runs after success, failure or any exception above, so no queued
								// listener is left waiting; each one gets the loggedIn flag rather
								// than the Result.
								for (LoginListener item : pendingListeners)		// 로그인 리스너들에 대한 콜백
								{
									if (item != null) {
										item.onLogin(loggedIn);
									}
								}
								// The queue is cleared and the flag is reset together under the
								// lock, so the next login call can start a new request.
								pendingListeners.clear();
								loginInProgress = false;
								logger.d("로그인 처리 완료");
							}
						}
					}
				});
			}
		}
	}

	//==============================================================================================
	//     목적: 로그아웃 처리. 성공하면 로그인 상태를 해제함
	//==============================================================================================
	public void logout(final ResultCallback2 callback)
	{
		MemberService service = new MemberService();
		service.logout(new ResultCallback2() {
			public void onResult(Result result) {
				// A failed logout leaves loggedIn and memberDetails as they were; the callback
				// receives the result either way.
				if (result.success) {
					setLoggedIn(false);
				}
				if (callback != null) {
					callback.onResult(result);
				}
			}
		});
	}

	//==============================================================================================
	//     목적: 로그인 처리에 대한 콜백 인터페이스
	//==============================================================================================
	public interface LoginListener
	{
		/**
		 * Receives the loggedIn flag, on whichever thread ran login or delivered the service
		 * reply.
		 */
		void onLogin(boolean logged);
	}

    public boolean isLoginInProgress()
	{
		return loginInProgress;
	}

	//==============================================================================================
	//     목적: 웹 서비스 실패 시의 오류 정보를 저장함
	//==============================================================================================
	public void setLastError(LastError error)
	{
		lastError = error;
		// A null error is still stored, but it is not logged.
		if (application != null && error != null) {
			application.logger.d("Error: %s", error.getMessage());
		}
	}

	//==============================================================================================
	//     목적: 웹 서비스 실패 시의 오류 정보를 반환함
	//==============================================================================================
	public LastError getLastError()
	{
		return lastError;
	}

	//==============================================================================================
	//     목적: FCM 토큰을 서버에 등록함. 토큰이 없으면 토큰 갱신을 요청함
	//==============================================================================================
	private void registerPushId(String pushKey, SharedPreferences preferences)
	{
		// With no token, asks PushRegistrar to refresh instead of sending anything to the server.
		if (StringUtil.isEmpty(pushKey)) {
			PushRegistrar.refresh(application);
		}
		else
		{
			TalkApi talkApi = new TalkApi();
			try
			{
				talkApi.registerPushId(pushKey, new ResultCallback2() {
					public void onResult(Result result) {
						// Saves the outcome under "gcm.register", which the next login reads to
						// decide whether to register again.
						preferences.edit().putBoolean("gcm.register", result.success).apply();

						//  클라이언트에서 기존 등록을 해제
						if (!result.success) {
							PushRegistrar.unregister(application);
						}
					}
				});
			}
			catch (Exception e)
			{
				// If sending throws, the client registration is dropped, the same as on a failed
				// reply.
				application.logger.d("registerFcm --> error: %s", e.getMessage());
				PushRegistrar.unregister(application);
			}
		}
	}

	//==============================================================================================
	//     회원 가입 페이지를 띄운다.
	//     loadingActivityClass: 회원 가입 후에 자동 로그인을 처리하고 메인 액티비티를 띄우기 위한 작업 페이지
	//==============================================================================================
	public void showJoinActivity(Context context, Class<?> loadingActivityClass)
	{
		// The loading activity class is passed as a Serializable extra named
		// "loadingActivityClass" for SignupActivity to read.
		Intent intent = new Intent(context, SignupActivity.class);
		intent.putExtra("loadingActivityClass", loadingActivityClass);
		context.startActivity(intent);
	}
}
