// Stand-in for socialauth's OAuth token pair (org.brickred.socialauth.util.AccessGrant), which is not
// available here.
package org.brickred.socialauth.util;

public class AccessGrant {
    private final String key;
    private final String secret;

    public AccessGrant(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }
}
