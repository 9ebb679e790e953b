// Stand-in for Google Maps' initializer (com.google.android.gms.maps.MapsInitializer), which is not
// available here. There is nothing to set up; it reports success (ConnectionResult.SUCCESS).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
