/*
 * Base activity that gives each screen shared setup and UI helpers. onCreate pulls the logger and
 * preferences, builds the themed context used by alerts, registers the activity with Application
 * and EventBus, and picks Firebase or Google Analytics; onStop and onDestroy undo these. A
 * LogoutEvent from another activity closes this one, and the progress, toast and alert helpers
 * keep at most one dialog or toast alive, moving work to the UI thread where they check for it.
 * The ttime helpers convert numbers to and from short Hashids strings.
 */
package com.telderel.global;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.common.helpers.AppLogger;
import com.common.helpers.UiHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.event.LogoutEvent;
import com.telderel.util.DesCipher;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActionBarBaseActivity extends AppCompatActivity {
	/**
	 * Only the most recent toast is kept so that a new toast, or onStop, can cancel it first.
	 */
	private Toast  lastToast;
	/**
	 * Set only when the Application reports Google Analytics as unsupported; otherwise onStart and
	 * onStop report to Google Analytics instead.
	 */
	private FirebaseAnalytics analytics;

	protected Application     app;
	protected AppLogger	      logger;
	protected ContextThemeWrapper themedContext;
	protected View			      statusView;
	protected View			      mainFormView;
	protected SharedPreferences   prefs;
	protected AQuery 		  query;
	/**
	 * The LogoutEvent handler compares the event's context with this to tell the sending activity
	 * apart.
	 */
	protected Context             activityContext = this;

	/**
	 * Null means no modal dialog is shown; showModalProgress creates it once, reuses it, and
	 * clears it on hide.
	 */
	private ProgressDialog         progressDialog = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// The cast assumes the manifest declares Application as the app class; otherwise it throws
		// ClassCastException.
		app = (Application)getApplication();
		logger = app.logger;
		themedContext = new ContextThemeWrapper(this, R.style.Theme_Telderel);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		prefs      = PreferenceManager.getDefaultSharedPreferences(this);
		query = new AQuery(this);

		app.addActivity(this);

		/* EventBus */
		if (!EventBus.getDefault().isRegistered(this)) {
			// EventBus rejects registering the same subscriber twice, so registration happens only
			// when not yet registered.
			EventBus.getDefault().register(this);
		}

		if (!app.isSupportGoogleAnalytics()) {
			analytics = FirebaseAnalytics.getInstance(this);
		}
	}


	@Override
	public void onDestroy() {
		/* EventBus */
		EventBus.getDefault().unregister(this);

		app.removeActivity(this);

		super.onDestroy();
	}


	@Override
	protected void onStart() {
		super.onStart();

		if (app.isSupportGoogleAnalytics()) {
			// The returned value is ignored here.
			app.getTracker();   // analytics 추적 등록

			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}


	@Override
	protected void onStop() {
		super.onStop();

		hideToast();

		if (app.isSupportGoogleAnalytics()) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(LogoutEvent logoutEvent) {
		if (logoutEvent.getContext() == null)
			return;

		// Trace: an event with uniqueId -1 closes every other open activity; with uniqueId 7, an
		// activity started with extra uniqueId 7 stays, while one started with 3 or with no extra
		// (read as -1) finishes. The activity whose context sent the event never finishes.
		if (!logoutEvent.getContext().equals(activityContext)) {
			if (logoutEvent.getUniqueId() == -1 || (logoutEvent.getUniqueId() != getIntent().getIntExtra("uniqueId", -1))) {
				logger.d("종료 이벤트 수신: %s", new Object[]{activityContext.getClass().getName()});

				this.overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
				finish();
			}
		}
	}


	/**
	 * 현재 화면에 대한 모달형 로딩을 보여줍니다.
	 * @param visible
	 * @param message
	 */
	protected void showModalProgress(boolean visible, String message) {
		try {
			// Only the no-message overload reaches this default; the resource-id overload passes
			// getString output, which is never null.
			if (message == null) {
				message = getString(R.string.loading);
			}

			if (visible) {
				// The dialog is built once and reused, so later calls only swap the text; the
				// custom layout set below must contain R.id.message for that lookup.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(activityContext, "", message, true);
					progressDialog.setCancelable(true);
					progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.loading));
					progressDialog.setContentView(R.layout.loading);
				}

				((TextView)progressDialog.findViewById(R.id.message)).setText(message);
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					// Dismissing and clearing happen on the UI thread, posting a Runnable when
					// called from a worker; only this hiding branch switches threads.
					if (UiHelper.isMainThread()) {
						progressDialog.dismiss();
						progressDialog = null;
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();
								progressDialog = null;
							}
						});
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 현재 화면에 대한 모달형 로딩을 보여줍니다.
	 * @param visible
	 * @param messageId
	 */
	protected void showModalProgress(boolean visible, int messageId) {
		showModalProgress(visible, getString(messageId));
	}

	/**
	 * 현재 화면에 대한 모달형 로딩을 보여줍니다.
	 * @param visible
	 */
	protected void showModalProgress(boolean visible) {
		showModalProgress(visible, null);
	}


	/**
	 * 로딩 화면을 보여줍니다.
	 * @param visible
	 * @param message
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	protected void showProgress(final boolean visible, final String message) {
		if (statusView == null) {
			statusView = findViewById(R.id.status);
		}

		if (mainFormView == null) {
			mainFormView = findViewById(R.id.mainForm);
		}

		// Shortcut Animations on Honeycomb MR2 and later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// On API 13 and later only the status view fades, to alpha 1 or 0 over the platform
			// short animation time, and becomes GONE when a hide ends; mainFormView is left as it
			// is.
			if (statusView != null) {
				int shortAnimTime = getResources().getInteger(
						android.R.integer.config_shortAnimTime);
				statusView.setVisibility(View.VISIBLE);
				statusView.animate().setDuration(shortAnimTime)
						.alpha(visible ? 1 : 0)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								statusView.setVisibility(visible ? View.VISIBLE
										: View.GONE);
							}
						});
			}
		} else {
			// Older platforms swap visibility at once: the status view shows while the main form
			// hides, and the reverse.
			if (statusView != null) {
				statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}

			if (mainFormView != null) {
				mainFormView.setVisibility(visible ? View.GONE : View.VISIBLE);
			}
		}

		ProgressBar progress = (ProgressBar)findViewById(R.id.progressBar);
		if (progress != null) {
			progress.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		TextView txt = (TextView)findViewById(R.id.status_message);
		if (txt != null) {
			if (message == null) {
				txt.setVisibility(View.GONE);
			} else {
				txt.setText(message);
			}
		}
	}

	/**
	 * 로딩 화면을 보여줍니다.
	 * @param visible
	 * @param messageId
	 */
	protected void showProgress(boolean visible, int messageId) {
		showProgress(visible, getString(messageId));
	}

	/**
	 * 로딩 화면을 보여줍니다.
	 * @param visible
	 */
	protected void showProgress(boolean visible) {
		showProgress(visible, null);
	}


	protected void toast(String message) {
		toast(message, Toast.LENGTH_SHORT);
	}

	protected void toast(String message, int duration) {
		// 표시되고 있는 메세지를 종료시킵니다.
		hideToast();

		// This variant does not check the thread, so it must be called on the main thread, unlike
		// the resource-id variant below.
		lastToast = UiHelper.showToast(activityContext, message, duration);
		lastToast.setGravity(Gravity.CENTER, 0, 0);
	}

	/**
	 * 메세지를 보여줍니다.
	 * @param messageId
	 */
	protected void toast(final int messageId) {
		toast(messageId, Toast.LENGTH_SHORT);
	}

	/**
	 * 메세지를 보여줍니다.
	 * @param messageId
	 * @param duration
	 */
	protected void toast(final int messageId, final int duration) {
		// Thread 를 통해 요청되는 부분이 있어서 현재 Thread 가 메인인지 확인하고
		// Runnable 을 통해 반영합니다.
		hideToast();

		if (UiHelper.isMainThread()) {
			this.lastToast = UiHelper.showToast(activityContext, messageId, duration);
			lastToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					lastToast = UiHelper.showToast(activityContext, messageId, duration);
					lastToast.setGravity(Gravity.CENTER, 0, 0);
				}
			});
		}
	}

	/**
	 * 현재 표시된 메세지를 종료합니다.
	 */
	protected void hideToast() {
		if (lastToast != null) {
			lastToast.cancel();
			lastToast = null;
		}
	}

	/**
	 * 간단한 알림용 다이얼로그를 보여줍니다.
	 * @param title {@link String} 제목
	 * @param message {@link String} 내용
	 */
	protected void alert(String title, String message) {
		try {
			// Both buttons get EMPTY_LISTENER so tapping OK just closes the dialog; failures to
			// show are logged rather than thrown.
			UiHelper.showAlertDialog(themedContext,
					title, message,
					UiHelper.EMPTY_LISTENER, UiHelper.EMPTY_LISTENER,
					android.R.string.ok, -1);
		} catch(Exception e) {
			logger.e("Error with alert() -> " + e.getMessage());
		}
	}

	/**
	 * 간단한 알림용 다이얼로그를 보여줍니다.
	 * @param titleId {@link Integer} 제목 리소스 ID
	 * @param messageId {@link Integer} 내용 리소스 ID
	 */
	protected void alert(int titleId, int messageId) {
		try {
			UiHelper.showAlertDialog(themedContext,
					titleId, messageId,
					UiHelper.EMPTY_LISTENER, UiHelper.EMPTY_LISTENER,
					android.R.string.ok, -1);
		} catch(Exception e) {
			logger.e("Error with alert() -> " + e.getMessage());
		}
	}

	/**
	 * 간단한 알림용 다이얼로그를 보여줍니다.
	 * @param titleId {@link Integer} 제목 리소스 ID
	 * @param messageId {@link Integer} 내용 리소스 ID
	 * @param listener {@link android.content.DialogInterface.OnClickListener} 다이얼로그 완료 버튼 클릭 리스너
	 */
	protected void alert(int titleId, int messageId, DialogInterface.OnClickListener listener) {
		try {
			// Here the given listener runs when OK is tapped.
			UiHelper.showAlertDialog(themedContext,
					titleId, messageId,
					listener, UiHelper.EMPTY_LISTENER,
					android.R.string.ok, -1);
		} catch(Exception e) {
			logger.e("Error with alert() -> " + e.getMessage());
		}
	}

	/**
	 * Each call creates a new Timer whose own thread runs the task once after delay milliseconds,
	 * off the UI thread; the returned Timer lets the caller cancel it.
	 */
	protected Timer timerTask(TimerTask t, long delay) {
		Timer timer = new Timer();
		timer.schedule(t, delay);

		return timer;
	}


	/**
	 * 암호화된 값을 복호화
	 * 
	 * @param encryptedValue
	 * @return
	 */
	protected String decryptSessionBaseDes(String encryptedValue) {
		if (encryptedValue == null) {
			return null;
		} else {
			DesCipher cipher = new DesCipher();
			return cipher.decryptSessionBaseDes(encryptedValue);
		}
	}


	/**
	 * 고유ID를 추출하기 위한 ttime을 생성
	 * 
	 * @param num
	 * @return
	 */
	protected String getTtimeCode(long num) {
		// Encode and decode share the same salt so they round-trip: getTtimeId(getTtimeCode(n))
		// returns n.
		org.hashids.Hashids hashids = new org.hashids.Hashids("IntToStringHashSalt");
		return hashids.encode(num);
	}


	/**
	 * ttime 으로부터 인덱스 추출 (톡아이디 등)
	 * 
	 * @param ttime
	 * @return
	 */
	protected long getTtimeId(String ttime) {
		org.hashids.Hashids hashids = new org.hashids.Hashids("IntToStringHashSalt");

		// Hashids returns an empty array for input it cannot decode with this salt, which maps to
		// -1.
		long[] result = hashids.decode(ttime);
		return (result.length == 0) ? -1 : result[0];
	}


	protected Drawable getFontIcon(int id) {
		return FontIconDrawable.inflate(activityContext, id);
	}


	protected boolean isSDCardMounted() {
		// Returns false for read-only mounts too, since MEDIA_MOUNTED_READ_ONLY is a separate
		// state.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

}
