/*
 * Drives a Google sign-in from a transparent screen and hands the outcome back to the caller
 * through setResult, then finishes. The integer "action" extra picks the job: 0 signs up with the
 * server, 2 signs out, 3 revokes access, and any other value returns the account as login
 * credentials. onCreate builds the GoogleApiClient and asks for GET_ACCOUNTS. Once that is
 * granted, an ActivityEvent starts a silent sign-in, which falls back to the interactive sign-in
 * screen. Every result, cached or returned through onActivityResult, goes through
 * handleSignInResult. That method runs the chosen action, and a sign-up may download and upload a
 * profile photo before finishing.
 */
package com.telderel.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.common.helpers.UiHelper;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.loopj.android.http.PersistentCookieStore;
import com.telderel.R;
import com.telderel.api.ImageDownloader;
import com.telderel.api.MemberService;
import com.telderel.event.ActivityEvent;
import com.telderel.listener.DownloadListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Result;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.StringUtil;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 회원 가입 액티비티
 */
public class SignupGooglePlusActivity extends ActionBarBaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Read once from the intent in setupSignIn and checked in both the event handler and
     * handleSignInResult, so both paths take the same branch for the same value.
     */
    private int action = 0;
    /**
     * Set on the first result that carries an account; later results return early, so a second
     * callback cannot start a second sign-up, sign-out or revoke.
     */
    private boolean accountReceived = false;
    /**
     * Built in setupSignIn before any sign-in call; every method below assumes it is non-null, so
     * none of them may run before onCreate.
     */
    private GoogleApiClient apiClient;
    private ConnectionResult connectionResult = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setTransparentDialog(this, 0, 0);
        // setupSignIn only starts the permission check; the actual sign-in begins later, when the
        // granted callback posts the ActivityEvent handled below.
        setupSignIn();
    }

    /**
     * Runs on the main thread for every ActivityEvent, but acts only on events posted for this
     * class, such as the one from the permission callback in setupSignIn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActivityEvent event) {
        if (event.isSameObject(getClass())) {
            logger.d("onEventMainThread(InitializationEvent event)");

            if (!checkPlayServices()) {
                toast(R.string.plus_generic_error);
                finish();
            } else {
                // Tries to reuse a cached Google session without UI; the returned result may
                // already be complete or may still be pending.
                OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(apiClient);
                if (pendingResult.isDone()) {
                    logger.d("Got cached sign-in");

                    // handleSignInResult returns false only when the result has no account. Revoke
                    // (action 3) skips the cached result entirely, so the sign-in screen runs
                    // first and its result later reaches revokeAccess. Example: action 0 with no
                    // cached account goes to startSignUp.
                    if (action == 3 || !handleSignInResult(pendingResult.get())) {
                        if (action == 0) {
                            startSignUp();
                        } else if (action == 2) {
                            signOut();
                        } else if (action == 3) {
                            requestSignIn();
                        } else {
                            requestSignIn();
                        }
                    }
                } else {
                    logger.d("sign-in silently");

                    // Asynchronously signs-in
                    showProgress(true);
                    // Pending case: the progress indicator stays up until Google answers, and the
                    // answer goes through the same handleSignInResult as a cached one.
                    pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                        @Override
                        public void onResult(final GoogleSignInResult result) {
                            showProgress(false);
                            if (handleSignInResult(result)) {
                            }
                        }
                    });
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////  구글 플레이 서비스

    private boolean checkPlayServices() {

        // Returns true only when Play services report SUCCESS; the caller then toasts and finishes
        // on false.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(result)) {
                // Request code 3 matches RC_ERROR in onActivityResult, where a RESULT_OK reply
                // reconnects the client.
                final int RC_ERROR = 3;
                api.getErrorDialog(SignupGooglePlusActivity.this, result, RC_ERROR).show();
            }

            return false;
        } else {
            return true;
        }
    }

    /////////////////////////////////////////////////////////////////////  로그인 성공 수신

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.d("onActivityResult(requestCode=%d, resultCode=%d)", requestCode, resultCode);

        // These codes must match the ones used in requestSignIn, startSignUp and
        // checkPlayServices; both sign-in codes are handled the same way.
        final int RC_SIGN_IN = 1;
        final int RC_SIGN_UP = 2;
        final int RC_ERROR   = 3;

        if (requestCode == RC_SIGN_IN || requestCode == RC_SIGN_UP) {
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(signInResult);
        } else if (requestCode == RC_ERROR && resultCode == RESULT_OK) {
            // Reconnects only when the client is idle, so a connect already in progress is not
            // started twice.
            if (!apiClient.isConnected() && !apiClient.isConnecting()) {
                apiClient.connect();
            }
        }
    }

    /**
     * Returns false only when a successful result carries no account, after reconnecting the
     * client; the cached-sign-in caller then falls back to an interactive screen. All other
     * outcomes return true because they have already started an action or finished.
     */
    private boolean handleSignInResult(GoogleSignInResult result) {
        logger.d("handleSignInResult(%s, StatusCode: %d)",
                (result == null ? "null" : Boolean.toString(result.isSuccess())),
                (result == null || result.getStatus() == null ? "null" : result.getStatus().getStatusCode()));

        // Guard for a second delivery: see accountReceived.
        if (accountReceived) {
            return true;
        }

        // If sign in fails, display a message to the user.
        if (result == null || !result.isSuccess()) {
            // SIGN_IN_REQUIRED means no usable session yet, so the interactive sign-in screen is
            // opened with RC_SIGN_UP instead of failing.
            if (result != null && result.getStatus() != null && CommonStatusCodes.SIGN_IN_REQUIRED == result.getStatus().getStatusCode()) {
                startSignUp();
            } else {
                // Any other failure, including a null result, ends the screen with RESULT_CANCELED
                // and no extras.
                setResult(RESULT_CANCELED);

                if (result == null || result.getStatus() == null) {
                    logger.d("실패: 알 수 없는 에러");
                } else {
                    logger.d("실패: %d, %s", result.getStatus().getStatusCode(), result.getStatus().getStatusMessage());
                }

                finish();
            }

            return true;
        }

        final GoogleSignInAccount acct = result.getSignInAccount();
        // A success without an account: the client is disconnected if needed and connected again
        // before returning false.
        if (acct == null) {
            logger.d("GoogleSignInAccount is null");

            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
            apiClient.connect();

            return false;
        }

        // Set before the action runs, so callbacks arriving while sign-up or sign-out is in flight
        // are ignored.
        accountReceived = true;

        logger.d("Nickname: %s", acct.getDisplayName());
        logger.d("Id: %s", acct.getId());
        logger.d("Image: %s", acct.getPhotoUrl());
        logger.d("Email: %s", acct.getEmail());
        logger.d("idToken: %s", acct.getIdToken() == null ? "null" : "(hidden)");
        logger.d("ServerAuthCode: %s", acct.getServerAuthCode() == null ? "null" : "(hidden)");

        // Same action codes as in onEventMainThread: 0 registers with the server, 2 signs out, 3
        // revokes, anything else returns credentials.
        if (action == 0) {
            logger.d("회원 가입");
            requestSignup(acct);
        } else if (action == 2) {
            signOut();
        } else if (action == 3) {
            revokeAccess();
        } else {  // 로그인
            // Login result: the email goes out as "id" and the Google account id as "password",
            // the same pair requestSignup returns after a sign-up.
            Intent intent = new Intent();
            intent.putExtra("id", acct.getEmail());
            intent.putExtra("password", acct.getId());
            setResult(RESULT_OK, intent);

            logger.d("구글플러스 로그인 성공");
            finish();
            return true;
        }

        return true;
    }

    /////////////////////////////////////////////////////////////////////  로그인 요청 및 해제

    /**
     * Google Plus 설정
     */
    private void setupSignIn() {
        // Defaults to 0 (sign-up) when the caller passes no "action" extra.
        action = getIntent().getIntExtra("action", 0);

        final String PLUS_OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com";

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // An ID token is requested only for sign-up, where requestSignup sends it as the password;
        // for other actions getIdToken stays null.
        if (action == 0) {
            logger.d("PLUS_OAUTH_CLIENT_ID: %s", PLUS_OAUTH_CLIENT_ID);
            builder.requestIdToken(PLUS_OAUTH_CLIENT_ID);
        }
        builder.requestEmail();

        // enableAutoManage ties the client's connection to this activity's lifecycle and routes
        // connection failures to onConnectionFailed.
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, builder.build())
                .build();

        // 권한 확인 요청 후 구글 로그인 액션을 호출한다
        if (Dexter.isRequestOngoing()) {
            // A permission request is already showing, so nothing new is started here and no
            // ActivityEvent is posted from this call.
            return;
        }

        Dexter.checkPermissions(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // Posting the event with this class is what lets onEventMainThread act; it is the
                // only path into the sign-in flow.
                if (report.areAllPermissionsGranted()) {
                    logger.d("GET_ACCOUNTS 권한 허용됨");
                    EventBus.getDefault().post(new ActivityEvent(SignupGooglePlusActivity.this.getClass()));

                    return;
                }

                // Denied permission ends the screen with RESULT_CANCELED and reason
                // "no_permission", so the caller can tell it apart from a sign-in failure.
                Intent intent = new Intent();
                intent.putExtra("reason", "no_permission");
                setResult(Activity.RESULT_CANCELED, intent);

                finish();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continues straight to the system permission dialog without showing a rationale
                // first.
                token.continuePermissionRequest();
            }
        }, new String[] { Manifest.permission.GET_ACCOUNTS });
    }

    /**
     * Opens Google's interactive account chooser; its result comes back in onActivityResult with
     * code 1.
     */
    public void requestSignIn() {
        logger.d("로그인 요청");

        final int RC_SIGN_IN = 1;
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), RC_SIGN_IN);
    }

    private void signOut() {
        if (apiClient.isConnected()) {
            logger.d("로그아웃 요청");
            Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    // Only a SUCCESS status reports RESULT_OK; every other status code reports
                    // RESULT_CANCELED.
                    setResult(status.getStatusCode() == CommonStatusCodes.SUCCESS ? RESULT_OK : RESULT_CANCELED);
                    logger.d("구글플러스 로그아웃 성공");

                    finish();
                }
            });
        } else {
            // Not connected: finishes without calling setResult, so the caller gets whatever
            // result was set before (RESULT_CANCELED if none).
            finish();
        }
    }

    /**
     * Same sign-in screen as requestSignIn, but under code 2; onActivityResult treats both codes
     * alike.
     */
    private void startSignUp() {
        logger.d("가입 요청");

        final int RC_SIGN_UP = 2;
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), RC_SIGN_UP);
    }

    /**
     * Reached only from handleSignInResult with action 3, after an account was received; the
     * result is RESULT_OK only on a SUCCESS status.
     */
    private void revokeAccess() {
        logger.d("연결해제 요청");
        Auth.GoogleSignInApi.revokeAccess(apiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                logger.d("revokeAccess() -> Code: %d, Message: %s", status.getStatusCode(), status.getStatusMessage());

                setResult((status.getStatusCode() == CommonStatusCodes.SUCCESS ? RESULT_OK : RESULT_CANCELED));
                finish();
            }
        });
    }

    /**
     * A failed connection is stored, and the interactive sign-in screen is opened as the fallback.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        logger.d("onConnectionFailed()");

        connectionResult = result;
        startSignUp();
    }

    //-------------------------------------------------------------------------------------------

    public void requestSignup(final GoogleSignInAccount acct) {
        // Maps the Google account to the sign-up fields: email, display name as nick, account id
        // as device id, and the ID token (requested only for action 0) as password.
        final MemberDetails details = new MemberDetails();
        details.setEmail(acct.getEmail());
        details.setIntro("");
        details.setNick(acct.getDisplayName());
        details.setDeviceId(acct.getId());
        details.setPassword(acct.getIdToken());

        new MemberService().signUpWithGooglePlus(details, new ResultCallback2() {
            @Override
            public void onResult(Result result) {
                // On success the server token is stored in app and the login type is saved in
                // prefs. The caller gets id, password and signedUp=true, and the result is set
                // before any photo work so it holds even if that fails.
                if (result.success) {
                    final String authToken = result.extra;

                    app.setAuthToken(authToken);
                    app.logger.d("authToken: %s", authToken == null ? "null" : "(hidden)");

                    prefs.edit().putInt("login.type", MemberInfo.AuthType.GOOGLEPLUS.getValue()).apply();

                    Intent intent = new Intent();
                    intent.putExtra("id", details.getEmail());
                    intent.putExtra("password", details.getDeviceId());
                    intent.putExtra("signedUp", true);
                    setResult(RESULT_OK, intent);

                    logger.d("구글플러스 가입 성공");

                    // A photo is fetched only when the token is non-empty, int2Extra is zero or
                    // less, and the account has a non-empty photo URL. Every other path finishes
                    // right away.
                    if (!StringUtil.isEmpty(authToken) && result.int2Extra <= 0) {
                        if (acct.getPhotoUrl() != null && !StringUtil.isEmpty(acct.getPhotoUrl().toString())) {
                            // Replace the size parameter to get a higher-quality image
                            String photoUrl = acct.getPhotoUrl().toString().replace("sz=50", "sz=800").replace("/s96-", "/s800-");
                            // Example: "...?sz=50" becomes "...?sz=800" and ".../s96-c/photo.jpg"
                            // becomes ".../s800-c/photo.jpg"; URLs with neither pattern are used
                            // unchanged.
                            logger.d("photo.url: %s", photoUrl);
                            // The download runs on a new thread, and only the String overload of
                            // onDownloaded acts. Each of its outcomes ends in finish or
                            // uploadPhoto.
                            new Thread(new ImageDownloader(activityContext, photoUrl, new DownloadListener() {
                                @Override
                                public void onDownloaded(boolean succeeded, int savedImageId) { }

                                @Override
                                public void onDownloaded(boolean succeeded, final String url) {
                                    if (succeeded) {
                                        logger.d("프로필 사진 다운로드 완료");

                                        // Moves back to the UI thread to read the cached file
                                        // through query and start the upload; a missing file
                                        // finishes without uploading.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                File file = query.getCachedFile(url);
                                                if (file == null) {
                                                    logger.d("프로필 사진 없음");
                                                    finish();
                                                } else {
                                                    uploadPhoto(file);
                                                }
                                            }
                                        });
                                    } else {
                                        finish();
                                    }
                                }
                            })).start();
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }

                } else {
                    // Failure: the server's reason and longExtra (as "days") go back with
                    // RESULT_CANCELED.
                    Intent intent = new Intent();
                    intent.putExtra("reason", result.reason);
                    intent.putExtra("days", result.longExtra);
                    setResult(RESULT_CANCELED, intent);

                    logger.d("구글플러스 가입 실패 -> %s", result.reason);
                    finish();
                }
            }
        });
    }

    /**
     * Sends the file as the "photo" param to the profile photo URL. It carries the app headers and
     * every cookie in the app's store, and the reply goes to onUploadedPhoto, named by string in
     * weakHandler.
     */
    private void uploadPhoto(File file) {
        logger.d("사진 업로드 시작");

        String url = app.getBasePhotoUrl() + "profile";

        AjaxCallback<JSONObject> builder = new AjaxCallback<>();
        builder.url(url)
                .header("authToken", app.getAuthToken())
                .header("sdkVersion", Integer.toString(Build.VERSION.SDK_INT))
                .header("appVersion", Integer.toString(app.getVersionCode()))
                .header("package", app.getPackageName())
                .param("photo", file)
                .type(JSONObject.class)
                .weakHandler(this, "onUploadedPhoto");

        // A null store means the request goes without cookies; an empty store adds none.
        PersistentCookieStore cookieStore = app.getCookieStore();
        if (cookieStore != null) {
            List<Cookie> cookies = cookieStore.getCookies();
            for (Cookie cookie : cookies) {
                builder.cookie(cookie.getName(), cookie.getValue());
            }
        }
        builder.header("authToken", this.app.getAuthToken());

        // Runs the request with the application context; the reply comes back through the weak
        // handler set above.
        new AQuery(getApplicationContext()).ajax(builder);
    }

    /**
     * The name must match the string given to weakHandler. The screen finishes whether or not the
     * upload got a 200 with a JSON body, so the result set in requestSignup stands.
     */
    public void onUploadedPhoto(String url, JSONObject json, AjaxStatus status) {
        logger.d("onUploadedPhoto(url=%s, json=%s, status=%s)", url, (json == null ? "" : json.toString()), status.getMessage());
        if (json != null && status.getCode() == 200) {
            logger.d("사진 등록 결과: %s", json.toString());
        } else {
            logger.d("사진 등록 실패: %s", status.getMessage());
        }

        finish();
    }
}
