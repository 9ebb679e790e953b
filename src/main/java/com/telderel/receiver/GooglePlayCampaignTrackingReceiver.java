/*
 * Handles the Play install-referrer broadcast. It reads the "referrer" extra and stores it in
 * default shared preferences when present, then sends an "install" analytics event labelled with
 * it. Finally it hands the same intent to the analytics library's CampaignTrackingReceiver.
 */
package com.telderel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telderel.global.Application;

public class GooglePlayCampaignTrackingReceiver extends BroadcastReceiver {
    private Application application;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must be set before the two helpers run, because both read the application through this
        // field.
        application = Application.getInstance();
        saveReferrer(context, intent);
        trackInstall(intent);

        new CampaignTrackingReceiver().onReceive(context, intent);
    }

    private void saveReferrer(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            application.logger.d("campaign: %s", new Object[]{referrer});
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putString("referrer", referrer).apply();
        }
    }

    private void trackInstall(Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // The event is sent even when the extra is absent, in which case the label is null.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("install")
                .setAction("install")
                .setLabel(referrer);
        Tracker tracker = application.getTracker();
        tracker.setScreenName("Campaign");
        tracker.send(builder.build());
    }
}
