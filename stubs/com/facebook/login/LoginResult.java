// Stand-in for the Facebook SDK's sign-in result (com.facebook.login.LoginResult), which is not
// available here.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    /**
     * No granted-permission sets here.
     */
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
