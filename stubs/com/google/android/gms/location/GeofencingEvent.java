/*
 * Stand-in for com.google.android.gms.location.GeofencingEvent (Google Play services location
 * library): reads the transition that LocationServices.GeofencingApi put into the Intent it sent
 * through a registered PendingIntent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_GEOFENCE_LATITUDES = "com.google.android.location.intent.extra.geofence_latitudes";
    static final String EXTRA_GEOFENCE_LONGITUDES = "com.google.android.location.intent.extra.geofence_longitudes";
    static final String EXTRA_GEOFENCE_RADII = "com.google.android.location.intent.extra.geofence_radii";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences,
            Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /** Null for a null Intent; an Intent without geofence extras gives an event with no transition. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT
                && transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            transition = -1;
        }
        List<Geofence> fences = null;
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            double[] latitudes = intent.getDoubleArrayExtra(EXTRA_GEOFENCE_LATITUDES);
            double[] longitudes = intent.getDoubleArrayExtra(EXTRA_GEOFENCE_LONGITUDES);
            float[] radii = intent.getFloatArrayExtra(EXTRA_GEOFENCE_RADII);
            fences = new ArrayList<Geofence>(ids.length);
            for (int i = 0; i < ids.length; i++) {
                // The stub rebuilds each fence from parallel id, latitude, longitude and radius
                // arrays, giving it the event's transition, no expiry and no loitering delay,
                // rather than returning the fences as they were registered.
                fences.add(new CircularGeofence(ids[i], latitudes[i], longitudes[i], radii[i], transition,
                        Geofence.NEVER_EXPIRE, 0));
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), transition, fences,
                (Location) intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
