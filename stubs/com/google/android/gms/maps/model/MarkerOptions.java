// Stand-in for Google Maps' marker options (com.google.android.gms.maps.model.MarkerOptions), which
// are not available here.
package com.google.android.gms.maps.model;

/**
 * Only the position can be read back; Google Maps' MarkerOptions also exposes icon and anchor.
 */
public final class MarkerOptions {
    private BitmapDescriptor icon;
    private LatLng position;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;

    public MarkerOptions() {
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
