// Stand-in for Audience Network's media view (com.facebook.ads.MediaView), which is not available
// here. It shows the native ad's cover image (a plain colour in the stand-in's ads).
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MediaView extends ImageView {
    private boolean autoplay;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void setNativeAd(NativeAd nativeAd) {
        // Shows only the cover image, with none of the SDK's video playback.
        NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), this);
    }
}
