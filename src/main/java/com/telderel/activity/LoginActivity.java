/*
 * Presents the social and email sign-in choices and turns their results into a logged-in session.
 * Each social button launches a signup activity for a result under its own request code (Google+
 * 1000, Facebook 1001, Twitter 1002). onActivityResult reads the returned id and password.
 * loginWithCredentials then encrypts the password, stores the type, id and encrypted password
 * under the login.* preference keys, and hands them to LoginManager, which answers through onLogin
 * to pick the next screen. On creation, a stored login.type above UNKNOWN makes initialize start
 * an automatic login.
 */
package com.telderel.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;
import com.telderel.R;
import com.telderel.event.ActionEvent;
import com.telderel.domain.LastError;
import com.telderel.domain.MemberInfo;
import com.telderel.session.LoginManager;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.DateUtil;
import com.telderel.util.DesCipher;
import com.telderel.util.NetworkStatus;
import com.telderel.util.StringUtil;

import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends ActionBarBaseActivity implements LoginManager.LoginListener {

    /**
     * Set from the signedUp extra on every activity result, and false when that extra or the
     * intent is absent. onLogin sends a signed-up user without a caller to ProfileActivity instead
     * of MainActivity.
     */
    private boolean signedUp = false;
    /**
     * Counts logo taps for the life of this activity and is never reset, so once it passes 5 every
     * further tap opens the app settings.
     */
    private int logoClickCount = 0;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initialize();
    }

    /**
     * Finishes this screen when a ConfigEvent with id 100 arrives on the main thread;
     * LoginByEmailActivity posts that id after a successful login without a caller.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActionEvent.ConfigEvent event) {
        if (event.getUniqueId() == 100) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the app through app.terminate() and finishes this activity, then still passes
        // the key on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            app.terminate();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Hides the progress that the button handlers showed, before any branch runs, so the early
        // returns below leave no spinner behind.
        showProgress(false);

        signedUp = ((intent != null) ? intent.getBooleanExtra("signedUp", false) : false);

        // Google+ result: on RESULT_OK with data, the returned id and password go to
        // loginWithCredentials and the method returns early, skipping the network check. Otherwise
        // the reason extra selects the message, and only this provider handles no_permission.
        if (requestCode == 1000) {
            logger.d("구글플러스 로그인 요청 결과 -> %s", Boolean.toString(resultCode == Activity.RESULT_OK));

            if (resultCode == Activity.RESULT_OK && intent != null) {
                loginWithCredentials(MemberInfo.AuthType.GOOGLEPLUS.getValue(),
                        intent.getStringExtra("id"),
                        intent.getStringExtra("password"));
                return;
            } else {
                if (intent != null && "blacklist".equals(intent.getStringExtra("reason"))) {
                    toast(R.string.blocked_blacklist, Toast.LENGTH_LONG);
                } else if (intent != null && "restricted".equals(intent.getStringExtra("reason"))) {
                    // Fills the {1} placeholder with the days value formatted to one decimal in
                    // the default locale; for example, if getDaysFromHours returns 1.5 the text
                    // shows 1.5, or 1,5 in locales with a decimal comma. A missing days extra
                    // passes 0.
                    toast(getString(R.string.blocked_restricted).replace("{1}",
                            String.format(Locale.getDefault(), "%.1f",
                                    DateUtil.getDaysFromHours(intent.getLongExtra("days", 0L)))),
                            Toast.LENGTH_LONG);
                } else if (intent != null && "no_permission".equals(intent.getStringExtra("reason"))) {
                    // The snackbar action opens this app's details page in system settings as a
                    // new task kept out of history and recents, where the missing account
                    // permission can be granted.
                    Snackbar.make((ViewGroup) findViewById(android.R.id.content), R.string.permission_account, Snackbar.LENGTH_LONG)
                            .setAction(R.string.menu_settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent startIntent = new Intent();
                                    startIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    startIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    startIntent.setData(Uri.parse("package:" + activityContext.getPackageName()));
                                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    startIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(startIntent);
                                }
                            })
                            .show();

                } else {
                    toast(R.string.plus_generic_error);
                }
            }
        } else if (requestCode == 1001) {
            logger.d("페이스북 로그인 요청 결과 -> %s", Boolean.toString(resultCode == Activity.RESULT_OK));

            if (resultCode == Activity.RESULT_OK && intent != null) {
                loginWithCredentials(MemberInfo.AuthType.FACEBOOK.getValue(),
                        intent.getStringExtra("id"),
                        intent.getStringExtra("password"));
                return;
            } else {
                // A Facebook result code of 1000 restarts the Facebook flow at once; passing null
                // works because onClickFacebook never reads its view.
                if (resultCode == 1000) {
                    onClickFacebook(null);
                    return;
                } else if (intent != null && "blacklist".equals(intent.getStringExtra("reason"))) {
                    toast(R.string.blocked_blacklist, Toast.LENGTH_LONG);
                } else if (intent != null && "restricted".equals(intent.getStringExtra("reason"))) {
                    toast(getString(R.string.blocked_restricted).replace("{1}",
                            String.format(Locale.getDefault(), "%.1f",
                                    DateUtil.getDaysFromHours(intent.getLongExtra("days", 0L)))),
                            Toast.LENGTH_LONG);
                } else {
                    toast(R.string.facebook_generic_error);
                }
            }
        } else if (requestCode == 1002) {
            logger.d("트위터 로그인 요청 결과 -> %s", Boolean.toString(resultCode == Activity.RESULT_OK));

            if (resultCode == Activity.RESULT_OK && intent != null) {
                loginWithCredentials(MemberInfo.AuthType.TWITTER.getValue(),
                        intent.getStringExtra("id"),
                        intent.getStringExtra("password"));
                return;
            } else {
                if (intent != null && "blacklist".equals(intent.getStringExtra("reason"))) {
                    toast(R.string.blocked_blacklist, Toast.LENGTH_LONG);
                } else if (intent != null && "restricted".equals(intent.getStringExtra("reason"))) {
                    toast(getString(R.string.blocked_restricted).replace("{1}",
                            String.format(Locale.getDefault(), "%.1f",
                                    DateUtil.getDaysFromHours(intent.getLongExtra("days", 0L)))),
                            Toast.LENGTH_LONG);
                } else {
                    toast(R.string.twitter_generic_error);
                }
            }
        } else if (requestCode == 9009 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }

        /* 네트워크 상태 체크 */
        if (NetworkStatus.getStatus(activityContext) == 2) {
            // Reached only by failed or unhandled results, because successful social logins
            // returned above. A NetworkStatus value of 2 gets the network error toast, the same
            // test the button handlers make.
            toast(R.string.error_network);
        }

        showProgress(false);
    }

    private void initialize() {
        logger.d("LoginActivity.initialize()");

        // The action bar may be absent, so every change is guarded; the title is prefixed with two
        // spaces.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setIcon(R.drawable.ic_launcher);
            getSupportActionBar().setTitle("  " + getTitle());
        }

        // Handlers are bound by method-name strings, so the public methods below must keep these
        // exact names and their (View) parameter.
        query.id(R.id.btFacebook).clicked(this, "onClickFacebook");
        query.id(R.id.btTwitter).clicked(this, "onClickTwitter");
        query.id(R.id.btGooglePlus).clicked(this, "onClickGooglePlus");
        query.id(R.id.tvSignin).clicked(this, "onSigninClick");
        query.id(R.id.tvSignup).clicked(this, "onSignupClick");
        query.id(R.id.ivLogo).clicked(this, "onClickLogo");

        TextView tvPolicy = query.id(R.id.tvPolicy).getTextView();
        // The terms text is parsed as HTML, and LinkMovementMethod makes its links tappable.
        tvPolicy.setText(StringUtil.fromHtml(getString(R.string.signup_terms_policy)));
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        // An update extra means this build is no longer supported: after the toast, a task runs
        // 2000 ms later and opens the store listing through a market: URI when an app can resolve
        // it.
        if (this.getIntent().getBooleanExtra("update", false)) {
            toast(R.string.not_supported_version, Toast.LENGTH_LONG);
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
        }

        // Any stored type above UNKNOWN, as written by loginWithCredentials or
        // LoginByEmailActivity, starts an automatic login whose outcome also arrives in onLogin.
        int loginType = prefs.getInt("login.type", MemberInfo.AuthType.UNKNOWN.getValue());
        logger.d("loginType: %d", loginType);
        if (loginType > MemberInfo.AuthType.UNKNOWN.getValue()) {
            LoginManager.getInstance().login(this);
        }

        if (getIntent().hasExtra("caller")) {
            logger.d("caller: %s", getIntent().getStringExtra("caller"));
        }

        checkPhoneStatePermission();
    }

    /**
     * Returns true on both paths, so callers always go on to their network check. When it does
     * request READ_PHONE_STATE, it skips the request while another Dexter request is ongoing.
     */
    private boolean checkPhoneStatePermission() {
        if ("nsc.cuckoo".equals("com.telderel")
                && !Dexter.isRequestOngoing()) {

            MultiplePermissionsListener permissionListener = new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(final MultiplePermissionsReport response) { }
                @Override
                public void onPermissionRationaleShouldBeShown(final List<PermissionRequest> permissions, final PermissionToken token) {
                    // Continues the permission request without showing a rationale first.
                    token.continuePermissionRequest();
                }
            };

            SnackbarOnAnyDeniedMultiplePermissionsListener snackBar = SnackbarOnAnyDeniedMultiplePermissionsListener.Builder
                    .with((ViewGroup) findViewById(android.R.id.content), R.string.permission_read_phone_state_denied)
                    .withOpenSettingsButton(R.string.menu_settings)
                    .withCallback(new Snackbar.Callback() {
                        @Override
                        public void onShown(Snackbar snackbar) {
                            super.onShown(snackbar);
                        }

                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                        }
                    }).build();

            // The composite listener forwards each report to both listeners: the empty one does
            // nothing, and the snackbar one shows the denial message with a settings button.
            Dexter.checkPermissions(new CompositeMultiplePermissionsListener(permissionListener, snackBar), Manifest.permission.READ_PHONE_STATE);

            return true;
        }

        return true;
    }

    /**
     * Shared pattern of the three social handlers: stop on NetworkStatus 2, show the signing-in
     * progress, then start the provider's signup activity with action 0 for a result.
     * onActivityResult hides the progress again.
     */
    public void onClickFacebook(View view) {
        if (!checkPhoneStatePermission()) {
            return;
        }

        if (NetworkStatus.getStatus(activityContext) == 2) {
            toast(R.string.error_network);
            return;
        }

        showProgress(true, R.string.login_progress_signing_in);

        Intent intent = new Intent(this, SignupFacebookActivity.class);
        intent.putExtra("action", 0);
        // 1001 is the request code that onActivityResult routes to the Facebook branch.
        startActivityForResult(intent, 1001);
    }

    public void onClickTwitter(View view) {
        if (!checkPhoneStatePermission()) {
            return;
        }

        if (NetworkStatus.getStatus(activityContext) == 2) {
            toast(R.string.error_network);
            return;
        }

        showProgress(true, R.string.login_progress_signing_in);

        Intent intent = new Intent(this, SignupTwitterActivity.class);
        intent.putExtra("action", 0);
        // 1002 selects the Twitter branch in onActivityResult.
        startActivityForResult(intent, 1002);
    }

    public void onClickGooglePlus(View view) {
        if (!checkPhoneStatePermission()) {
            return;
        }

        if (NetworkStatus.getStatus(activityContext) == 2) {
            toast(R.string.error_network);
            return;
        }

        showProgress(true, R.string.login_progress_signing_in);

        Intent intent = new Intent(this,  SignupGooglePlusActivity.class);
        intent.putExtra("action", 0);
        // 1000 selects the Google+ branch in onActivityResult.
        startActivityForResult(intent, 1000);
    }

    public void onSignupClick(View view) {
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
    }

    /**
     * With a caller extra, the email login runs for a result under 9009 and the caller is
     * forwarded, so onActivityResult can return RESULT_OK. Without one it starts as a plain
     * activity, which on success posts ConfigEvent 100.
     */
    public void onSigninClick(View view) {
        if (getIntent().hasExtra("caller")) {
            Intent intent = new Intent(this, LoginByEmailActivity.class);
            intent.putExtra("caller", getIntent().getStringExtra("caller"));
            startActivityForResult(intent, 9009);
        } else {
            Intent intent = new Intent(this, LoginByEmailActivity.class);
            startActivity(intent);
        }
    }

    public void onClickLogo(View view) {
        // Example: taps one to five do nothing; the sixth makes the count 6 and opens this app's
        // settings page, as does every later tap.
        logoClickCount++;

        if (logoClickCount > 5) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + activityContext.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        }
    }

    /**
     * Used for social results: the password is encrypted with DesCipher before anything is stored
     * or sent.
     */
    private void loginWithCredentials(int loginType, String email, String password) {
        try {
            password = (new DesCipher()).encrypt(password);
        } catch (Exception e) {
            logger.e("login(): error -> ", e.getMessage());
            showModalProgress(false);
            startActivity(new Intent(activityContext, LoginActivity.class));
            finish();
            return;
        }

        // The credentials are saved before LoginManager answers and are not removed here on
        // failure, so a later start of this screen finds login.type set and tries an automatic
        // login. The stored password is the encrypted value.
        prefs.edit()
                .putInt("login.type", loginType)
                .putString("login.email", email)
                .putString("login.password", password)
                .apply();

        LoginManager.getInstance().login(loginType, email, password, this);
    }

    /**
     * Success finishes this screen after choosing the next step. With a caller it returns
     * RESULT_OK; otherwise a fresh signup goes to ProfileActivity with the stored memberId (0 if
     * none) and everyone else goes to MainActivity. On failure only LastError code 3 raises an
     * alert, and other failures leave the screen unchanged.
     */
    @Override
    public void onLogin(boolean success) {
        logger.d("onLogin(success=%s)", Boolean.toString(success));
        showModalProgress(false);

        if (success) {
            // The outer test holds whenever a caller exists or no signup happened; the inner test
            // then separates those two cases.
            if (getIntent().hasExtra("caller") || !signedUp) {
                if (getIntent().hasExtra("caller")) {
                    setResult(RESULT_OK);
                } else {
                    startActivity(new Intent(activityContext, MainActivity.class));
                }
            } else {
                Intent intent = new Intent(activityContext, ProfileActivity.class);
                intent.putExtra("memberId", prefs.getInt("memberId", 0));
                intent.putExtra("caller", LoginActivity.class.getSimpleName());
                startActivity(intent);
            }

            finish();
        } else {
            final LastError lastError = LoginManager.getInstance().getLastError();
            if (lastError != null && 3 == lastError.getCode()) {
                alert(R.string.error_network_title, R.string.error_network);
            }
        }
    }

}
