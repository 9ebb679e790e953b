// Stand-in for Google Analytics' tracker (com.google.android.gms.analytics.Tracker), which is not
// available here. Hits are written to the log only.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs the hit, while the real tracker sends it to Analytics.
     */
    public void send(Map<String, String> hit) {
        Log.d("Tracker", trackingId + " hit (screen " + screenName + "): " + hit);
    }
}
