// Stand-in for Google Analytics' install-referrer receiver
// (com.google.android.gms.analytics.CampaignTrackingReceiver), which is not available here. It
// reports nothing.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    /**
     * Ignores the broadcast, unlike the real receiver, which records the install referrer.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
