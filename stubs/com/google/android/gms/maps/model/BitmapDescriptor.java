// Stand-in for Google Maps' marker image (com.google.android.gms.maps.model.BitmapDescriptor), which
// is not available here: it holds the bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
