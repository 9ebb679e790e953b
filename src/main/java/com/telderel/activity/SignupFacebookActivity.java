/*
 * Runs a Facebook login inside a transparent dialog-style activity and turns the outcome into an
 * activity result for the caller. Creation reads the "action" extra, registers this object as the
 * LoginManager callback and starts the login. onActivityResult must forward to the
 * CallbackManager, or onSuccess, onCancel and onError never fire. On success a Graph me request
 * fills a MemberDetails, which either goes to the sign-up service or is returned as credentials at
 * once. After sign-up the profile picture may be downloaded and uploaded before finishing, while
 * most failure paths end with a canceled result or result code 1000.
 */
package com.telderel.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.common.helpers.UiHelper;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.loopj.android.http.PersistentCookieStore;
import com.telderel.R;
import com.telderel.api.ImageDownloader;
import com.telderel.api.MemberService;
import com.telderel.listener.DownloadListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Result;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.StringUtil;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements FacebookCallback itself, so LoginManager reports login outcomes straight to this
 * activity through the callbackManager.
 */
public class SignupFacebookActivity extends ActionBarBaseActivity implements FacebookCallback<LoginResult> {
    /**
     * Opened in a browser by the dialog button that handleError builds in its default branch for
     * error code 1000.
     */
    private static final android.net.Uri facebookUrl = android.net.Uri.parse("http://m.facebook.com");
    private CallbackManager callbackManager;
    /**
     * Only email is requested; onSuccess treats a missing email as error 1000 and ends the
     * activity without a dialog.
     */
    private final List<String> readPermissions = Arrays.asList("email");
    /**
     * Taken from the "action" extra: 0 signs up through MemberService and 1 only returns
     * credentials; any other value makes onSuccess do nothing after the Graph request.
     */
    private int signupAction = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setTransparentDialog(this, 0, 0);

        initialize();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.d("onActivityResult(requestCode=%d, resultCode=%d, data)", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Without this forwarding the callback registered in initialize is never called, so the
        // activity would stay open with no result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onSuccess(LoginResult loginResult) {
        logger.d("onSuccess()");

        // The login token carries no profile data, so a Graph me request fetches the fields set
        // below; its callback runs once executeAsync completes.
        final GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject json, GraphResponse response) {
                logger.d("로그인 결과(json): %s", (json == null ? "null" : json.toString()));
                if (response.getError() != null) {
                    handleError(response.getError());
                } else if (json == null) {
                    // A null body with no error is mapped to code 9000, which handleError turns
                    // into result 1000 and an immediate finish.
                    FacebookRequestError fe = new FacebookRequestError(9000, null, getString(R.string.error_authentication_reopen));
                    handleError(fe);
                } else {
                    try {
                        if (StringUtil.isEmpty(json.optString("email"))) {
                            // Code 1000 with no message makes handleError set result 1000 and
                            // finish without showing a dialog.
                            FacebookRequestError fe = new FacebookRequestError(1000, null, null);
                            handleError(fe);
                        } else {
                            String email = json.getString("email");
                            String deviceId = json.getString("id");
                            MemberDetails md = new MemberDetails();
                            md.setEmail(email);
                            md.setIntro("");
                            md.setNick(json.getString("name"));
                            // Birthday is expected as month/day/year; the slash check keeps values
                            // without a separator from being split.
                            if (json.has("birthday") && !StringUtil.isEmpty(json.getString("birthday")) && json.getString("birthday").contains("/")) {
                                String[] birth = json.getString("birthday").replace("\\", "").split("/");
                                // only a full month/day/year date is stored
                                if (birth.length >= 3) {
                                    // Reorders the parts to year-month-day, so "12/31/1990"
                                    // becomes "1990-12-31".
                                    md.setBirthday(String.format("%s-%s-%s",birth[2], birth[0], birth[1]));
                                }
                            }
                            md.setDeviceId(deviceId);
                            String gender = json.optString("gender");
                            // Gender is stored as 1 for male, 0 for female and 2 for anything
                            // else, including a missing field.
                            md.setGender("male".equals(gender)? 1 : ("female".equals(gender)? 0 : 2));
                            // The password field holds the access token's string form rather than
                            // anything the user typed.
                            md.setPassword(loginResult.getAccessToken().toString());

                            logger.d("AccessToken received");

                            if (signupAction == 0) {
                                signUp(md);
                            } else if (signupAction == 1) {
                                finishWithCredentials(md);
                            }
                        }
                    } catch (Exception e) {
                        // getString throws when id or name is absent; such failures cancel and
                        // finish without a dialog.
                        logger.e(e.getMessage());
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
            }
        });
        Bundle parameters = new Bundle();
        // These names decide which keys the callback can read; email, id and name are read with
        // getString, so they must come back.
        parameters.putString("fields", "id,name,email,gender,birthday,picture,age_range");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onError(FacebookException exception) {
        handleLoginError(exception);
    }

    /**
     * 액티비티 인스턴스 최초 생성시 초기화한다.
     */
    private void initialize() {
        logger.d("initialize()");

        // Defaults to 0, the sign-up path, when the caller passes no action extra.
        signupAction = getIntent().getIntExtra("action", 0);

        callbackManager = CallbackManager.Factory.create();

        // Registration has to precede logInWithReadPermissions so the result delivered through
        // onActivityResult reaches this object.
        LoginManager.getInstance().registerCallback(callbackManager, this);

        LoginManager.getInstance().logInWithReadPermissions(this, readPermissions);

    }
    
    /**
     * A null exception ends with result 1000 directly; otherwise its message is wrapped in code
     * 9000, which handleError also turns into result 1000 without a dialog.
     */
    private void handleLoginError(FacebookException exception) {
        if (exception == null) {
            setResult(1000);
            finish();
        } else {
            FacebookRequestError error = new FacebookRequestError(9000, null, exception.getMessage());
            handleError(error);
        }
    }

    /**
     * Chooses between finishing at once and showing a dialog: codes 1000 and 9000, and messages
     * containing "different", finish immediately with result 1000, the last also logging out of
     * LoginManager. Other errors get dialog text chosen by category.
     */
    private void handleError(FacebookRequestError error) {
        DialogInterface.OnClickListener listener = null;
        String dialogBody = null;

        if (error == null) {
            logger.d("handleError():: 알 수 없는 에러 발생");
        } else {
            logger.d("handleError():: ErrorCode: %d -> %s", error.getErrorCode(), error.getErrorMessage());
        }

        if (error == null) {
            dialogBody = getString(R.string.error_dialog_default_text);
        } else {
            if (error.getErrorCode() == 1000) {
                setResult(1000);
                finish();
                return;
            }

            if (error.getErrorMessage() != null && error.getErrorMessage().contains("different")){
                LoginManager.getInstance().logOut();
                setResult(1000);
                finish();
                return;
            }

            if (error.getErrorCode() == 9000) {
                setResult(1000);
                finish();
                return;
            }

            // getCategory is only reached for non-null errors that passed the early returns above.
            logger.d("ErrorCode: %d, Category: %s", error.getErrorCode(), error.getCategory().toString());
            switch (error.getCategory()) {
                // Recoverable and transient errors get an ok button that sets result 1000 and
                // finishes.
                case LOGIN_RECOVERABLE:
                case TRANSIENT:
                    dialogBody = getString(R.string.error_authentication_reopen);
                    listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(1000);
                            finish();
                        }
                    };
                    break;
                default:
                    if (error.getErrorCode() == 1000) {
                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, facebookUrl);
                                startActivity(intent);
                            }
                        };
                        break;
                    }
                    // Other categories put the Facebook message inside the generic error text and
                    // leave listener null.
                    dialogBody = getString(R.string.error_unknown_facebook, error.getErrorMessage());
                    break;
            }
        }

        // The ok button runs listener, which may be null, in which case it only closes the dialog.
        new android.app.AlertDialog.Builder(themedContext)
                .setPositiveButton(android.R.string.ok, listener)
                .setTitle(R.string.error_dialog_title)
                .setMessage(dialogBody)
                .show();

        // A dialog with no listener closes itself: the activity finishes four seconds later with
        // the default canceled result, since these paths set none.
        if (listener == null) {
            timerTask(new TimerTask() {
                @Override
                public void run() {
                    finish();
                }
            }, 4000);
        }
    }

    /**
     * On success the auth token from result.extra is stored and the login type saved before the
     * result intent is set, so RESULT_OK is already in place if the photo step later fails.
     */
    private void signUp(final MemberDetails memberDetails) {
        new MemberService().signUpWithFacebook(memberDetails, new ResultCallback2() {
            @Override
            public void onResult(Result result) {
                if (result.success) {
                    String authToken = result.extra;

                    app.setAuthToken(authToken);
                    app.logger.d("authToken received");
                    prefs.edit().putInt("login.type", MemberInfo.AuthType.FACEBOOK.getValue()).apply();

                    Intent intent = new Intent();
                    intent.putExtra("id", memberDetails.getEmail());
                    // The password extra carries the Facebook user id kept in deviceId, the same
                    // as finishWithCredentials.
                    intent.putExtra("password", memberDetails.getDeviceId());
                    intent.putExtra("signedUp", true);
                    setResult(RESULT_OK, intent);
                    logger.d("페이스북 가입 성공");

                    // The picture is fetched only with a non-empty token, int2Extra of zero or
                    // less and a known user id; otherwise the activity finishes right away.
                    if (!StringUtil.isEmpty(authToken) && result.int2Extra <= 0 && memberDetails.getDeviceId() != null) {
                        // The user id replaces the placeholder in the Graph picture address for
                        // the large size.
                        String url = "https://graph.facebook.com/{member_id}/picture?type=large".replace("{member_id}", memberDetails.getDeviceId());
                        logger.d("photo.url: %s", url);
                        DownloadListener listener = new DownloadListener() {
                            @Override
                            public void onDownloaded(boolean success, String url) {
                                if (success) {
                                    logger.d("프로필 사진 다운로드 완료");
                                    // The file lookup and upload are posted to the UI thread
                                    // because the download runs on the separate thread started
                                    // below.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // query is expected to hold the downloaded file in its
                                            // cache under the same url; a miss ends the flow
                                            // without an upload.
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

                            @Override
                            public void onDownloaded(boolean success, int resourceId) {

                            }
                        };
                        new Thread(new ImageDownloader(activityContext, url, listener)).start();
                    } else {
                        finish();
                    }
                } else {
                    // Failures pass the service's reason, and longExtra as "days", back to the
                    // caller with a canceled result.
                    Intent intent = new Intent();
                    intent.putExtra("reason", result.reason);
                    intent.putExtra("days", result.longExtra);
                    setResult(RESULT_CANCELED, intent);
                    logger.d("페이스북 가입 실패 -> %s", result.reason);
                    finish();
                }
            }
        });
    }

    /**
     * Login mode skips the service call and returns email as id and the Facebook user id as
     * password.
     */
    private void finishWithCredentials(MemberDetails memberDetails) {
        Intent intent = new Intent();
        intent.putExtra("id", memberDetails.getEmail());
        intent.putExtra("password", memberDetails.getDeviceId());
        setResult(RESULT_OK, intent);
        logger.d("페이스북 로그인 성공");
        finish();
    }

    /**
     * Posts the file as the multipart param photo to the profile path under the base photo url,
     * with auth and client version headers. weakHandler finds onUploadedPhoto by name, so that
     * method must stay public with this signature.
     */
    private void uploadPhoto(File file) {
        logger.d("사진 업로드 시작");

        String url = app.getBasePhotoUrl() + "profile";
        AjaxCallback<JSONObject> ajaxRequestBuilder = new AjaxCallback<>();
        ajaxRequestBuilder
                .url(url)
                .header("authToken", app.getAuthToken())
                .header("sdkVersion", Integer.toString(Build.VERSION.SDK_INT))
                .header("appVersion", Integer.toString(app.getVersionCode()))
                .header("package", app.getPackageName())
                .param("photo", file)
                .type(JSONObject.class)
                .weakHandler(this, "onUploadedPhoto");

        // Stored cookies are copied by name and value so the upload carries the app's cookie
        // session; a null store simply sends none.
        PersistentCookieStore persistentCookieStore = app.getCookieStore();
        if (persistentCookieStore != null) {
            for (Cookie cookie: persistentCookieStore.getCookies()) {
                ajaxRequestBuilder.cookie(cookie.getName(), cookie.getValue());
            }
        }

        ajaxRequestBuilder.header("authToken", app.getAuthToken());

        new AQuery(getApplicationContext()).ajax(ajaxRequestBuilder);
    }

    /**
     * Upload success is only logged; the activity finishes either way, keeping the RESULT_OK set
     * in signUp.
     */
    @SuppressLint("DefaultLocale")
    public void onUploadedPhoto(String url, JSONObject json, AjaxStatus status) {
        logger.d("onUploadedPhoto(url=%s, json=%s, status=%s)", url, (json==null? "" : json.toString()), status.getMessage());

        if (json != null && status.getCode() == 200) {
            logger.d("사진 등록 결과: %s", json.toString());
        } else {
            logger.d("사진 등록 실패: %s", status.getMessage());
        }
        finish();
    }
}
