// Stand-in for Audience Network's native ad (com.facebook.ads.NativeAd, 4.x API), which is not
// available here. The stand-in's ads are plain local objects made by NativeAdsManager: texts and
// single-colour images, no network. A click on a registered view is reported to the listener.
package com.facebook.ads;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeAd implements Ad {
    public enum MediaCacheFlag {
        ALL
    }

    public static class Image {
        private final int width;
        private final int height;
        private final int color;

        /**
         * Holds a colour, not a URL; the SDK's Image has getUrl.
         */
        Image(int width, int height, int color) {
            this.width = width;
            this.height = height;
            this.color = color;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final String title;
    private final String subtitle;
    private final String body;
    private final String socialContext;
    private final String callToAction;
    private final Image icon;
    private final Image coverImage;
    private AdListener adListener;
    private final List<View> registeredViews = new ArrayList<>();

    /**
     * Package-private, so ads come only from NativeAdsManager; there is no public constructor or
     * loadAd as in the SDK.
     */
    NativeAd(String title, String subtitle, String body, String socialContext, String callToAction,
             Image icon, Image coverImage) {
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
        this.socialContext = socialContext;
        this.callToAction = callToAction;
        this.icon = icon;
        this.coverImage = coverImage;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public String getAdTitle() {
        return title;
    }

    public String getAdSubtitle() {
        return subtitle;
    }

    public String getAdBody() {
        return body;
    }

    public String getAdSocialContext() {
        return socialContext;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public Image getAdIcon() {
        return icon;
    }

    public Image getAdCoverImage() {
        return coverImage;
    }

    /**
     * Shows the image in the view; the stand-in's images are a single colour.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        if (image != null && imageView != null) {
            // Sets the colour at once; the SDK downloads the image from its URL.
            imageView.setImageDrawable(new ColorDrawable(image.color));
        }
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only clicks are reported; onLoggingImpression is never called from this class.
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        };
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(onClick);
            registeredViews.add(clickable);
        }
    }

    public void unregisterView() {
        for (View registered : registeredViews) {
            registered.setOnClickListener(null);
        }
        registeredViews.clear();
    }

    @Override
    public String toString() {
        return "NativeAd{" + title + "}";
    }
}
