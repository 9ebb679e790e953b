// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId), which is not
// available here. It hands out a random push token that this install keeps in memory until it is
// deleted; no Firebase server is contacted.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Returns this install's token, making a new one the first time and after deleteToken.
     */
    public synchronized String getToken() {
        // Never returns null and makes the token at once, while the real getToken may return null
        // until its token is fetched.
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    /**
     * Forgets the token, so the next getToken makes a new one.
     */
    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        token = null;
    }
}
