/*
 * Handles the push-token lifecycle: register starts RegistrationIntentService, and unregister
 * deletes the Firebase token and resets the stored flags. refresh runs unregister and then
 * register, in that order.
 */
package com.telderel.util;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.telderel.global.Application;
import com.telderel.service.RegistrationIntentService;

/**
 * FCM 사용 유틸리티
 *
 */

public class PushRegistrar {
    public static void register(Application application) {
        Context context = application.getApplicationContext();
        Intent intent = new Intent(context, RegistrationIntentService.class);

        // Token work happens inside the service, so this returns before any token exists.
        context.startService(intent);
    }

    public static void unregister(Application application) {
        try {
            FirebaseInstanceId.getInstance().deleteToken("", "");

            // Reached only when deleteToken returns normally; any exception skips this reset and
            // is swallowed. '-' is stored in place of a token.
            PreferenceManager
                    .getDefaultSharedPreferences(application)
                    .edit()
                    .putBoolean("gcm.register", false)
                    .putString("gcm.token", "-")
                    .apply();
        } catch (Exception e) {
        }
    }

    public static void refresh(Application application) {
        application.logger.d("FCM 토큰 재발급 요청");

        unregister(application);
        register(application);
    }
}
