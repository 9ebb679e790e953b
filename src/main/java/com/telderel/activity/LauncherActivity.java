/*
 * Decides where the app goes at launch. The activity starts background initialization and waits
 * briefly for any login already under way. It then starts the talk service and either opens the
 * next screen or logs in with the stored login type. InitRunnable drives this sequence on its own
 * thread. LoginManager reports back through onLogin, which leads to openActivity on success or
 * LoginActivity on failure. Results from the external login screens arrive in onActivityResult and
 * go through loginWithCredentials. Once a destination is started, this activity finishes itself.
 */
package com.telderel.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInviteReferral;
import com.telderel.R;
import com.telderel.background.GuideListLoader;
import com.telderel.domain.LastError;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.MemberInfo;
import com.telderel.event.LogoutEvent;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.service.RegistrationIntentService;
import com.telderel.service.TalkService;
import com.telderel.session.LoginManager;
import com.telderel.util.DesCipher;
import com.telderel.util.PlayServicesUtil;
import com.telderel.util.ProfileUtil;
import com.telderel.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

public class LauncherActivity extends ActionBarBaseActivity implements LoginManager.LoginListener {

	/**
	 * Read from prefs on the init thread and used later by loginWithCredentials. It stays 0 if
	 * InitRunnable never reaches the login branch.
	 */
	private int loginType = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.logger.d("LauncherActivity.onCreate()");

		Intent intent = getIntent();
		// A missing intent or a missing "action" extra falls to the default 0, so only an explicit
		// 8000 takes this shortcut.
		if (intent != null && intent.getIntExtra("action", 0) == 8000) {
			final int activityCount = this.app.getActivityCount();
			this.logger.d("activityCount: %d", activityCount);

			// With other activities already alive, the full start-up is skipped. A LogoutEvent
			// carrying a fresh unique id is posted, and the same id is passed to MainActivity so
			// the two can be matched.
			if (activityCount > 1) {
				LogoutEvent logoutEvent = new LogoutEvent(this.activityContext);
				logoutEvent.setUniqueId(com.common.helpers.UiHelper.generateViewId());
				EventBus.getDefault().post(logoutEvent);

				this.logger.d("톡 확인위해 MainActivity 액티비티 실행");
				intent = new Intent(this.activityContext, MainActivity.class);
				intent.putExtra("uniqueId", logoutEvent.getUniqueId());
				startActivity(intent);

				finish();
				return;
			}
		}

		// Reached on a normal launch, and also for 8000 when this is the only activity.
		startInitialization();
	}

	/** GCM 초기화를 진행 */
	private void startInitialization() {
		// The work is moved off the main thread because InitRunnable sleeps and blocks while it
		// waits.
		new Thread(new InitRunnable()).start();
	}

	/**
	 * Runs the start-up steps in a fixed order: guide preload, push registration, referral, talk
	 * service, then routing. It finishes this activity on every route.
	 */
	class InitRunnable implements Runnable {

		@Override
		public void run() {
			// the guide's images, downloaded ahead for GuideActivity; run here, before the login, since off the main
			// thread its request ends first and the login then goes out on the session (cookie) that it set
			new GuideListLoader(app).run();

			// Without Play services, registration is skipped and an error is shown on the UI
			// thread, but start-up still continues.
			if (PlayServicesUtil.isAvailablePlayServices(activityContext)) {
				Intent intent = new Intent(activityContext, RegistrationIntentService.class);
				startService(intent);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						toast(R.string.error_gcm_not_supported, Toast.LENGTH_LONG);
						PlayServicesUtil.showErrorWithPlayServices(LauncherActivity.this);
					}
				});
			}

			// 초대 코드 확인
			Intent intent = getIntent();
			// onStart performs the same check. Both calls write the same preference keys, so
			// running it twice only overwrites them.
			if (AppInviteReferral.hasReferral(intent)) {
				handleReferral(intent);
			}

			app.setUrlPhoto("http://images.example/");

			// Polls at most five times, one second apart, so a login already in progress delays
			// start-up by up to about five seconds. loopCount records how many seconds were
			// waited.
			int maxCount = 5;
			int loopCount = 0;
			while (loopCount < maxCount) {
				boolean isLoginInProgress = LoginManager.getInstance().isLoginInProgress();
				if (!isLoginInProgress)
					break;

				logger.d("로그인 처리 중이라 대기 중...");
				loopCount++;
				SystemClock.sleep(1000);
			}

			// 톡 서비스 시작
			startTalkService();

			if (LoginManager.getInstance().isLoggedIn()) {
				// 약간의 대기시간 적용
				if (loopCount == 0) {
					// Only runs when no waiting happened. For example, if login was already done,
					// loopCount is 0 and this adds a one-second pause. After two polls, loopCount
					// is 2 and no pause is added.
					SystemClock.sleep(1000);
				}
				openActivity();
			} else {
				// Any type saved by an earlier login decides whether an automatic login is
				// attempted.
				loginType = prefs.getInt("login.type", MemberInfo.AuthType.UNKNOWN.getValue());
				logger.d("loginType: %d", loginType);

				// For a non-negative type, the result comes back through onLogin. For a negative
				// type, the user goes straight to LoginActivity after a one-second pause.
				if (loginType >= 0) {
					LoginManager.getInstance().login(LauncherActivity.this);
				} else {
					// 약간의 대기시간 적용
					SystemClock.sleep(1000);
					moveToLoginActivity();
					LauncherActivity.this.finish();
				}
			}
		}
	}

	private void moveToLoginActivity() {
		logger.d("moveToLoginActivity()");
		Intent intent = new Intent(this.activityContext, LoginActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = getIntent();
		if (AppInviteReferral.hasReferral(intent)) {
			handleReferral(intent);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Only request codes 1000 to 1002 are treated as login results. Any other code simply
		// finishes the activity.
		if (requestCode == 1000 || requestCode == 1001 || requestCode == 1002) {
			logger.d("SNS 로그인 요청 결과 -> %s", Boolean.toString(resultCode == RESULT_OK));
			// On success it returns without finishing, so the activity stays alive until onLogin
			// finishes it.
			if (resultCode == RESULT_OK) {
				loginWithCredentials(intent.getStringExtra("id"), intent.getStringExtra("password"));
				return;
			} else {
				moveToLoginActivity();
			}
		}

		finish();
	}

	private void openActivity() {
		logger.d("openActivity()");

		// Reuses the launch intent, so its action, type and extras carry over to the next screen.
		final Intent intent = getIntent();
		final MemberDetails memberDetails = LoginManager.getInstance().getMemberDetails();
		String action = intent.getAction();
		String type = intent.getType();

		// Share intents with a MIME type are redirected to FunWriteActivity with their extras left
		// intact.
		if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) && type != null) {
			// 공유 인텐트를 FunWriteActivity 로 전달
			intent.setClass(this.activityContext, FunWriteActivity.class);
			startActivity(intent);
		} else {
			// 프로필 정보 확인
			if (!ProfileUtil.isFilledBasicInfo(memberDetails)) {

				// The toast must run on the UI thread, and openActivity can be called from the
				// init thread. The captured final intent is still valid even after finish() below
				// has run.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 프로필 작성 가이드 메시지
						toast(R.string.enter_profile, Toast.LENGTH_LONG);

						intent.setClass(activityContext, ProfileActivity.class);
						intent.putExtra("memberId", prefs.getInt("memberId", 0));
						intent.putExtra("caller", LauncherActivity.class.getSimpleName());
						startActivity(intent);
					}
				});

			} else {
				// The 8000 case posts a LogoutEvent with no unique id before opening MainActivity.
				// Every other case just opens MainActivity.
				if (8000 == intent.getIntExtra("action", 0)) {
					this.logger.d("톡 확인을 위해 액티비티 실행");
					EventBus.getDefault().post(new LogoutEvent());
					startActivity(new Intent(this.activityContext, MainActivity.class));
				} else {
					startActivity(new Intent(this.activityContext, MainActivity.class));
				}
			}
		}

		// Runs on every branch, even before the posted profile runnable has executed.
		finish();
	}

	private void loginWithCredentials(final String loginId, final String password) {
		String encryptedPassword;
		try {
			// Any failure while encrypting the password sends the user back to LoginActivity
			// instead of logging in.
			encryptedPassword = new DesCipher().encrypt(password);
		} catch (Exception e) {
			logger.e("login(): error -> ", e.getMessage());
			moveToLoginActivity();
			finish();
			return;
		}

		// Uses the loginType read during InitRunnable and registers this activity as the listener,
		// so the result arrives in onLogin.
		LoginManager.getInstance().login(this.loginType, loginId, encryptedPassword, this);
	}

	/**
	 * 로그인에 대한 콜백 결과
	 * 
	 * @param success
	 *            성공유무
	 */
	@Override
	public void onLogin(final boolean success) {
		logger.d("onLogin(%s)", Boolean.toString(success));
		if (success) {
			openActivity();
		} else {
			Intent intent = new Intent(this.activityContext, LoginActivity.class);
			LastError lastError = LoginManager.getInstance().getLastError();
			// "update" is true only when a last error exists and its code is 1003. A null error
			// gives false.
			intent.putExtra("update", lastError != null && lastError.code == 1003 ? true : false);
			startActivity(intent);
		}
		
		// Runs after both outcomes, so this activity never remains once a next screen is chosen.
		finish();
	}

	/** 톡 서비스를 실행 */
	private void startTalkService() {
		// The check avoids sending a second start request while the service is already listed as
		// running.
		if (!isTalkServiceRunning()) {
			logger.d("톡 서비스 시작 요청");

			// The service is started through the application context, so it is not tied to this
			// short-lived activity.
			Thread thread = new Thread() {
				@Override
				public void run() {
					Context context = app.getApplicationContext();
					context.startService(new Intent(context, TalkService.class));
				}
			};
			thread.start();
		}
	}

	/**
	 * 톡 서비스 실행 여부 리턴
	 * 
	 * @return 서비스 구동 여부
	 */
	private boolean isTalkServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Matches a running service by its fully qualified class name. The loop returns false if
		// none match or the list is empty.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (TalkService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/** Handle the referral by reading the invitation ID and the deep link */
	private void handleReferral(final Intent intent) {
		String invitationId = AppInviteReferral.getInvitationId(intent);
		String deepLink = AppInviteReferral.getDeepLink(intent);

		this.logger.d("Found Referral: " + invitationId + ":" + deepLink);

		// Saves only when both values are non-empty. apply() writes to disk asynchronously.
		if (!StringUtil.isEmpty(invitationId) && !StringUtil.isEmpty(deepLink)) {
			this.prefs.edit().putString("referral.invitationId", invitationId)
					.putString("referral.deepLink", deepLink).apply();
		}
	}
}
