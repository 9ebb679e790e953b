/*
 * Shadows the class zzf so that silentSignIn answers at once from a static test account and never
 * reaches Play services. A test calls setTestAccount, which builds a GoogleSignInAccount from
 * JSON; silentSignIn then wraps it in a successful result, or in a SIGN_IN_CANCELLED one when no
 * account is set. The account is static and shared by later sign-ins until reset clears it, which
 * Robolectric runs between tests through @Resetter.
 */
package com.telderel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.UUID;

/**
 * The host device's Google sign-in service (Play services' answer to Auth.GoogleSignInApi), which Robolectric
 * lacks: sign-in completes with the account a test sets with setTestAccount, and is cancelled when none is set.
 */
@Implements(className = "com.google.android.gms.auth.api.signin.internal.zzf")
public class ShadowGoogleSignInApi {
    /**
     * Shared by every sign-in in the JVM; null makes sign-ins cancel.
     */
    private static GoogleSignInAccount testAccount;

    /** Sets the account the next sign-ins complete with; a null id makes them cancel. */
    public static void setTestAccount(String id, String email, String displayName, String photoUrl) throws Exception {
        if (id == null) {
            testAccount = null;
            return;
        }
        // Built as the JSON that GoogleSignInAccount.zaa parses. tokenId is random on each call,
        // and expirationTime is one hour ahead in epoch seconds: at 1000000 s it is 1003600.
        JSONObject account = new JSONObject()
                .put("id", id)
                .put("tokenId", UUID.randomUUID().toString())
                .put("email", email)
                .put("displayName", displayName)
                .put("photoUrl", photoUrl)
                .put("expirationTime", Long.toString(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", id)
                .put("grantedScopes", new JSONArray().put("email").put("profile").put("openid"));
        testAccount = GoogleSignInAccount.zaa(account.toString());
    }

    @Implementation
    protected OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInResult result = testAccount == null
                ? new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED))
                : new GoogleSignInResult(testAccount, Status.RESULT_SUCCESS);
        // The result is already complete, so a caller's await or callback gets it without waiting.
        return PendingResults.immediatePendingResult(result);
    }

    @Resetter
    public static void reset() {
        testAccount = null;
    }
}
