/*
 * Reacts to a push token refresh by asking the server to register the new token, but only when the
 * user is logged in. The server's answer is recorded as the "gcm.register" flag. A token is
 * skipped when it is empty or equal to the one stored under "gcm.token"; this class reads that key
 * but never writes it, so the same token can be resent on later refreshes.
 */
package com.telderel.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.common.helpers.AppLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.telderel.api.TalkApi;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Result;
import com.telderel.global.Application;
import com.telderel.session.LoginManager;
import com.telderel.util.StringUtil;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        registerPushToken(token);
    }

    private void registerPushToken(String token) {
        final AppLogger logger = Application.getInstance().logger;
        logger.d("Refreshed token: " + token);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Only a non-empty token that differs from the stored "gcm.token" (or when none is stored)
        // goes on to registration.
        if (!StringUtil.isEmpty(token) &&
                !token.equals(preferences.getString("gcm.token", null))) {

            if (LoginManager.getInstance().isLoggedIn()) {
                new TalkApi().registerPushId(token, new ResultCallback2() {
                    @Override
                    public void onResult(Result result) {
                        logger.d("FCM 등록키(%s) 서버에 등록 -> %s", new Object[]{token,
                                result.success ? "성공" : "실패"});

                        // Only the success flag is persisted here; the token itself is not saved.
                        preferences.edit().putBoolean("gcm.register", result.success).apply();
                    }
                });
            }
        }
    }
}
