/*
 * Robolectric shadow that makes GoogleApiAvailability's availability check report SUCCESS for any
 * context, so code that gates Play services features on that check takes its available path in
 * tests.
 */
package com.telderel;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host device has Google Play services: Robolectric has no Play services package, so the real check would
 * always answer "invalid".
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
