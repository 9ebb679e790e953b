/*
 * Drives the app's sign-in screens end to end under Robolectric against the test server: launch
 * routing, e-mail login and sign-up, password recovery, Google, Facebook and Twitter sign-up,
 * logout and the account screen. Each test opens a screen and acts on its views, then reads the
 * intent that screen started and opens it next, so a flow advances one started activity at a time.
 * Social sign-ins are answered by test accounts set on ShadowGoogleSignInApi, the Facebook
 * LoginManager and SocialAuthAdapter. Conditions passed to waitFor cover outcomes of background
 * work. E-mails and ids are made unique with newEmail and nanoTime.
 */
package com.telderel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.telderel.activity.AccountActivity;
import com.telderel.activity.FindPasswordActivity;
import com.telderel.activity.LauncherActivity;
import com.telderel.activity.LoginActivity;
import com.telderel.activity.LoginByEmailActivity;
import com.telderel.activity.MainActivity;
import com.telderel.activity.ProfileActivity;
import com.telderel.activity.SignupActivity;
import com.telderel.activity.SignupGooglePlusActivity;
import com.telderel.activity.SignupTwitterActivity;
import com.telderel.session.LoginManager;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.util.AccessGrant;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the sign-in jobs, from the launcher to the account screen, against the server stand-in. */
@Config(shadows = ShadowGoogleSignInApi.class, instrumentedPackages = "com.google.android.gms.auth")
public class SignInJobsTest extends JobTest {

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup drives create, start, resume and visible, so the views exist and have had their
        // first layout before the test touches them.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Activity openNext(Intent intent) throws Exception {
        // Opens whatever activity the intent names, by its component's class name; the intent must
        // be explicit, or getComponent is null.
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    private static Class<?> nextScreen() throws Exception {
        return Class.forName(nextStartedActivity().getComponent().getClassName());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares only against the latest toast, so the wait ends only when the expected text is the
     * newest one shown.
     */
    private static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static void waitUntilFinishing(final Activity activity) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * Waits for any alert dialog and then presses its positive button. The dialog pressed is
     * whichever one Robolectric recorded last, so the action just taken must be the one that
     * showed it.
     */
    private static void confirmDialog() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private SharedPreferences prefs() {
        // The default shared preferences file, where the app keeps login.type.
        return app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
    }

    /** A member made on the server, whose e-mail login is stored as LoginByEmailActivity stores it. */
    private String storedMember(String password) throws Exception {
        String email = newEmail();
        server.addMember(email, "secret12", "Nick" + System.nanoTime() % 1000000);
        // The stored password may differ from the server's fixed secret12, so passing another one
        // leaves a login that the server refuses.
        storeLogin(app, email, password);
        return email;
    }

    private void logIn() throws Exception {
        // The stored login matches the server's password, so logInStored can succeed with it.
        storedMember("secret12");
        logInStored();
    }

    /** Taps a sign-in button of LoginActivity, runs the screen it opens to its end and gives its result back. */
    private static void signInWith(LoginActivity login, int button) throws Exception {
        login.findViewById(button).performClick();
        Intent intent = nextStartedActivity();
        Activity screen = openNext(intent);
        // The Google sign-up screen starts one more activity first; it is opened so that the flow
        // can go on.
        if (intent.getComponent().getClassName().endsWith("GooglePlusActivity")) {
            openNext(nextStartedActivity());    // Dexter's permission screen
        }
        // The sign-in screen must finish by itself once its work is done.
        waitUntilFinishing(screen);
        assertNull(shadowOf(screen).getNextStartedActivity());    // no second sign-in screen
        // Delivers the finished screen's result code and data to the login screen for the request
        // intent, as the framework would after finish.
        shadowOf(login).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The device's image cache already holds the account's picture, so the sign-up screen uploads it without a download. */
    private void cachePicture(String url) throws Exception {
        // The file that AQuery looks up for this exact URL, so the picture counts as cached and
        // the sign-up screen can read it without a download.
        File cached = AQUtility.getCacheFile(AQUtility.getCacheDir(app), url);
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", cached);
    }

    /** The profile photo the social sign-up uploaded, as the member's details tell it after the login. */
    private static void assertPhotoUploaded() {
        String photo = LoginManager.getInstance().getMemberDetails().getPhoto();
        // The photo must point into the server's photo area, which shows an upload happened rather
        // than the social URL being kept.
        assertTrue(photo, photo != null && photo.startsWith(server.getPhotoUrl()));
    }

    // 1. launch

    @Test
    public void launchWithoutLoginOpensLogin() throws Exception {
        open(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        // With no stored login, the launcher goes straight to the login screen.
        assertEquals(LoginActivity.class, nextScreen());
    }

    @Test
    public void launchWithStoredLoginOpensMain() throws Exception {
        // The stored login matches the server, so the launcher's check passes.
        storedMember("secret12");
        open(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent next = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Opening MainActivity also checks that it sets up in the logged-in state.
        openNext(next);
    }

    @Test
    public void launchWithRefusedLoginOpensLogin() throws Exception {
        // The stored password differs from the server's secret12, so the server refuses it and the
        // launcher falls back to login.
        storedMember("other-one");
        open(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(LoginActivity.class, nextScreen());
    }

    // 2. guide (opened from the general settings: CubesAndSettingsJobsTest)

    @Test
    public void launchDownloadsTheGuidesImagesAhead() throws Exception {
        open(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        final AQuery images = new AQuery(app);
        // Each guide image must reach AQuery's cache while the launcher runs, before any login.
        for (final String url : guideImageUrls()) {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return images.getCachedFile(url) != null;
                }
            });
        }
        assertEquals(LoginActivity.class, nextScreen());
    }

    // 3. log in by e-mail

    @Test
    public void logInByEmailOpensMain() throws Exception {
        String email = newEmail();
        server.addMember(email, "secret12", "Nick" + System.nanoTime() % 1000000);
        LoginActivity login = open(LoginActivity.class, new Intent());
        // The text button opens the e-mail login screen.
        login.findViewById(R.id.tvSignin).performClick();
        Activity byEmail = openNext(nextStartedActivity());
        type(byEmail, R.id.etEmail, email);
        type(byEmail, R.id.etPassword, "secret12");
        byEmail.findViewById(R.id.btSignin).performClick();
        Intent next = nextStartedActivity();
        // A successful e-mail login goes back through the launcher and finishes the login screen
        // behind it.
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        openNext(next);
        // The launcher then finds the fresh login and routes to main.
        assertEquals(MainActivity.class, nextScreen());
    }

    @Test
    public void logInByEmailRefusesAWrongPasswordAndAnEmptyField() throws Exception {
        String email = newEmail();
        server.addMember(email, "secret12", "Nick" + System.nanoTime() % 1000000);
        LoginByEmailActivity byEmail = open(LoginByEmailActivity.class, new Intent());
        type(byEmail, R.id.etEmail, email);
        byEmail.findViewById(R.id.btSignin).performClick();
        // Checked at once, with no wait, so the empty-password refusal must show synchronously on
        // the click.
        assertEquals(app.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
        type(byEmail, R.id.etPassword, "wrong-one");
        byEmail.findViewById(R.id.btSignin).performClick();
        // The wrong password needs a server round trip, hence the wait for the toast.
        waitForToast(app.getString(R.string.error_incorrect_account));
        // A refused login keeps the screen open for another try.
        assertFalse(byEmail.isFinishing());
    }

    // 4. sign up by e-mail

    @Test
    public void signUpByEmailOpensLoginWithTheEmail() throws Exception {
        String email = newEmail();
        SignupActivity signup = open(SignupActivity.class, new Intent());
        type(signup, R.id.etEmail, email);
        type(signup, R.id.etPassword, "secret12");
        type(signup, R.id.etConfirm, "secret12");
        // A successful sign-up opens the e-mail login with the new e-mail already filled in.
        signup.findViewById(R.id.btSignup).performClick();
        Activity byEmail = openNext(nextStartedActivity());
        assertEquals(email, text(byEmail, R.id.etEmail));
        type(byEmail, R.id.etPassword, "secret12");
        byEmail.findViewById(R.id.btSignin).performClick();
        assertEquals(LauncherActivity.class, nextScreen());
    }

    @Test
    public void signUpByEmailRefusesAMismatchAndATakenEmail() throws Exception {
        String email = newEmail();
        server.addMember(email, "secret12", "Nick" + System.nanoTime() % 1000000);
        SignupActivity signup = open(SignupActivity.class, new Intent());
        type(signup, R.id.etEmail, email);
        type(signup, R.id.etPassword, "secret12");
        // The mismatched confirmation is refused on the click, before any server call can answer.
        type(signup, R.id.etConfirm, "secret13");
        signup.findViewById(R.id.btSignup).performClick();
        assertEquals(app.getString(R.string.error_password_not_matched), ShadowToast.getTextOfLatestToast());
        type(signup, R.id.etConfirm, "secret12");
        signup.findViewById(R.id.btSignup).performClick();
        // The taken e-mail needs the server's answer. The app then opens e-mail login with the
        // e-mail passed as an extra.
        waitForToast(app.getString(R.string.error_email_exists));
        Intent next = nextStartedActivity();
        assertEquals(LoginByEmailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, next.getStringExtra("email"));
    }

    // 5. find password

    @Test
    public void findPasswordMailsANewOne() throws Exception {
        String email = newEmail();
        server.addMember(email, "secret12", "Nick" + System.nanoTime() % 1000000);
        // The email extra is what the find-password screen works on after the button below.
        LoginByEmailActivity byEmail = open(LoginByEmailActivity.class, new Intent().putExtra("email", email));
        byEmail.findViewById(R.id.btFindPassword).performClick();
        Activity find = openNext(nextStartedActivity());
        find.findViewById(R.id.btRequestPassword).performClick();
        waitForToast(app.getString(R.string.request_new_password_ok));
        waitUntilFinishing(find);
        // The server records each sent mail as text that starts with a recipient line, so the
        // newest one must begin with this e-mail and a newline.
        assertTrue(server.getSentMails().get(server.getSentMails().size() - 1).startsWith(email + "\n"));
    }

    @Test
    public void findPasswordOfAnUnknownEmailShowsNotFound() throws Exception {
        // A fresh e-mail that was never added to the server, so the request finds no member.
        FindPasswordActivity find = open(FindPasswordActivity.class, new Intent().putExtra("email", newEmail()));
        find.findViewById(R.id.btRequestPassword).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's text is read from the platform's standard message view.
        assertEquals(app.getString(R.string.request_new_password_email_not_found),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    // 6. social sign-up and sign-in

    @Test
    public void signUpWithGoogleUploadsThePhotoAndOpensProfile() throws Exception {
        // The photo URL is served by the test server. GET_ACCOUNTS is granted so the Google
        // screen's permission check passes.
        ShadowGoogleSignInApi.setTestAccount("g" + System.nanoTime(), newEmail(), "Gina", serverImageUrl());
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        LoginActivity login = open(LoginActivity.class, new Intent());
        signInWith(login, R.id.btGooglePlus);
        assertEquals(ProfileActivity.class, nextScreen());
        // login.type records the sign-in kind: 1 after Google here, 2 after Facebook and 3 after
        // Twitter below.
        assertEquals(1, prefs().getInt("login.type", -1));
        assertPhotoUploaded();
    }

    @Test
    public void signUpWithFacebookUploadsThePhotoAndOpensProfile() throws Exception {
        String id = "f" + System.nanoTime();
        com.facebook.login.LoginManager.setTestAccount(new JSONObject()
                .put("id", id).put("name", "Fred").put("email", newEmail()));
        // graph.facebook.com is out of reach here
        cachePicture("https://graph.facebook.com/" + id + "/picture?type=large");
        LoginActivity login = open(LoginActivity.class, new Intent());
        signInWith(login, R.id.btFacebook);
        assertEquals(ProfileActivity.class, nextScreen());
        assertEquals(2, prefs().getInt("login.type", -1));
        assertPhotoUploaded();
    }

    @Test
    public void signUpWithTwitterUploadsThePhotoAndOpensProfile() throws Exception {
        Profile profile = new Profile();
        profile.setValidatedId("t" + System.nanoTime());
        profile.setDisplayName("Tom");
        profile.setProfileImageURL(serverImageUrl());
        // The access-grant key and secret are unique per run, like the profile id.
        SocialAuthAdapter.setTestAccount(profile, new AccessGrant("key" + System.nanoTime(), "secret" + System.nanoTime()));
        LoginActivity login = open(LoginActivity.class, new Intent());
        signInWith(login, R.id.btTwitter);
        assertEquals(ProfileActivity.class, nextScreen());
        assertEquals(3, prefs().getInt("login.type", -1));
        assertPhotoUploaded();
    }

    @Test
    public void signUpWithGoogleWhosePhotoCannotBeDownloadedStillOpensProfile() throws Exception {
        // A URL that the server cannot serve, unique per run so that no earlier cached file can
        // answer it.
        ShadowGoogleSignInApi.setTestAccount("g" + System.nanoTime(), newEmail(), "Gina",
                server.getPhotoUrl() + "missing" + System.nanoTime());
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        signInWith(open(LoginActivity.class, new Intent()), R.id.btGooglePlus);
        // Sign-up still completes and opens the profile; no photo is asserted.
        assertEquals(ProfileActivity.class, nextScreen());
    }

    @Test
    public void signUpWithTwitterWhosePhotoCannotBeDownloadedStillOpensProfile() throws Exception {
        Profile profile = new Profile();
        profile.setValidatedId("t" + System.nanoTime());
        profile.setDisplayName("Tom");
        profile.setProfileImageURL(server.getPhotoUrl() + "missing" + System.nanoTime());
        SocialAuthAdapter.setTestAccount(profile, new AccessGrant("key" + System.nanoTime(), "secret" + System.nanoTime()));
        signInWith(open(LoginActivity.class, new Intent()), R.id.btTwitter);
        assertEquals(ProfileActivity.class, nextScreen());
    }

    @Test
    public void socialSignInsThatCannotCompleteReturnToLogin() throws Exception {
        // With no Twitter account, the sign-in cannot complete, and the login screen shows the
        // Twitter error toast.
        SocialAuthAdapter.setTestAccount(null, null);
        signInWith(open(LoginActivity.class, new Intent()), R.id.btTwitter);
        waitForToast(app.getString(R.string.twitter_generic_error));

        // a Facebook profile without a name
        com.facebook.login.LoginManager.setTestAccount(new JSONObject()
                .put("id", "f" + System.nanoTime()).put("email", newEmail()));
        signInWith(open(LoginActivity.class, new Intent()), R.id.btFacebook);
        waitForToast(app.getString(R.string.facebook_generic_error));

        // the Google sign-in screen of a revoke, left without an answer
        ShadowGoogleSignInApi.setTestAccount(null, null, null, null);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Opened directly, not from LoginActivity, so the finish is the only outcome checked.
        Activity google = openNext(new Intent(app, SignupGooglePlusActivity.class).putExtra("action", 3));
        openNext(nextStartedActivity());    // Dexter's permission screen
        // The sign-in intent that the screen started is answered with RESULT_CANCELED and no data;
        // the screen must finish on that alone.
        shadowOf(google).receiveResult(nextStartedActivity(), Activity.RESULT_CANCELED, null);
        waitUntilFinishing(google);
    }

    // 7. log out

    @Test
    public void logOutFromTheDrawerClosesTheScreensAndNextLaunchOpensLogin() throws Exception {
        logIn();
        MainActivity main = open(MainActivity.class, new Intent());
        AccountActivity other = open(AccountActivity.class, new Intent());
        // Drains every recorded start so that nextScreen below sees only what the logout starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens main opened by itself (the profile, for a member without a photo)
        }
        main.findViewById(R.id.llSignout).performClick();
        confirmDialog();
        assertEquals(LoginActivity.class, nextScreen());
        assertTrue(main.isFinishing());
        // Logout finishes every open screen, not only the one it was started from.
        assertTrue(other.isFinishing());
        assertFalse(LoginManager.getInstance().isLoggedIn());
        // After logout no login is stored, so a new launch routes to login.
        open(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(LoginActivity.class, nextScreen());
    }

    // 8. account

    @Test
    public void accountListsUnlinksAndWithdraws() throws Exception {
        logIn();
        // link a Twitter account to the member through the app's sign-up screen
        Profile profile = new Profile();
        profile.setValidatedId("t" + System.nanoTime());
        profile.setEmail(LoginManager.getInstance().getMemberDetails().getEmail());
        // The Twitter profile carries the logged-in member's e-mail; the account list below then
        // expects two entries.
        SocialAuthAdapter.setTestAccount(profile, new AccessGrant("key", "secret"));
        waitUntilFinishing(open(SignupTwitterActivity.class, new Intent().putExtra("action", 0)));
        // Written after the Twitter screen has finished, so any value that screen stored in
        // login.type is replaced by 0.
        prefs().edit().putInt("login.type", 0).commit();

        AccountActivity account = open(AccountActivity.class, new Intent());
        final ListView list = (ListView) account.findViewById(R.id.lvAuthType);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // Deleting entry 1 asks for confirmation, then a server call, and the list shrinks from 2
        // to 1.
        list.performItemClick(null, 1, 1);
        confirmDialog();
        waitForToast(app.getString(R.string.account_deleted_ok));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        // Deleting the last remaining entry is refused at once with a toast, with no dialog.
        list.performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.account_cannot_delete), ShadowToast.getTextOfLatestToast());

        account.findViewById(R.id.bbWithdrawal).performClick();
        confirmDialog();
        waitUntilFinishing(account);
        assertEquals(app.getString(R.string.account_withdrawal_ok), ShadowToast.getTextOfLatestToast());
        // The default given here is 0, so reading -1 proves the withdrawal wrote -1.
        assertEquals(-1, prefs().getInt("login.type", 0));
        assertFalse(LoginManager.getInstance().isLoggedIn());
    }
}
