// Stand-in for the Facebook SDK's Graph request (com.facebook.GraphRequest), which is not available
// here. The /me request answers, on the main thread and with no network, the profile of the account
// the token was issued for, cut down to the requested "fields"; without such a token it answers an
// invalid-token error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || accessToken.profile == null) {
                    callback.onCompleted(null, new GraphResponse(
                            new FacebookRequestError(190, "OAuthException", "Invalid OAuth access token.")));
                } else {
                    callback.onCompleted(answer(accessToken.profile), new GraphResponse(null));
                }
            }
        });
    }

    private JSONObject answer(JSONObject profile) {
        String fields = parameters.getString("fields");
        JSONObject json = new JSONObject();
        try {
            // Without "fields" every profile key is returned, whereas Graph answers /me with only
            // default fields such as id and name.
            if (fields == null) {
                for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    json.put(key, profile.get(key));
                }
            } else {
                for (String field : fields.split(",")) {
                    field = field.trim();
                    // A field the profile lacks is left out silently; Graph answers an unknown
                    // field with an error.
                    if (profile.has(field)) {
                        json.put(field, profile.get(field));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
