/*
 * Gives fragments shared helpers. onAttach fills application, logger, context and preferences,
 * which every helper uses, so the helpers work only after attach. onCreate registers the fragment
 * with the default EventBus and onDestroy unregisters it. The progress helpers show either a modal
 * dialog or the layout's status view. Toasts replace the previous toast and always run on the main
 * thread, and decryptSessionBaseDes hands non-null values to DesCipher.
 */
package com.telderel.global;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.common.helpers.AppLogger;
import com.common.helpers.UiHelper;
import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.util.DesCipher;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's fragments, with the same helpers as {@link ActionBarBaseActivity}.
 */
public class BaseFragment extends Fragment {
	private Toast lastToast;
	/**
	 * Null while no modal dialog exists. It is created on the first show and reset to null after
	 * dismissal.
	 */
	private ProgressDialog progressDialog = null;

	protected Application       application;
	protected AppLogger         logger;
	protected Context           context;
	protected SharedPreferences preferences;
	protected AQuery            helper;
	/**
	 * Found once by the id R.id.status and then cached. A subclass may assign it before the first
	 * showProgress.
	 */
	protected View              statusView;


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		this.context = context;
		application  = Application.getInstance();
		logger       = application.logger;
		preferences  = PreferenceManager.getDefaultSharedPreferences(context);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* EventBus */
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}


	@Override
	public void onDestroy() {
		/* EventBus */
		EventBus.getDefault().unregister(this);

		super.onDestroy();
	}


	/**
	 * 현재 화면에 대한 모달형 로딩을 보여줍니다.
	 */
	protected void showModalProgress(boolean visible, String message) {
		// Any exception, for example from getString on a detached fragment, is swallowed, so the
		// call then does nothing.
		try {
			if (message == null) {
				message = getString(R.string.loading);
			}

			if (visible) {
				if (progressDialog == null) {
					// The dialog is built once and reused; later calls with visible true only
					// replace the message text.
					progressDialog = ProgressDialog.show(context, "", message, true);
					progressDialog.setCancelable(true);
					progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.loading));
					// The custom layout replaces the default content, so the message is set
					// through that layout's R.id.message view.
					progressDialog.setContentView(R.layout.loading);
				}

				((TextView)progressDialog.findViewById(R.id.message)).setText(message);
			} else {
				// Hiding acts only on a dialog that is showing. The dismissal and the reset to
				// null run on the main thread.
				if (progressDialog != null && progressDialog.isShowing()) {
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							progressDialog = null;
						}
					});
				}
			}
		} catch (Exception e) {
		}
	}

	protected void showModalProgress(boolean visible, int messageId) {
		showModalProgress(visible, getString(messageId));
	}

	protected void showModalProgress(boolean visible) {
		showModalProgress(visible, null);
	}


	/**
	 * 로딩 화면을 보여줍니다. A fragment without a status view or a view shows nothing.
	 */
	protected void showProgress(final boolean visible, final String message) {
		View root = getView();

		// The status view can be looked up only while the fragment's view exists. Before
		// onCreateView or after onDestroyView, getView is null and only an already cached
		// statusView is animated.
		if (statusView == null && root != null) {
			statusView = root.findViewById(R.id.status);
		}

		if (statusView != null) {
			int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
			// Made visible before the fade so that a fade-in from GONE can be seen. After a
			// fade-out the end listener sets GONE; after a fade-in the view stays VISIBLE.
			statusView.setVisibility(View.VISIBLE);
			statusView.animate().setDuration(shortAnimTime)
					.alpha(visible ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
						}
					});
		}

		if (root != null) {
			ProgressBar progress = (ProgressBar)root.findViewById(R.id.progressBar);
			if (progress != null) {
				progress.setVisibility(visible ? View.VISIBLE : View.GONE);
			}

			TextView txt = (TextView)root.findViewById(R.id.status_message);
			if (txt != null) {
				// A null message hides the text line; a non-null message only replaces its text.
				if (message == null) {
					txt.setVisibility(View.GONE);
				} else {
					txt.setText(message);
				}
			}
		}
	}

	protected void showProgress(boolean visible, int messageId) {
		showProgress(visible, getString(messageId));
	}

	protected void showProgress(boolean visible) {
		showProgress(visible, null);
	}


	protected void toast(String message) {
		toast(message, Toast.LENGTH_SHORT);
	}

	protected void toast(final String message, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Cancelling first makes quick successive toasts replace each other instead of
				// queueing.
				hideToast();
				lastToast = UiHelper.showToast(context, message, duration);
				lastToast.setGravity(Gravity.CENTER, 0, 0);
			}
		});
	}

	protected void toast(int messageId) {
		toast(messageId, Toast.LENGTH_SHORT);
	}

	protected void toast(final int messageId, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				hideToast();
				lastToast = UiHelper.showToast(context, messageId, duration);
				lastToast.setGravity(Gravity.CENTER, 0, 0);
			}
		});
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
	 * Runs at once on the main thread, otherwise posts to it.
	 */
	private void runOnUiThread(Runnable runnable) {
		// Unlike Activity.runOnUiThread, this needs no attached activity. Off the main thread it
		// posts to a new Handler on the main looper, so the runnable runs later, not at once.
		if (UiHelper.isMainThread()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}


	/**
	 * 암호화된 값을 복호화
	 */
	protected String decryptSessionBaseDes(String encryptedValue) {
		// Null passes through without creating a cipher; otherwise a new DesCipher is made on
		// every call.
		if (encryptedValue == null) {
			return null;
		} else {
			DesCipher cipher = new DesCipher();
			return cipher.decryptSessionBaseDes(encryptedValue);
		}
	}


	protected Drawable getFontIcon(int id) {
		// Inflates with the attached context, from the icon font that Application.onCreate
		// registers.
		return FontIconDrawable.inflate(context, id);
	}
}
