/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services
 * location library). Hands on to the host's android.location.LocationManager, as
 * FusedLocationProviderApi does.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** Completes with the newest last known fix (null when none), or fails without permission. */
    public Task<Location> getLastLocation() {
        try {
            // Completes at once from the host's providers; the real task completes later.
            return Tasks.forResult(FusedLocationProviderApi.lastLocation(context));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }
}
