// Stand-in for Google Maps' map (com.google.android.gms.maps.GoogleMap), which is not available
// here. It keeps the camera position, the markers and the click listener. Its view (made by
// SupportMapFragment) draws the markers around the camera target on a plain background and turns a
// tap into a map click at the tapped coordinate (Web Mercator, 256 dp world at zoom 0).
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMapClickListener onMapClickListener;
    private View view;

    GoogleMap() {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        redraw();
    }

    /**
     * Moves at once; the stand-in has no animation.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                redraw();
            }
        });
        markers.add(marker);
        redraw();
        return marker;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    void setView(View view) {
        this.view = view;
    }

    private void redraw() {
        if (view != null) {
            view.postInvalidate();
        }
    }

    private double worldSize(float density) {
        return 256.0 * density * Math.pow(2, cameraPosition.zoom);
    }

    private static double x(double lng, double world) {
        return (lng + 180.0) / 360.0 * world;
    }

    private static double y(double lat, double world) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    /**
     * The coordinate at a point of the view.
     */
    LatLng fromScreen(float px, float py, int width, int height, float density) {
        double world = worldSize(density);
        LatLng target = cameraPosition.target;
        double wx = x(target.longitude, world) + (px - width / 2.0);
        double wy = y(target.latitude, world) + (py - height / 2.0);
        double lng = wx / world * 360.0 - 180.0;
        lng = ((lng + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        double m = (0.5 - wy / world) * 2 * Math.PI;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(m)) - Math.PI / 2);
        return new LatLng(lat, lng);
    }

    void onTap(float px, float py, int width, int height, float density) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(fromScreen(px, py, width, height, density));
        }
    }

    void draw(Canvas canvas, int width, int height, float density) {
        canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE0));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        double world = worldSize(density);
        LatLng target = cameraPosition.target;
        double cx = x(target.longitude, world);
        double cy = y(target.latitude, world);
        paint.setColor(Color.rgb(0xD0, 0x30, 0x30));
        for (Marker marker : markers) {
            LatLng position = marker.getPosition();
            if (position == null) {
                continue;
            }
            float mx = (float) (width / 2.0 + x(position.longitude, world) - cx);
            float my = (float) (height / 2.0 + y(position.latitude, world) - cy);
            // Every marker is drawn as the same red dot, centred on its position, so the icon and
            // anchor in its options are ignored, while the real map draws the icon at its anchor.
            canvas.drawCircle(mx, my, 6 * density, paint);
        }
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(12 * density);
        // Writes the camera target and zoom onto the map, which the real map does not show.
        canvas.drawText(String.format(java.util.Locale.US, "%.5f, %.5f  z%.0f", target.latitude,
                target.longitude, cameraPosition.zoom), 8 * density, height - 8 * density, paint);
    }
}
