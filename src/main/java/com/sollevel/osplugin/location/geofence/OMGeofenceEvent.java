package com.sollevel.osplugin.location.geofence;

import com.sollevel.events.OMEvent;

/**
 * An event that represents a geofence event. Encapsulates the geofence IDs and geofence transition type
 * that is needed to fire this event off. Expected receivers of this event should perform a null check
 * on the geofence IDs before further processing.
 */
public class OMGeofenceEvent extends OMEvent {
    private final String[] geofenceIds;
    private final GeofenceTransition transitionType;

    /**
     * Instantiates a new instance of {@see OMGeofenceEvent}.
     * @param geofenceIds the ids of involved geofences.
     * @param transitionType the type of geofence transition.
     */
    public OMGeofenceEvent(String[] geofenceIds, GeofenceTransition transitionType) {
        // The array is stored as given, so callers that change it later also change what
        // subscribers read.
        this.geofenceIds = geofenceIds;
        this.transitionType = transitionType;
    }

    /**
     * Gets the IDs of involved Geofences.
     * @return the IDs of involved Geofences.
     */
    public String[] getGeofenceIds() {
        // May return null when the event was built with null ids, so receivers check before
        // iterating.
        return geofenceIds;
    }

    /**
     * Gets the Geofence transition type.
     * @return the Geofence transition type.
     */
    public GeofenceTransition getTransitionType() {
        return transitionType;
    }
}
