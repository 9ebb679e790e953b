/*
 * Drives MemberService, LoginManager, GeoCoder and MediaPathResolver against the test server and
 * context from JobTest. The asynchronous calls report through callbacks into one-element arrays,
 * and the test polls with waitFor until a result appears. Sign-up takes the plain password, while
 * login takes it after the two DesCipher steps in appPassword.
 */
package com.telderel;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.telderel.api.MemberService;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.Result;
import com.telderel.session.LoginManager;
import com.telderel.util.DesCipher;
import com.telderel.util.GeoCoder;
import com.telderel.util.MediaPathResolver;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The core against the server stand-in: sign up, log in, a refused password; and the util the screens share. */
public class CoreTest extends JobTest {

    /**
     * Starts the request, then polls until the callback from into has filled box[0], and returns
     * that result; the caller passes the same box to both.
     */
    private Result call(final Callable<Void> request, final Result[] box) throws Exception {
        request.call();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return box[0] != null;
            }
        });
        return box[0];
    }

    /**
     * A one-element array is used because an anonymous class can only capture effectively final
     * locals, but it can still write into the array.
     */
    private ResultCallback2 into(final Result[] box) {
        return new ResultCallback2() {
            public void onResult(Result result) {
                box[0] = result;
            }
        };
    }

    private String appPassword(String plain) throws Exception {
        // Applies DesCipher.encryptOneWay and then encrypt, which is the form login expects in
        // these tests; signUp is given the plain text.
        return new DesCipher().encrypt(DesCipher.encryptOneWay(plain));
    }

    @Test
    public void signUpThenLogInThroughMemberService() throws Exception {
        final String email = newEmail();
        final Result[] signUp = new Result[1];
        call(new Callable<Void>() {
            public Void call() {
                new MemberService().signUp(email, "secret12", false, into(signUp));
                return null;
            }
        }, signUp);
        assertTrue(signUp[0].reason, signUp[0].success);

        final Result[] login = new Result[1];
        final String password = appPassword("secret12");
        call(new Callable<Void>() {
            public Void call() {
                new MemberService().login(0, email, password, into(login));
                return null;
            }
        }, login);
        assertTrue(login[0].reason, login[0].success);
        // the SESSION-encrypted answer was decrypted into the member's details
        MemberDetails details = MemberDetails.getInstance(login[0].extra);
        assertEquals(email, details.getEmail());
        // Only the shape is checked: the stored password begins with 32 lower-case hex digits.
        assertTrue(details.getPassword().matches("^[0-9a-f]{32}.*"));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersReason() throws Exception {
        final String email = newEmail();
        // The member exists with a different password, so the refusal is about the password and
        // not an unknown email.
        server.addMember(email, "right-one", "Nick");
        final Result[] login = new Result[1];
        final String password = appPassword("wrong-one");
        call(new Callable<Void>() {
            public Void call() {
                new MemberService().login(0, email, password, into(login));
                return null;
            }
        }, login);
        assertFalse(login[0].success);
        // The server's reason string is passed through unchanged as Result.reason.
        assertEquals("error_not_found", login[0].reason);
    }

    @Test
    public void loginWithNothingStoredAnswersNotLoggedIn() {
        final Boolean[] logged = new Boolean[1];
        LoginManager.getInstance().login(success -> logged[0] = success);
        // There is no waitFor here, so the callback must have run before login returned.
        assertEquals(Boolean.FALSE, logged[0]);
    }

    @Test
    public void addressLookupThatFailsTellsItsCallerOnce() throws Exception {
        // an empty address: the lookup fails before any request is sent
        final List<String> errors = new CopyOnWriteArrayList<>();
        final Thread[] lookup = new Thread[1];
        new GeoCoder(app).getLocationByAddress("", new GeoCoder.GeoListener() {
            public void onFoundLocation(double lat, double lng) {
                lookup[0] = Thread.currentThread();
            }

            public void onError(String message) {
                errors.add(String.valueOf(message));
                lookup[0] = Thread.currentThread();
            }
        });
        waitFor(() -> lookup[0] != null);
        // The thread that answered first is joined for up to 10 seconds, so a second callback from
        // it would be recorded before the count is checked.
        lookup[0].join(10000);
        assertEquals(errors.toString(), 1, errors.size());
    }

    @Test
    public void pictureFromAProviderWithoutItsPathHasNoPath() {
        // Registers the provider under the authority that both URIs use.
        Robolectric.setupContentProvider(OtherAppFiles.class, "other.app.files");
        // another app's file, listed by name only; a media store picture since removed
        assertNull(MediaPathResolver.getInstance().getRealPathFromUri(app, Uri.parse("content://other.app.files/shared/a.png")));
        // The provider returns an empty cursor for this path, and with no row there is no path to
        // read.
        assertNull(MediaPathResolver.getInstance().getRealPathFromUri(app, Uri.parse("content://other.app.files/removed/7")));
    }

    /** Another app's files as its provider lists them: by name alone, and no row for a removed one. */
    public static class OtherAppFiles extends FunJobsTest.Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.getPath().startsWith("/removed/")) {
                return new MatrixCursor(projection);
            }
            // The row has only a display-name column and no path column, which is why the first
            // URI resolves to null.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"a.png"});
            return cursor;
        }
    }
}
