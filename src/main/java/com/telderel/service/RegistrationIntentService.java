/*
 * Worker service that fetches the current FCM token. When the token is non-empty and differs from
 * "gcm.token", the service stores it, resets "gcm.register" to false and asks the server to
 * register it if the user is logged in. The server callback then sets "gcm.register" to the
 * outcome, and any exception during the refresh also sets the flag to false.
 */
package com.telderel.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.common.helpers.AppLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.telderel.api.TalkApi;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Result;
import com.telderel.global.Application;
import com.telderel.session.LoginManager;
import com.telderel.util.StringUtil;

public class RegistrationIntentService extends IntentService {

    private static final String[] gcmScopes = {"global"};
    private SharedPreferences preferences;
    private AppLogger logger = Application.getInstance().logger;

    public RegistrationIntentService() {
        // Names the worker thread that runs onHandleIntent.
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Assigned before the try block because the catch block also writes through it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // In the (unlikely) event that multiple refresh operations occur simultaneously,
            // ensure that they are processed sequentially.
            synchronized ("RegIntentService") {
                String token = FirebaseInstanceId.getInstance().getToken();
                logger.d("FCM Registration Token: " + token);

                if (!StringUtil.isEmpty(token) && !token.equals(preferences.getString("gcm.token", null))) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("gcm.token", token);
                    // The flag stays false until the server confirms. It also stays false when the
                    // user is not logged in, since sendTokenToServer then sends nothing.
                    editor.putBoolean("gcm.register", false);
                    editor.apply();

                    sendTokenToServer(token);
                }
            }

        } catch (Exception e) {
            logger.e("Failed to complete token refresh", e);

            preferences.edit().putBoolean("gcm.register", false).apply();
        }
    }

    /**
     * Registers the token with the server when logged in and records the outcome.
     *
     * @param token The new token.
     */
    private void sendTokenToServer(String token) {
        if (LoginManager.getInstance().isLoggedIn()) {

            new TalkApi().registerPushId(token, new ResultCallback2() {
                @Override
                public void onResult(Result result) {
                    logger.d("GCM 등록키(%s) 서버에 등록 -> %s", new Object[]{token, result.success ? "성공" : "실패"});
                    // Runs in the callback and writes through the preferences field set in
                    // onHandleIntent.
                    preferences.edit().putBoolean("gcm.register", result.success).apply();
                }
            });
        }
    }
}
