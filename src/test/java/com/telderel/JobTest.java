/*
 * Base class for Robolectric tests that run the whole app against one shared BackendServer. Before
 * each test it clears static singletons (the login, Dexter, FileProvider's path cache), and after
 * each test it drops the default EventBus, so no state carries from one test to the next. Static
 * helpers write the preferences the app reads for its server URLs and a stored e-mail login.
 * waitFor drives all asynchronous work by idling the main looper and polling a condition, and the
 * remaining helpers build on it to await callbacks and started screens or to read what a screen
 * shows.
 */
package com.telderel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.content.FileProvider;

import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.telderel.api.CommonApi;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Result;
import com.telderel.global.Application;
import com.telderel.session.LoginManager;
import com.telderel.util.DesCipher;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.BackendServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the app under Robolectric, pointed at the server stand-in through its dev settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, shadows = ShadowGoogleApiAvailability.class,
        instrumentedPackages = "com.google.android.gms.common")
public abstract class JobTest {
    /**
     * Shared by every test in the JVM; server() creates it lazily and nothing here stops it.
     */
    protected static BackendServer server;
    /**
     * Only ever incremented, so each newEmail() call gets a distinct counter.
     */
    private static int memberCount;

    protected Application app;

    /**
     * Each test is a fresh app process: the login, Dexter's singleton (with this test's app) and the file
     * provider's storage roots start anew (all are statics that outlive a test's app).
     */
    @Before
    public void startOver() throws Exception {
        app = Application.getInstance();
        LoginManager.instance = null;
        // Nulling the private static field lets initialize below build a new instance bound to
        // this test's app instead of keeping the previous one.
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        Dexter.initialize(app);
        // FileProvider keeps path strategies per authority in this static map; clearing it makes
        // the next lookup read its roots again under the current app.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** The server stand-in, started once for all tests. */
    public static synchronized BackendServer server() {
        // The method is synchronized, so concurrent first callers never start two servers.
        if (server == null) {
            server = BackendServer.start();
        }
        return server;
    }

    @After
    public void forgetSubscribers() throws Exception {
        // screens of a finished test stay registered on the static default bus otherwise
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        // With the field null, the next EventBus.getDefault() builds a new bus with no
        // subscribers.
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Writes the dev settings that point the app at the server stand-in. */
    public static void pointAtServer(Context app, BackendServer server) {
        // The file name is the package name plus ".dev_settings"; commit writes synchronously, so
        // the values are there before the app reads them.
        app.getSharedPreferences(app.getPackageName() + ".dev_settings", Context.MODE_PRIVATE).edit()
                .putString("dev_server_url", server.getServiceUrl())
                .putString("dev_server_url_photo", server.getPhotoUrl())
                .putString("dev_server_url_purchase", server.getPurchaseUrl())
                .commit();
    }

    /** Stores an e-mail login as LoginByEmailActivity leaves it: the password hashed one way, then encrypted. */
    public static void storeLogin(Context app, String email, String password) throws Exception {
        // The password is never stored as given: encryptOneWay runs first, then DesCipher.encrypt
        // is applied to its output.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("login.type", 0)
                .putString("login.email", email)
                .putString("login.password", new DesCipher().encrypt(DesCipher.encryptOneWay(password)))
                .commit();
    }

    /** Logs in from the stored login through LoginManager, as the app's start does, and waits until it has. */
    protected static void logInStored() {
        // A one-element array lets the lambda write the result; null means the callback has not
        // run yet.
        final Boolean[] logged = new Boolean[1];
        LoginManager.getInstance().login(success -> logged[0] = success);
        // A callback that never arrives fails as a timeout; a false result then fails the
        // assertTrue.
        waitFor(() -> logged[0] != null);
        assertTrue(logged[0]);
    }

    /** A new e-mail address for each member a test makes. */
    protected static synchronized String newEmail() {
        // The counter and nanoTime together keep addresses distinct, for example member3_ followed
        // by the nano count.
        return "member" + (++memberCount) + "_" + System.nanoTime() + "@example.com";
    }

    /** An image the server serves: the first guide page. */
    protected static String serverImageUrl() {
        // a URL of its own: the image loader's static memory cache outlives a test
        return guideImageUrls()[0] + "?" + System.nanoTime();
    }

    /** The guide's images, as the server lists them. */
    protected static String[] guideImageUrls() {
        // Same pattern as logInStored: the callback fills the slot and waitFor polls it.
        final Result[] answer = new Result[1];
        new CommonApi().getGuideList("en_US", new ResultCallback2() {
            public void onResult(Result result) {
                answer[0] = result;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return answer[0] != null;
            }
        });
        // The result's extra field is parsed as a JSON array of URL strings.
        return new Gson().fromJson(answer[0].extra, String[].class);
    }

    /** Runs the main looper until the condition holds (real threads and the server answer meanwhile). */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            // At most 1000 rounds with a 20 ms sleep each, so about 20 seconds plus idling time
            // before the wait fails.
            for (int i = 0; i < 1000; i++) {
                // Runs tasks queued on the main looper, such as callbacks posted from background
                // threads; without it they would not run while the test thread polls.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the condition or the sleep ends the wait at once as a failure
            // carrying its cause.
            throw new AssertionError(e);
        }
        fail("timed out waiting");
    }

    /** The next screen the app started, waiting for it. */
    public static Intent nextStartedActivity() {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so it is kept in the slot
                // once found.
                next[0] = shadowOf(Application.getInstance()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertNotNull(next[0]);
        return next[0];
    }

    /** Opens the screen the settings list starts for a row. */
    protected static Activity openSettingsRow(ListView menu, int row) throws Exception {
        // A null view with position and id both set to row is enough to reach the list's item
        // click listener.
        menu.performItemClick(null, row, row);
        Intent next = nextStartedActivity();
        // Instantiates the activity class named by the intent's component and takes it through its
        // lifecycle with that intent.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    /** Taps a row of a settings screen's preference list. */
    protected static void tapPreference(Activity screen, int row) {
        ((ListView) screen.findViewById(android.R.id.list)).performItemClick(null, row, row);
    }

    /** The screen a dialog is shown on. */
    public static Activity screenOf(Dialog dialog) {
        Context context = dialog.getContext();
        // A dialog's context may wrap the activity in several ContextWrapper layers; unwrapping
        // stops at the first Activity.
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /** The texts of the visible text views of a screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; buttons and edit fields are TextViews and are collected as
        // well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first in child order, which yields the layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
