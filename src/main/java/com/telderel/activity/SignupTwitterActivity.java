/*
 * Signs up or logs in with Twitter through SocialAuthAdapter on a transparent screen, then returns
 * the outcome through setResult and finishes. onCreate reads the "action" extra and starts
 * authorization. AuthDialogListener turns the returned profile and access grant into
 * MemberDetails. For action 0 it registers with the server and may download and upload the profile
 * photo; for action 1 it returns the credentials right away. Errors, cancel and back all finish
 * the screen.
 */
package com.telderel.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.common.helpers.UiHelper;
import com.telderel.listener.DownloadListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Result;
import com.telderel.api.ImageDownloader;
import com.telderel.api.MemberService;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.StringUtil;

import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.util.List;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.util.AccessGrant;
import org.json.JSONObject;

/**
 * 회원 가입 액티비티
 */
public class SignupTwitterActivity extends ActionBarBaseActivity {

    /**
     * Created in startAuthorization and read again after success to fetch the profile, so it must
     * outlive the auth dialog.
     */
    private SocialAuthAdapter socialAuth;
    /**
     * 0 means sign-up and 1 means login; it defaults to 0 when the intent has no "action" extra.
     */
    private int action = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.setTransparentDialog(this, 0, 0);
        startAuthorization();
    }

    /**
     * Twitter 설정
     */
    private void startAuthorization() {
        logger.d("initialize()");
        action = getIntent().getIntExtra("action", 0);

        // The listener receives the outcome of authorize, which shows the Twitter sign-in flow for
        // this activity.
        socialAuth = new SocialAuthAdapter(new AuthDialogListener());
        socialAuth.authorize(this, SocialAuthAdapter.Provider.TWITTER);
    }

    /**
     * SocialAuthAdapter 핸들러
     */
    private final class AuthDialogListener implements DialogListener {
        @Override
        public void onComplete(Bundle values) {
            // Reached only after a successful authorization, so the profile and the provider's
            // access grant are read from the same adapter.
            Profile profile = socialAuth.getUserProfile();

            logger.d("Validate ID         = " + profile.getValidatedId());
            logger.d("First Name          = " + profile.getFirstName());
            logger.d("Last Name           = " + profile.getLastName());
            logger.d("DisplayName         = " + profile.getDisplayName());
            logger.d("Email               = " + profile.getEmail());
            logger.d("Gender              = " + profile.getGender());
            logger.d("Country             = " + profile.getCountry());
            logger.d("Language            = " + profile.getLanguage());
            logger.d("Location            = " + profile.getLocation());
            logger.d("Profile Image URL   = " + profile.getProfileImageURL());
            if (profile.getDob() != null) {
                logger.d("Birthday            = " + profile.getDob().toString());
            }

            AccessGrant ag = socialAuth.getCurrentProvider().getAccessGrant();
            logger.d("Token            \t  = " + (ag.getKey() == null ? "null" : "(hidden)"));
            logger.d("TokenSecret         = " + (ag.getSecret() == null ? "null" : "(hidden)"));

            MemberDetails details = new MemberDetails();
            details.setEmail(StringUtil.isEmpty(profile.getEmail()) ? profile.getValidatedId() + "@twitter.virtual" : profile.getEmail());
            details.setOccupation(profile.getValidatedId());
            details.setIntro("");
            details.setNick(profile.getDisplayName());
            // The access token key is stored as device id and the token secret as password; both
            // are sent to the server on sign-up.
            details.setDeviceId(ag.getKey());
            details.setPassword(ag.getSecret());

            // Only actions 0 and 1 take a branch here; other values call neither method.
            if (action == 0) {
                signUp(details);
            } else if (action == 1) {
                logIn(details);
            }
        }

        /**
         * Error, cancel and back all finish without calling setResult, so the caller sees the
         * default RESULT_CANCELED with no reason extra.
         */
        @Override
        public void onError(SocialAuthError error) {
            logger.d("Error: %s", error.getMessage());
            finish();
        }

        @Override
        public void onCancel() {
            logger.d("Cancelled");
            finish();
        }

        @Override
        public void onBack() {
            logger.d("Back");
            finish();
        }
    }

    //-------------------------------------------------------------------------------------------

    private void signUp(final MemberDetails details) {
        // On success the token is saved, the login type is set to TWITTER, and the caller gets the
        // email as "id", the token secret as "password" and signedUp=true. On failure it gets
        // reason and days with RESULT_CANCELED.
        new MemberService().signUpWithTwitter(details, new ResultCallback2() {
            @Override
            public void onResult(Result result) {
                if (result.success) {
                    final String authToken = result.extra;

                    app.setAuthToken(authToken);
                    app.logger.d("authToken: %s", authToken == null ? "null" : "(hidden)");

                    prefs.edit().putInt("login.type", MemberInfo.AuthType.TWITTER.getValue()).apply();

                    Intent intent = new Intent();
                    intent.putExtra("id", details.getEmail());
                    intent.putExtra("password", details.getPassword());
                    intent.putExtra("signedUp", true);
                    setResult(RESULT_OK, intent);

                    logger.d("트위터 가입 성공");

                    Profile profile = socialAuth.getUserProfile();
                    // The photo step needs a non-empty token, an int2Extra of zero or less, and a
                    // profile image URL; otherwise the screen finishes at once.
                    if (!StringUtil.isEmpty(authToken) && result.int2Extra <= 0 && profile != null && profile.getProfileImageURL() != null) {
                        // Removing "_normal" asks for the full-size image, e.g.
                        // ".../abc_normal.jpg" becomes ".../abc.jpg".
                        String photoUrl = profile.getProfileImageURL().replace("_normal","");
                        logger.d("photo.url: %s", photoUrl);
                        // Downloads on a new thread and moves back to the UI thread to read the
                        // cached file. Every outcome ends in finish or in uploadPhoto, which also
                        // finishes.
                        new Thread(new ImageDownloader(activityContext, photoUrl, new DownloadListener() {
                            @Override
                            public void onDownloaded(boolean succeeded, int savedImageId) { }

                            @Override
                            public void onDownloaded(boolean succeeded, final String url) {
                                if (succeeded) {
                                    logger.d("프로필 사진 다운로드 완료");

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
                    Intent intent = new Intent();
                    intent.putExtra("reason", result.reason);
                    intent.putExtra("days", result.longExtra);
                    setResult(RESULT_CANCELED, intent);

                    logger.d("트위터 가입 실패 -> %s", result.reason);
                    finish();
                }
            }
        });
    }

    /**
     * Login only returns the email and token secret to the caller with RESULT_OK; no server call
     * is made here.
     */
    private void logIn(MemberDetails detail) {
        String id = detail.getEmail();
        String password = detail.getPassword();

        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.putExtra("password", password);
        setResult(RESULT_OK, intent);

        logger.d("트위터 로그인 성공");
        finish();
    }

    /**
     * Uploads the file as "photo" to the profile photo URL with the app headers and stored
     * cookies; the reply is routed by name to onUploadedPhoto.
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

        // A null store sends no cookies; each stored cookie is sent by name and value.
        CookieStore cookieStore = app.getCookieStore();
        if (cookieStore != null) {
            List<Cookie> cookies = cookieStore.getCookies();
            for (Cookie cookie : cookies) {
                builder.cookie(cookie.getName(), cookie.getValue());
            }
        }
        builder.header("authToken", this.app.getAuthToken());

        new AQuery(getApplicationContext()).ajax(builder);
    }

    @SuppressLint("DefaultLocale")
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
