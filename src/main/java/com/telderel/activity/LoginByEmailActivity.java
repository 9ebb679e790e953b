/*
 * Email-or-nickname sign-in form. attemptLogin validates both fields, turns the password into a
 * one-way hash and then a DesCipher encryption, and passes it to LoginManager, which answers
 * through onLogin. Success stores the credentials under the login.* preference keys that
 * LoginActivity also reads, then either returns RESULT_OK to a caller or starts LauncherActivity
 * and posts ConfigEvent 100. Failure clears those keys and maps the LastError code to a toast and
 * a field to focus.
 */
package com.telderel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.telderel.R;
import com.telderel.event.ActionEvent;
import com.telderel.domain.LastError;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.ValidationErrorInfo;
import com.telderel.session.LoginManager;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.DesCipher;

import java.util.List;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginByEmailActivity extends ActionBarBaseActivity
        implements View.OnTouchListener, LoginManager.LoginListener {

    /**
     * Last submitted values; attemptLogin replaces password with its encrypted form, and that form
     * is what onLogin stores.
     */
    private String email;
    private String password;

    private EditText emailField;
    private EditText passwordField;

    /**
     * Kept as fields so the Runnable posted at the end of a failed onLogin can read the chosen
     * field and message.
     */
    private View errorView;
    private String errorMessage;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_login_email);

        initialize();
    }

    /**
     * Home finishes the screen; every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActionEvent.ConfigEvent event) {
        if (event.getUniqueId() == 100) {
            finish();
        }
    }

    /**
     * Every finish, including one triggered by ConfigEvent 100, plays the exit animation that
     * pairs with the enter animation set in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    private void initialize() {
        setTitle(R.string.li_title);

        query.id(R.id.btSignup).clicked(this, "onSignupClick");
        query.id(R.id.btSignin).clicked(this, "onLoginClick");
        query.id(R.id.btFindPassword).clicked(this, "onFindPasswordClick");

        emailField = query.id(R.id.etEmail).getEditText();
        emailField.setOnTouchListener(this);

        // Tapping the password field clears both field errors through onPasswordClick; both fields
        // also get the scroll-on-touch listener.
        passwordField = query.id(R.id.etPassword).clicked(this, "onPasswordClick").getEditText();
        passwordField.setOnTouchListener(this);

        String prefilledEmail = getIntent().getStringExtra("email");
        // The first path segment of a data Uri overrides the email extra; for a path of /alice the
        // field is prefilled with alice.
        Uri data = getIntent().getData();
        if (data != null) {
            List<String> params = data.getPathSegments();
            if (params != null && params.size() > 0) {
                try {
                    prefilledEmail = params.get(0);
                } catch (Exception e) {  }
            }
        }
        // Blank or whitespace-only values are ignored; otherwise the field is filled and focus
        // moves to the password.
        if (prefilledEmail != null && prefilledEmail.trim().length() > 0) {
            logger.d("email: %s", prefilledEmail);
            emailField.setText(prefilledEmail);
            passwordField.requestFocus();
        }

        if (getIntent().hasExtra("caller")) {
            logger.d("caller: %s", getIntent().getStringExtra("caller"));
        }
    }

    public void onSignupClick(View view) {
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
    }

    public void onLoginClick(View view) {
        attemptLogin();
    }

    public void onFindPasswordClick(View view) {
        Intent intent = new Intent(this, FindPasswordActivity.class);
        intent.putExtra("email", query.id(R.id.etEmail).getText().toString());
        startActivity(intent);
    }

    public void onPasswordClick(View view) {
        emailField.setError(null);
        passwordField.setError(null);
    }

    private void attemptLogin() {
        logger.d("attemptLogin()");

        View focusView = null;
        boolean cancel = false;

        email = emailField.getText().toString();
        password = passwordField.getText().toString();

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            toast(R.string.enter_password);
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email or nickname.
        if (TextUtils.isEmpty(email)) {
            // Checked after the password, so when both fields are empty both toasts show and focus
            // lands on the email field.
            toast(R.string.enter_email_or_nickname);
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showModalProgress(true, R.string.login_progress_signing_in);
            try {
                // Hashed one way first, then DES-encrypted, and the result is both sent and later
                // stored. If either step throws, the spinner hides and no request is sent.
                password = DesCipher.encryptOneWay(password);
                DesCipher des = new DesCipher();
                password = des.encrypt(password);
            } catch (Exception e) {
                logger.e("login(): error -> ", e.getMessage());
                showModalProgress(false);
                return;
            }

            LoginManager.getInstance().login(email, password, this);
        }
    }

    @Override
    public void onLogin(boolean success) {
        logger.d("onLogin()");
        showModalProgress(false);

        if (success) {
            // Stored under type PASSWORD in the same keys that LoginActivity checks at start-up.
            prefs.edit()
                    .putInt("login.type", MemberInfo.AuthType.PASSWORD.getValue())
                    .putString("login.email", email)
                    .putString("login.password", password)
                    .apply();

            if (getIntent().hasExtra("caller")) {
                setResult(RESULT_OK);
            } else {
                // Without a caller the app continues at LauncherActivity, and ConfigEvent 100 is
                // posted, the id on which both login activities finish.
                startActivity(new Intent(activityContext, LauncherActivity.class));
                EventBus.getDefault().post(new ActionEvent.ConfigEvent(100));
            }

            finish();
        } else {
            // A failure clears the saved login.* keys, so no stored login type remains.
            prefs.edit()
                    .remove("login.type")
                    .remove("login.email")
                    .remove("login.password")
                    .apply();

            // Defaults: focus the password field and show the incorrect-account message; the codes
            // below override either one.
            errorView = passwordField;
            errorMessage = getString(R.string.error_incorrect_account);

            final LastError lastError = LoginManager.getInstance().getLastError();
            // A missing error or code 1 counts as a server error.
            if (lastError == null || 1 == lastError.getCode()) {
                errorMessage = getString(R.string.error_server);
            } else if (lastError != null && 2 == lastError.getCode()) {
                // For code 2 each validation entry overwrites the message, so the last entry wins.
                // A key other than email or password keeps the previous field, and an empty list
                // keeps the defaults.
                for (ValidationErrorInfo info : lastError.getValidationError()) {
                    if ("email".equals(info.key)) {
                        errorView = emailField;
                    } else if ("password".equals(info.key)) {
                        errorView = passwordField;
                    }
                    errorMessage = info.message;
                }
            } else if (lastError != null && 1000 == lastError.getCode()) {
                errorMessage = getString(R.string.error_incorrect_account);
            } else if (lastError != null && 1001 == lastError.getCode()) {
                errorView = emailField;
                errorMessage = getString(R.string.error_not_verified);
            } else if (lastError != null && 1003 == lastError.getCode()) {
                errorView = emailField;
                errorMessage = getString(R.string.not_supported_version);
                // Code 1003: after 2000 ms the store listing opens through a market: URI when some
                // app can resolve it.
                timerTask(new TimerTask() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + activityContext.getPackageName()));
                        if (intent.resolveActivity(getApplicationContext().getPackageManager()) == null) {
                            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + activityContext.getPackageName()));
                        } else {
                            startActivity(intent);
                        }
                    }
                }, 2000);
            } else {
                errorMessage = getString(R.string.error_unknown);
            }

            // The toast and focus change run on the UI thread through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast(errorMessage);
                    errorView.requestFocus();
                }
            });
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each touch event, whether down, move or up, schedules its own task. 800 ms later, on the
        // UI thread, that task scrolls the mainForm ScrollView to the y given by its bottom edge.
        timerTask(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ScrollView scrollView = (ScrollView) query.id(R.id.mainForm).getView();
                        scrollView.scrollTo(0, scrollView.getBottom());
                    }
                });
            }
        }, 800);
        // Returning false leaves the event to the field's own handling, so focus and cursor
        // placement still work.
        return false;
     }
}
