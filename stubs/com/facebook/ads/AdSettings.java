// Stand-in for Audience Network's settings (com.facebook.ads.AdSettings), which are not available
// here. The stand-in's ads have no video, so nothing autoplays.
package com.facebook.ads;

public class AdSettings {
    private AdSettings() {
    }

    public static boolean isVideoAutoplay() {
        // Fixed false, whatever the settings.
        return false;
    }
}
