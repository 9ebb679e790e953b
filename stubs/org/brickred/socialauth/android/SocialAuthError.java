// Stand-in for socialauth's error (org.brickred.socialauth.android.SocialAuthError), which is not
// available here.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {
    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
