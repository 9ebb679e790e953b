// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which is not available here. The
// user and key values are kept in memory; no crash report is sent.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    /**
     * Nothing reads this map back; Crashlytics itself sends these values with crash reports.
     */
    private static final Map<String, Object> values = new HashMap<>();

    private Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
        put("userIdentifier", identifier);
    }

    public static void setUserName(String name) {
        put("userName", name);
    }

    public static void setUserEmail(String email) {
        put("userEmail", email);
    }

    public static void setInt(String key, int value) {
        put(key, value);
    }

    public static void setString(String key, String value) {
        put(key, value);
    }

    public static void setBool(String key, boolean value) {
        put(key, value);
    }

    private static void put(String key, Object value) {
        synchronized (values) {
            values.put(key, value);
        }
    }
}
