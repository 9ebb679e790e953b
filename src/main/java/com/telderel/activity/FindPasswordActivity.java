/*
 * Requests a new password for an email address. initViews prefills the email from the intent,
 * binds the request button by method name and scrolls the form when the email field is touched.
 * onRequestPasswordClick calls requestNewPassword. On success it toasts and closes after three
 * seconds; on failure it shows an alert whose text depends on result.reason. For a social sign-in
 * account, pressing OK posts an ActionEvent.ConfigEvent, opens LoginActivity and closes this
 * screen.
 */
package com.telderel.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.common.helpers.UiHelper;
import com.telderel.R;
import com.telderel.event.ActionEvent;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.LastError;
import com.telderel.domain.Result;
import com.telderel.domain.ValidationErrorInfo;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.session.AccountService;
import com.telderel.util.StringUtil;

import java.util.List;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class FindPasswordActivity extends ActionBarBaseActivity implements View.OnTouchListener {
    /**
     * Set when a failure reason is "sns_account", and read by the alert's OK listener to decide
     * whether to leave for LoginActivity. Once set, it stays true for the life of the activity.
     */
    private boolean snsAccount = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
		setContentView(R.layout.activity_find_password);

		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	// *****************************************************************************************************************
	// ***** 내 부 멤 버
	// *****************************************************************************************************************

	private void initViews() {
		String email = getIntent().getStringExtra("email");
		// The field is prefilled only when the caller passes an email extra.
		if (email != null) {
			query.id(R.id.etEmail).text(email);

		}
		// Bound by method name, so onRequestPasswordClick must stay public with this name and a
		// View parameter.
		query.id(R.id.btRequestPassword).clicked(this, "onRequestPasswordClick");
		query.id(R.id.etEmail).getView().setOnTouchListener(this);
	}

	// ***** (GUI) 새로운 비밀번호 요청
	public void onRequestPasswordClick(View view) {
		String email = query.id(R.id.etEmail).getText().toString();
		// When StringUtil.isEmpty reports the input empty, only a toast is shown and no request is
		// sent.
		if (StringUtil.isEmpty(email)) {
			toast(R.string.enter_email);
		} else {
			new AccountService().requestNewPassword(email, new ResultCallback2() {
				@Override
				public void onResult(Result result) {
					if (result.success) {
						toast(R.string.request_new_password_ok);
						// The 3000 ms delay leaves time to read the toast before the screen
						// closes.
						timerTask(new TimerTask() {
							@Override
							public void run() {
								finish();
							}
						}, 3000);
					} else {
						// Stays empty when the reason is unknown and no validation error can be
						// read, so the alert then shows an empty message.
						String errorMessage = "";
						if ("not_found".equals(result.reason)) {
							errorMessage = getString(R.string.request_new_password_email_not_found);
                        } else if("sns_account".equals(result.reason)){
                            // if the reason is 'sns_account', set message String with SNS name(s)
                            String snsAccountInfo = "--";
                            // The extra is checked for "1", "2" and "3" in that order, and only
                            // the first match adds a name. The "--" prefix, with or without ", ",
                            // is then stripped, e.g. a match on "3" gives "--, " plus the name,
                            // which becomes the name alone.
                            if (result.extra != null && result.extra.contains("1")) {
                                snsAccountInfo += "GooglePlus";
                            } else if (result.extra != null && result.extra.contains("2")) {
                                snsAccountInfo += ", Facebook";
                            } else if (result.extra != null && result.extra.contains("3")) {
                                snsAccountInfo += ", Twitter";
                            }
                            // With no match only "--" remains, which becomes an empty string here.
                            snsAccountInfo = snsAccountInfo.replace("--, ", "").replace("--", "");
                            snsAccount = true;
                            errorMessage = getString(R.string.request_new_password_failed_sns_account).replace("{1}", snsAccountInfo);
						} else {
							// Other reasons are read as validation errors from the extra, and only
							// the first error's message is shown.
							LastError lastError = new LastError(0, result.getExtra());
							List<ValidationErrorInfo> errorInfos = lastError.getValidationError();
							if (errorInfos != null && errorInfos.size() > 0) {
								errorMessage = errorInfos.get(0).message;
							}
						}
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // For other failures, OK only closes the alert and leaves the user
                                // here to retry.
                                if (snsAccount) {
                                    // Posts ActionEvent.ConfigEvent(100) to the default EventBus
                                    // before LoginActivity opens.
                                    EventBus.getDefault().post(new ActionEvent.ConfigEvent(100));
                                    startActivity(new Intent(activityContext, LoginActivity.class));
                                    finish();
                                }
                            }
                        };
                        // The callback may arrive after the activity has started finishing, and
                        // then no alert is shown.
                        if(!isFinishing()) {
                            UiHelper.showAlertDialog(themedContext, getString(R.string.request_new_password), errorMessage,
                                                     listener, UiHelper.EMPTY_LISTENER, android.R.string.ok, -1);
                        }
					}
				}
			});
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Target is the email field's bottom edge less 10 dp, converted to pixels for the screen
		// density, e.g. -10 dp is -20 px at density 2.
		int bottom = query.id(R.id.etEmail).getView().getBottom();
		int offsetInPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -10,
				getResources().getDisplayMetrics());
		bottom = bottom + offsetInPx;

		final ScrollView sv = (ScrollView) query.id(R.id.mainForm).getView();
		sv.smoothScrollTo(0, bottom);
		// Returning false leaves the touch unconsumed, so the field still gets focus and input.
		// The scroll runs for each touch event it receives.
		return false;
	}
}
