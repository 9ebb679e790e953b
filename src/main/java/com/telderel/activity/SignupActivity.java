/*
 * Collects email, password and confirmation, validates them locally and passes them to
 * MemberService.signUp. The server's reason string decides which toast or dialog is shown and
 * which field gets focus. On success, or on an existing email that does not trigger the confirm
 * dialog, the screen opens LoginByEmailActivity with the email after three seconds and closes.
 * Signup is gated by a READ_PHONE_STATE check that applies only under a build-dependent condition.
 * Touching any of the three fields schedules a delayed scroll of the form.
 */
package com.telderel.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.common.helpers.UiHelper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;
import com.telderel.R;
import com.telderel.api.MemberService;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Result;
import com.telderel.event.ActionEvent;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.DateUtil;
import com.telderel.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

public class SignupActivity extends ActionBarBaseActivity implements View.OnTouchListener {
    /**
     * The three form inputs are bound in setupViews and read again on every attemptSignup call,
     * including the retry from the existing-email dialog.
     */
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmField;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_singup);
        this.setupViews();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }

    private void setupViews() {
        setTitle(R.string.su_title);
        this.query.id(R.id.btSignup).clicked(this, "onSignupClick");
        emailField = this.query.id(R.id.etEmail).getEditText();
        // All three fields share this activity's onTouch, which scrolls the form.
        emailField.setOnTouchListener(this);
        passwordField = this.query.id(R.id.etPassword).getEditText();
        passwordField.setOnTouchListener(this);
        confirmField = this.query.id(R.id.etConfirm).getEditText();
        confirmField.setOnTouchListener(this);

        passwordField.setOnTouchListener(this);
        confirmField.setOnTouchListener(this);

        TextView tvPolicyLink = this.query.id(R.id.tvPolicy).getTextView();
        // The terms text is HTML, and LinkMovementMethod makes its links respond to taps.
        tvPolicyLink.setText(StringUtil.fromHtml(getString(R.string.signup_terms_policy)));
        tvPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Runs the permission check once on open; its return value is ignored here.
        checkPhoneStatePermission();
    }

    /**
     * Returns true when signup may go ahead. When the build condition is false it returns true
     * without checking. Otherwise it returns true only if READ_PHONE_STATE is already granted. If
     * a Dexter request is in flight it returns false. Else it starts a request and returns false
     * at once, so the user must press signup again after granting.
     */
    private boolean checkPhoneStatePermission() {
        boolean phoneStateGranted = true;
        // build-specific check, constant for a given build
        if ("nsc.cuckoo".equals("com.telderel")) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                phoneStateGranted = true;
            } else if (Dexter.isRequestOngoing()) {
                phoneStateGranted = false;
            } else {
                // Only toasts on a grant; denial feedback comes from the snackbar listener
                // combined with this one below.
                MultiplePermissionsListener permissionListener = new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            toast(R.string.permission_read_phone_state_granted, Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                };
                // On any denial, shows a snackbar over the content view with a button that opens
                // the app's system settings. The callback overrides only defer to the base class.
                SnackbarOnAnyDeniedMultiplePermissionsListener feedbackViewMultiplePermissions = SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with((ViewGroup) findViewById(android.R.id.content), R.string.permission_read_phone_state_denied)
                        .withOpenSettingsButton(R.string.menu_settings).withCallback(new Snackbar.Callback() {
                            @Override
                            public void onShown(Snackbar snackbar) {
                                super.onShown(snackbar);
                            }

                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                            }
                        }).build();
                Dexter.checkPermissions(new CompositeMultiplePermissionsListener(permissionListener, feedbackViewMultiplePermissions),
                        Manifest.permission.READ_PHONE_STATE);
                phoneStateGranted = false;
            }
        }
        return phoneStateGranted;
    }

    public void onSignupClick(final View view) {
        if (checkPhoneStatePermission()) {
            attemptSignup(false);
        }
    }

    /**
     * anotherType is false from the signup button and true when the user accepts the
     * existing-email dialog; it is passed straight to MemberService.signUp.
     */
    private void attemptSignup(boolean anotherType) {
        View focusView = null;
        boolean fatalError = false;
        final String email = this.emailField.getText().toString();
        final String password = this.passwordField.getText().toString();
        final String confirmPassword = this.confirmField.getText().toString();

        this.emailField.setError(null);
        this.passwordField.setError(null);
        this.confirmField.setError(null);

        // Checks run bottom-up through the form, and each failure overwrites focusView. So focus
        // ends on the topmost failing field, while a toast is queued for every failure. Example:
        // an empty email and an empty password toast enter_password and then enter_email, and
        // focus goes to the email field.
        if (TextUtils.isEmpty(confirmPassword)) {
            toast(R.string.enter_password_confirm);
            focusView = this.confirmField;
            fatalError = true;
        }

        if (TextUtils.isEmpty(password)) {
            toast(R.string.enter_password);
            focusView = this.passwordField;
            fatalError = true;
        }

        // The mismatch check runs only when both passwords are present, so an empty field reports
        // emptiness rather than a mismatch.
        if (!TextUtils.isEmpty(confirmPassword) && !TextUtils.isEmpty(password) && !password.equals(confirmPassword)) {
            toast(R.string.error_password_not_matched);
            focusView = this.passwordField;
            fatalError = true;
        }

        if (TextUtils.isEmpty(email)) {
            toast(R.string.enter_email);
            focusView = this.emailField;
            fatalError = true;
        }

        if (fatalError) {
            // Nothing is sent while any check fails.
            focusView.requestFocus();
        } else {
            this.showProgress(true, R.string.login_progress_signing_in);
            final MemberService service = new MemberService();
            service.signUp(email, password, anotherType, new ResultCallback2() {
                @Override
                public void onResult(final Result result) {
                    showProgress(false);
                    if (result.success == false) {
                        // The failure details are logged and kept on the application object as the
                        // last error before the reason is mapped to a message.
                        logger.d("reason: %s, extra: %s", result.reason, result.extra);
                        String errmsg = String.format("reason: %s, extra: %s", result.reason, result.extra);
                        app.setLastError(errmsg);
                        // Focus defaults to the password field. Only the unknown-reason branch
                        // leaves it there; every named reason moves it to email.
                        View focusView = passwordField;
                        String msg = getString(R.string.error_incorrect_account); //로그이너 실패 등.. 다른 오류 메시지로 대치
                        if ("exists_email".equals(result.reason)) {//이미 이메일로 가입된 회원이 있습니다.
                            focusView = emailField;
                            String emsg = getString(R.string.error_email_exists);
                            // The dialog is offered only when extra is non-null and contains no
                            // "0" character. Answering yes retries the signup with anotherType
                            // true, reading the fields again.
                            if (result.extra != null && !result.extra.contains("0")) {
                                emsg += "<br>" + getString(R.string.error_email_type_sns);
                                emsg += "<br><br>" + getString(R.string.confirm_signup_by_email);
                                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        attemptSignup(true);
                                    }
                                };
                                UiHelper.showAlertDialog(activityContext, R.string.su_title, emsg, confirmListener,
                                        UiHelper.EMPTY_LISTENER, android.R.string.yes, android.R.string.no);
                            } else {
                                // Otherwise a toast is shown. Then, 3000 ms later,
                                // LoginByEmailActivity starts with the email as the "email" extra
                                // and this screen finishes.
                                toast(emsg);
                                timerTask(new TimerTask() {
                                    @Override
                                    public void run() {
                                        final Intent login = new Intent(activityContext, LoginByEmailActivity.class);
                                        login.putExtra("email", email);
                                        startActivity(login);
                                        finish();
                                    }
                                }, 3000L);
                            }
                        } else if ("no_password".equals(result.reason)) { //비밀번호가 없다
                            focusView = emailField;
                            msg = getString(R.string.error_not_supported_device);
                            toast(msg);
                        } else if ("invalid_parameter".equals(result.reason)) {
                            focusView = emailField;
                            msg = getString(R.string.error_invalid_parameter);
                            toast(msg);

                        } else if ("invalid_email".equals(result.reason)) {
                            focusView = emailField;
                            msg = getString(R.string.error_invalid_email);
                            toast(msg, Toast.LENGTH_LONG);
                        } else if ("blacklist".equals(result.reason)) {
                            focusView = emailField;
                            toast(R.string.blocked_blacklist, Toast.LENGTH_LONG);

                        } else if ("restricted".equals(result.reason)) {
                            focusView = emailField;
                            // The {1} placeholder becomes the restriction length in days from
                            // result.longExtra, formatted with one decimal in the device locale.
                            // For example, 1.5 prints as 1.5, or as 1,5 where the locale uses a
                            // decimal comma.
                            msg = getString(R.string.blocked_restricted).replace("{1}", String.format(Locale.getDefault(),
                                    "%.1f", DateUtil.getDaysFromHours(result.longExtra)));
                            toast(msg, Toast.LENGTH_LONG);
                        } else { // 오류메시지 알 수 없다.
                            msg = getString(R.string.error_server);
                            toast(msg);
                        }
                        focusView.requestFocus();
                    } else {// 회원 가입 성공
                        // Success runs the same delayed hand-off to the email login screen. A
                        // ConfigEvent carrying 100 is posted to the default EventBus at once,
                        // before the 3 s delay ends.
                        toast(R.string.signup_ok, Toast.LENGTH_LONG);
                        timerTask(new TimerTask() {
                            @Override
                            public void run() {
                                final Intent login = new Intent(activityContext, LoginByEmailActivity.class);
                                login.putExtra("email", email);
                                startActivity(login);
                                finish();
                            }
                        }, 3000L);
                        EventBus.getDefault().post(new ActionEvent.ConfigEvent(100));
                    }
                }
            });
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scroll target is the confirm field's bottom edge plus 140 dp converted to pixels.
        // For example, at density 2.0 a bottom of 600 px gives 600 + 280 = 880.
        int bottom = this.query.id(R.id.etConfirm).getView().getBottom();
        float vPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());
        final int scrollTarget = bottom + (int) vPadding;

        // The scroll is delayed by 800 ms and then posted to the UI thread to move mainForm.
        this.timerTask(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        query.id(R.id.mainForm).getView().scrollTo(0, scrollTarget);
                    }
                });
            }
        }, 800);
        // Returning false leaves the touch to the field, so it still takes focus and places the
        // cursor as usual.
        return false;
    }
}
