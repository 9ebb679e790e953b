/*
 * Runs the app's start once for a person to watch. It prints the server's URL, and it can create a
 * member from the member and password system properties and store that login. It then opens
 * LauncherActivity with a main intent, opens whatever screen the launcher started, and prints that
 * screen's class and visible texts before stopping the server.
 */
package com.telderel;

import android.app.Activity;
import android.content.Intent;

import com.telderel.activity.LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start (README): the server stand-in, then LauncherActivity as the host starts it, until the next
 * screen shows; prints that screen and its visible texts. With -Dmember=<e-mail> -Dpassword=<password> the
 * member is made on the server and its login stored, as a login on this device would have left it.
 * Run by `mvn -B -q test -Dtest=StartApp`; left out of the plain test run.
 */
public class StartApp extends JobTest {

    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in: " + server.getServiceUrl());
        String member = System.getProperty("member");
        if (member != null && !member.isEmpty()) {
            // The password defaults to "password" when the property is absent.
            String password = System.getProperty("password", "password");
            // The member's nick is the part of the e-mail before the first @; "ann@x" gives "ann".
            server.addMember(member, password, member.split("@")[0]);
            storeLogin(app, member, password);
        }

        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The launcher's first started screen is the one shown and printed.
        Intent next = nextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });

        System.out.println("Showing: " + screen.getClass().getSimpleName());
        for (String text : visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        server.stop();
    }
}
