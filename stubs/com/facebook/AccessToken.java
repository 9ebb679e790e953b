// Stand-in for the Facebook SDK's access token (com.facebook.AccessToken), which is not available
// here. A token of the stand-in sign-in carries the Graph profile of the account it was issued for.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private final String token;
    private final String userId;
    /**
     * SDK tokens carry no profile; Graph data comes from the server.
     */
    final JSONObject profile;

    /**
     * Made by the stand-in LoginManager for the account a test or the start set on it.
     */
    public AccessToken(String token, String userId, JSONObject profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
