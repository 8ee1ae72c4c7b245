/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services
 * location library), reached as LocationServices.FusedLocationApi. The fused provider lives in the
 * Play services app, which cannot run here; this one hands on to the host's
 * android.location.LocationManager (which Robolectric drives).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    /**
     * Gives the newest last known fix of the host's enabled providers, not a fused provider's own
     * cached fix as the real API does.
     */
    public Location getLastLocation(GoogleApiClient client) {
        return lastLocation(connectedContext(client));
    }

    /**
     * Replaces any earlier request of the same listener. Fixes are delivered on the calling
     * thread's looper, or on the main looper when the calling thread has none.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        LocationManager manager = locationManager(connectedContext(client));
        // Only priority, interval and smallest displacement reach the host LocationManager; the
        // real API also honours the request's fastest interval, expiration and number of updates.
        String provider = providerFor(manager, request.getPriority());
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        // Falls back to the main looper; the real API throws when the calling thread has no
        // looper.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        synchronized (listeners) {
            android.location.LocationListener old = listeners.remove(listener);
            if (old != null) {
                manager.removeUpdates(old);
            }
            manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(),
                    forward, looper);
            listeners.put(listener, forward);
        }
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager manager = locationManager(connectedContext(client));
        synchronized (listeners) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null) {
                manager.removeUpdates(forward);
            }
        }
        return new PendingResult<Status>(new Status(0));
    }

    /** The newest last known fix over all enabled providers, or null when there is none. */
    static Location lastLocation(Context context) {
        LocationManager manager = locationManager(context);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null
                    && (best == null || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()
                    || (location.getElapsedRealtimeNanos() == best.getElapsedRealtimeNanos()
                    && location.getTime() > best.getTime()))) {
                best = location;
            }
        }
        return best;
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static Context connectedContext(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return client.getContext();
    }

    /** High accuracy asks for GPS, no power only listens passively, the rest use the network. */
    private static String providerFor(LocationManager manager, int priority) {
        String[] preference;
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                preference = new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
                break;
            case LocationRequest.PRIORITY_NO_POWER:
                preference = new String[] {LocationManager.PASSIVE_PROVIDER};
                break;
            default:
                preference = new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
                break;
        }
        List<String> all = manager.getAllProviders();
        for (String provider : preference) {
            if (all.contains(provider)) {
                return provider;
            }
        }
        return LocationManager.PASSIVE_PROVIDER;
    }
}
