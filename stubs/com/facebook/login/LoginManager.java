// Stand-in for the Facebook SDK's sign-in (com.facebook.login.LoginManager), which is not available
// here. Sign-in completes, on the main thread, with the account that a test or the start set with
// setTestAccount (its Graph profile: "id", "name", "email", ...), and is cancelled when none is set.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static JSONObject testAccount;

    private FacebookCallback<LoginResult> callback;
    private AccessToken currentToken;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Sets the account the next sign-ins complete with, as its Graph profile; null makes them cancel.
     */
    public static synchronized void setTestAccount(JSONObject profile) {
        testAccount = profile;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // callbackManager is ignored; the result reaches the callback without an activity result.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final JSONObject account;
        synchronized (LoginManager.class) {
            account = testAccount;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (account == null) {
                    callback.onCancel();
                } else {
                    // Permissions are not checked: the token carries the whole profile, whatever
                    // was asked for.
                    currentToken = new AccessToken(UUID.randomUUID().toString().replace("-", ""),
                            account.optString("id"), account);
                    callback.onSuccess(new LoginResult(currentToken));
                }
            }
        });
    }

    public void logOut() {
        currentToken = null;
    }
}
