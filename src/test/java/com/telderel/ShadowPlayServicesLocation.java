/*
 * Makes the Play services location client work under Robolectric. The shadowed availability check
 * reports SUCCESS. install registers a service broker for the Play services location start intent.
 * When the client binds, the broker hands back a Binder that serves only the last-location call,
 * and it answers from the framework LocationManager's fused last known location, which a test
 * controls through Robolectric's location manager. install must run before the app's location
 * client connects, and its Context must be the Application, because it is cast to one.
 */
package com.telderel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host device's Play services location service, which Robolectric lacks: the device has Play services
 * (the availability check the API clients make), and the fused location service binds and answers
 * getLastLocation with the device's last known "fused" location of the framework LocationManager, which a
 * test sets through Robolectric's location manager.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowPlayServicesLocation {
    /**
     * Used both as the bind intent's action and as the class name of the component that the shadow
     * application registers.
     */
    private static final String START = "com.google.android.location.internal.GoogleLocationManagerService.START";
    private static final String SERVICE = "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    /**
     * The only transaction code the binder answers; every other code goes to Binder's default
     * handling.
     */
    private static final int GET_LAST_LOCATION = 21;

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context, int apkVersion) {
        return ConnectionResult.SUCCESS;
    }

    /** Lets the fused location API of the app bind to the service. */
    public static void install(final Context app) {
        final Binder locationService = new Binder() {
            {
                // With a null owner, queryLocalInterface returns nothing, so the client talks
                // through a proxy and its calls arrive here as parcels.
                attachInterface(null, SERVICE);
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code != GET_LAST_LOCATION) {
                    return super.onTransact(code, data, reply, flags);
                }
                // The request starts with the interface token and then one string; both are read
                // only to step past them, and the string's value is unused.
                data.enforceInterface(SERVICE);
                data.readString();
                Location last = ((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                        .getLastKnownLocation(LocationManager.FUSED_PROVIDER);
                reply.writeNoException();
                // Reply layout: the no-exception header, then 0 when there is no location, or 1
                // followed by the parcelled Location.
                if (last == null) {
                    reply.writeInt(0);
                } else {
                    reply.writeInt(1);
                    last.writeToParcel(reply, 0);
                }
                return true;
            }
        };
        IGmsServiceBroker.Stub broker = new IGmsServiceBroker.Stub() {
            @Override
            public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
                // Every service request gets the same location binder, whatever service it names.
                callbacks.onPostInitComplete(ConnectionResult.SUCCESS, locationService, null);
            }
        };
        // Binding with an intent that has this action and the gms package, as the client binds,
        // connects to the broker.
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(START).setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", START), broker);
    }
}
