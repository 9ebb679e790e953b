// Stand-in for Google Maps' marker (com.google.android.gms.maps.model.Marker), which is not
// available here. It keeps its position and tells its map when the position changes.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final Runnable onChange;

    /**
     * Made by GoogleMap.addMarker; onChange is run after each position change.
     */
    public Marker(MarkerOptions options, Runnable onChange) {
        this.position = options.getPosition();
        this.onChange = onChange;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        if (onChange != null) {
            onChange.run();
        }
    }

    public LatLng getPosition() {
        return position;
    }
}
