// Stand-in for Audience Network's native ad loader (com.facebook.ads.NativeAdsManager), which is not
// available here. Each load makes, with no network, as many plain local NativeAds as were asked for
// (numbered titles and texts, single-colour images) and reports them on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

public class NativeAdsManager {
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private static final int[] COLORS = {
            Color.rgb(0x42, 0x85, 0xF4), Color.rgb(0x34, 0xA8, 0x53), Color.rgb(0xFB, 0xBC, 0x05),
            Color.rgb(0xEA, 0x43, 0x35), Color.rgb(0x8E, 0x44, 0xAD)
    };
    private static int made = 0;

    private final int numAdsRequested;
    private final LinkedList<NativeAd> loaded = new LinkedList<>();
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        // Context and placementId are ignored.
        this.numAdsRequested = numAdsRequested;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        loadAds(NativeAd.MediaCacheFlag.ALL);
    }

    public void loadAds(NativeAd.MediaCacheFlag mediaCacheFlag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Every load appends a full new batch and never calls onAdError; the SDK's load
                // can fail.
                for (int i = 0; i < numAdsRequested; i++) {
                    loaded.add(makeAd());
                }
                if (listener != null) {
                    listener.onAdsLoaded();
                }
            }
        });
    }

    /**
     * The next loaded ad not yet handed out, or null when there is none.
     */
    public NativeAd nextNativeAd() {
        return loaded.poll();
    }

    private static synchronized NativeAd makeAd() {
        made++;
        int color = COLORS[(made - 1) % COLORS.length];
        return new NativeAd("Sample ad " + made, "Sponsor " + made,
                "A local ad made by the ad stand-in.", "", "Learn more",
                new NativeAd.Image(64, 64, color), new NativeAd.Image(1200, 628, color));
    }
}
