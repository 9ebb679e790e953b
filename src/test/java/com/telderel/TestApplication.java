/*
 * JobTest.pointAtServer must run before super.onCreate, so that anything the base Application
 * reads at startup already finds the server.
 */
package com.telderel;

import com.telderel.global.Application;

/**
 * The app on a device whose dev settings already point at the server stand-in when the app starts,
 * as DevSettingsActivity would have left them.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        JobTest.pointAtServer(this, JobTest.server());
        super.onCreate();
    }
}
