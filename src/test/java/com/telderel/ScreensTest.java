/*
 * Opens every activity the package manager lists for the app with an empty intent, through
 * Robolectric's setup (create, start, resume, visible), and checks that each one reaches a window.
 * A failure of any kind is rethrown as an AssertionError that carries the screen's class name.
 */
package com.telderel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** Every screen of the manifest opens from a plain intent: its layout inflates and binds to its code. */
public class ScreensTest extends JobTest {

    @Test
    public void everyScreenOpens() throws Exception {
        ActivityInfo[] screens = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Guards against a listing that came back nearly empty, where the loop below would pass
        // without opening anything.
        assertTrue(screens.length > 30);
        for (ActivityInfo screen : screens) {
            try {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(screen.name).asSubclass(Activity.class), new Intent()).setup().get();
                waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        return true;
                    }
                });
                // The width test itself is loose, since any laid-out view has a width of zero or
                // more; what it proves is that the activity has a window and a decor view to ask.
                assertTrue(screen.name, activity.getWindow().getDecorView().getWidth() >= 0);
            } catch (Exception | Error e) {
                throw new AssertionError(screen.name + " does not open", e);
            }
        }
    }
}
