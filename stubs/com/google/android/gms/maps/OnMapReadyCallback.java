// Stand-in for Google Maps' ready callback (com.google.android.gms.maps.OnMapReadyCallback), which is
// not available here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
