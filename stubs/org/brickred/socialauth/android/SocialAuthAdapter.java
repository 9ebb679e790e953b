// Stand-in for socialauth's sign-in adapter (org.brickred.socialauth.android.SocialAuthAdapter),
// which is not available here (no Twitter keys, no network). Sign-in completes, on the main thread,
// with the account that a test or the start set with setTestAccount, and is cancelled when none is
// set.
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.brickred.socialauth.AuthProvider;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.util.AccessGrant;

public class SocialAuthAdapter {
    public enum Provider {
        /**
         * Only Twitter is offered here; socialauth's enum lists many providers, such as Facebook
         * and LinkedIn.
         */
        TWITTER
    }

    private static Profile testProfile;
    private static AccessGrant testGrant;

    private final DialogListener listener;
    private Profile profile;
    private AuthProvider currentProvider;

    public SocialAuthAdapter(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the account the next sign-ins complete with; null makes them cancel.
     */
    public static synchronized void setTestAccount(Profile profile, AccessGrant accessGrant) {
        testProfile = profile;
        testGrant = accessGrant;
    }

    public void authorize(Context context, Provider provider) {
        final Profile accountProfile;
        final AccessGrant accountGrant;
        synchronized (SocialAuthAdapter.class) {
            accountProfile = testProfile;
            accountGrant = testGrant;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This stub ends only in onComplete or onCancel; unlike socialauth, it never calls
                // onError or onBack.
                if (accountProfile == null || accountGrant == null) {
                    listener.onCancel();
                    return;
                }
                profile = accountProfile;
                currentProvider = new AuthProvider() {
                    @Override
                    public AccessGrant getAccessGrant() {
                        return accountGrant;
                    }
                };
                Bundle values = new Bundle();
                values.putString("provider", "twitter");
                listener.onComplete(values);
            }
        });
    }

    /**
     * The signed-in account's profile, or null before sign-in.
     */
    public Profile getUserProfile() {
        return profile;
    }

    public AuthProvider getCurrentProvider() {
        return currentProvider;
    }
}
