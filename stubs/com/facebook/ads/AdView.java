// Stand-in for Audience Network's banner (com.facebook.ads.AdView), which is not available here.
// Loading shows a plain local ad (a line of text) and reports it loaded on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout implements Ad {
    private final AdSize adSize;
    private AdListener adListener;
    private boolean destroyed = false;

    public AdView(Context context, String placementId, AdSize adSize) {
        // placementId is neither kept nor checked.
        super(context);
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A load posted before destroy() is dropped here, and onError is never reported.
                if (destroyed) {
                    return;
                }
                removeAllViews();
                TextView text = new TextView(getContext());
                text.setText("Sample ad");
                text.setGravity(Gravity.CENTER);
                text.setBackgroundColor(Color.rgb(0xE0, 0xE8, 0xF8));
                float density = getResources().getDisplayMetrics().density;
                addView(text, new LayoutParams(
                        adSize.getWidth() < 0 ? LayoutParams.MATCH_PARENT : (int) (adSize.getWidth() * density),
                        (int) (adSize.getHeight() * density)));
                if (adListener != null) {
                    adListener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
        adListener = null;
    }
}
