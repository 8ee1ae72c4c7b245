/*
 * Stand-in for com.google.android.gms.location.GeofencingApi (Google Play services location
 * library), reached as LocationServices.GeofencingApi. The real fences are watched by the Play
 * services app, which cannot run here. This one keeps each fence with the caller's PendingIntent,
 * watches the fixes the host's android.location.LocationManager reports (passive provider, which
 * sees every fix; Robolectric drives it), and on a transition sends that PendingIntent with the
 * extras GeofencingEvent.fromIntent reads, so the code's own receiving service is driven.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
    /** GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE: no location source to watch the fences with. */
    private static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private final Map<String, Watched> fences = new LinkedHashMap<String, Watched>();
    private LocationManager locationManager;
    private android.location.LocationListener monitor;

    GeofencingApi() {
    }

    /**
     * Fences with an id already watched replace the old ones. The newest last known fix, if any,
     * decides the initial state at once (and fires the request's initial trigger).
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent) {
        Context context = FusedLocationProviderApi.connectedContext(client);
        LocationManager manager = FusedLocationProviderApi.locationManager(context);
        // The stub reports 1000 only when the host lacks a passive provider; the real service
        // reports it when network location is turned off.
        if (manager == null || !manager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER)) {
            return new PendingResult<Status>(new Status(GEOFENCE_NOT_AVAILABLE, "GEOFENCE_NOT_AVAILABLE"));
        }
        Location last = FusedLocationProviderApi.lastLocation(context);
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            // No limit on fence count here; the real service refuses more than 100 fences per app.
            for (Geofence geofence : request.getGeofences()) {
                fences.put(geofence.getRequestId(), new Watched((CircularGeofence) geofence, pendingIntent,
                        context, request.getInitialTrigger(), now));
            }
            startMonitoring(manager);
        }
        if (last != null) {
            evaluate(last);
        }
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        FusedLocationProviderApi.connectedContext(client);
        synchronized (this) {
            for (String id : geofenceRequestIds) {
                fences.remove(id);
            }
            if (fences.isEmpty()) {
                stopMonitoring();
            }
        }
        return new PendingResult<Status>(new Status(0));
    }

    /** Watches the given LocationManager (a new host LocationManager replaces the one watched). */
    private void startMonitoring(LocationManager manager) {
        if (monitor != null && locationManager == manager) {
            return;
        }
        stopMonitoring();
        locationManager = manager;
        monitor = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                evaluate(location);
            }
        };
        // The passive provider only sees fixes something else asks for, so nothing is evaluated
        // without another requester; the real service obtains location itself.
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, monitor, Looper.getMainLooper());
    }

    private void stopMonitoring() {
        if (monitor != null) {
            locationManager.removeUpdates(monitor);
            monitor = null;
            locationManager = null;
        }
    }

    /**
     * Works out each fence's transition for this fix and sends one Intent per PendingIntent and
     * transition, listing the fences that made it. Expired fences are dropped first.
     */
    private void evaluate(Location location) {
        Map<PendingIntent, Map<Integer, List<Watched>>> due = new LinkedHashMap<PendingIntent, Map<Integer, List<Watched>>>();
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            for (Iterator<Watched> it = fences.values().iterator(); it.hasNext(); ) {
                Watched watched = it.next();
                // Expired fences go only when a fix arrives, and without notice; the real service
                // removes them once their time runs out.
                if (watched.fence.expirationDuration >= 0 && now - watched.addedAt > watched.fence.expirationDuration) {
                    it.remove();
                    continue;
                }
                for (int transition : watched.update(location, now)) {
                    Map<Integer, List<Watched>> byTransition = due.get(watched.pendingIntent);
                    if (byTransition == null) {
                        byTransition = new LinkedHashMap<Integer, List<Watched>>();
                        due.put(watched.pendingIntent, byTransition);
                    }
                    List<Watched> list = byTransition.get(transition);
                    if (list == null) {
                        list = new ArrayList<Watched>();
                        byTransition.put(transition, list);
                    }
                    list.add(watched);
                }
            }
            if (fences.isEmpty()) {
                stopMonitoring();
            }
        }
        for (Map.Entry<PendingIntent, Map<Integer, List<Watched>>> entry : due.entrySet()) {
            for (Map.Entry<Integer, List<Watched>> byTransition : entry.getValue().entrySet()) {
                send(entry.getKey(), byTransition.getKey(), byTransition.getValue(), location);
            }
        }
    }

    private void send(PendingIntent pendingIntent, int transition, List<Watched> triggering, Location location) {
        int n = triggering.size();
        String[] ids = new String[n];
        double[] latitudes = new double[n];
        double[] longitudes = new double[n];
        float[] radii = new float[n];
        for (int i = 0; i < n; i++) {
            CircularGeofence fence = triggering.get(i).fence;
            ids[i] = fence.requestId;
            latitudes[i] = fence.latitude;
            longitudes[i] = fence.longitude;
            radii[i] = fence.radius;
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids);
        fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_LATITUDES, latitudes);
        fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_LONGITUDES, longitudes);
        fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_RADII, radii);
        fillIn.putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
        try {
            pendingIntent.send(triggering.get(0).context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can never be told again: its fences go, as in the real service.
            synchronized (this) {
                for (Iterator<Watched> it = fences.values().iterator(); it.hasNext(); ) {
                    if (it.next().pendingIntent.equals(pendingIntent)) {
                        it.remove();
                    }
                }
                if (fences.isEmpty()) {
                    stopMonitoring();
                }
            }
        }
    }

    /** One fence, its PendingIntent and what is known of the device's place relative to it. */
    private static final class Watched {
        final CircularGeofence fence;
        final PendingIntent pendingIntent;
        final Context context;
        final int initialTrigger;
        final long addedAt;
        Boolean inside;
        long enteredAt;
        boolean dwelled;

        Watched(CircularGeofence fence, PendingIntent pendingIntent, Context context, int initialTrigger, long addedAt) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.context = context;
            this.initialTrigger = initialTrigger;
            this.addedAt = addedAt;
        }

        /** The transitions (among the fence's own types) this fix causes. */
        List<Integer> update(Location location, long now) {
            List<Integer> transitions = new ArrayList<Integer>();
            boolean nowInside = fence.contains(location);
            if (inside == null) {
                // First fix after registration: only the initial trigger may fire.
                inside = nowInside;
                if (nowInside) {
                    enteredAt = now;
                    if ((initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                        addIfWatched(transitions, Geofence.GEOFENCE_TRANSITION_ENTER);
                    }
                    if ((initialTrigger & GeofencingRequest.INITIAL_TRIGGER_DWELL) == 0) {
                        dwelled = true;
                    }
                } else if ((initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) {
                    addIfWatched(transitions, Geofence.GEOFENCE_TRANSITION_EXIT);
                }
            } else if (nowInside && !inside) {
                inside = true;
                enteredAt = now;
                dwelled = false;
                addIfWatched(transitions, Geofence.GEOFENCE_TRANSITION_ENTER);
            } else if (!nowInside && inside) {
                inside = false;
                addIfWatched(transitions, Geofence.GEOFENCE_TRANSITION_EXIT);
            }
            if (inside && !dwelled && now - enteredAt >= fence.loiteringDelay) {
                dwelled = true;
                addIfWatched(transitions, Geofence.GEOFENCE_TRANSITION_DWELL);
            }
            return transitions;
        }

        private void addIfWatched(List<Integer> transitions, int transition) {
            if ((fence.transitionTypes & transition) != 0) {
                transitions.add(transition);
            }
        }
    }
}
