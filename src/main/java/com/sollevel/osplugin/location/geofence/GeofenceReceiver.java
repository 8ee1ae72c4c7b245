package com.sollevel.osplugin.location.geofence;

import com.sollevel.eventbus.EventCenter;

/**
 * Receives geofence transition events from Location Services in the form of an Intent containing the transition
 * type and geofence id(s) that triggered the transition.
 */
public class GeofenceReceiver extends GeofenceIntentService {
    /**
     * Instantiates a new {@link GeofenceReceiver}.
     */
    public GeofenceReceiver() {
        // The name passed to the superclass identifies this service instance.
        super("GeofenceReceiver");
    }

    /**
     * Constructs an {@link OMGeofenceEvent} and broadcasts it to registered subscribers.
     * @param geofenceIds the ids of geofences involved in the transition.
     * @param transition the type of geofence transition.
     */
    private void broadcastGeofenceEvent(String[] geofenceIds, GeofenceTransition transition) {
        OMGeofenceEvent event = new OMGeofenceEvent(geofenceIds, transition);
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Errors are ignored here, so a failed transition produces no event at all.
     */
    @Override
    protected void onError(int errorCode) {}

    @Override
    protected void onEnteredGeofences(String[] geofenceIds) {
        // A null id array is dropped so that subscribers never see an event without ids from this
        // receiver.
        if (geofenceIds != null) {
            broadcastGeofenceEvent(geofenceIds, GeofenceTransition.ENTRY);
        }
    }

    @Override
    protected void onExitedGeofences(String[] geofenceIds) {
        if (geofenceIds != null) {
            broadcastGeofenceEvent(geofenceIds, GeofenceTransition.EXIT);
        }
    }
}
