// Stand-in for Google Maps' UI settings (com.google.android.gms.maps.UiSettings), which are not
// available here. The stand-in map has no zoom controls; the setting is only kept.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }
}
