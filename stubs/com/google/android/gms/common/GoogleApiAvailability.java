/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services client
 * library). The stand-in services (location, geofencing, activity recognition) hand on to the
 * host's android.location.LocationManager, so they are available exactly when the host has one.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
