/*
 * Dispatches geofencing results delivered as Intents to three subclass hooks. Each Intent is
 * handled on the IntentService worker thread, one at a time. An error goes to onError alone;
 * otherwise the triggering geofence ids are collected and passed to onEnteredGeofences or
 * onExitedGeofences according to the transition type.
 */
package com.sollevel.osplugin.location.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Base service for the geofence transition PendingIntent: reads the {@link GeofencingEvent} carried
 * by each Intent and hands the error code, or the ids of the entered or exited geofences, to the
 * subclass.
 */
public abstract class GeofenceIntentService extends IntentService {

    /**
     * @param name names the worker thread, as for {@link IntentService}.
     */
    public GeofenceIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An Intent that carries no geofencing event is ignored, and no hook is called.
        if (event == null) {
            return;
        }

        if (event.hasError()) {
            onError(event.getErrorCode());
            return;
        }

        // Stays null when no triggering list is present, so subclasses must accept a null array.
        String[] geofenceIds = null;
        List<Geofence> triggered = event.getTriggeringGeofences();
        if (triggered != null) {
            geofenceIds = new String[triggered.size()];
            for (int i = 0; i < geofenceIds.length; i++) {
                // The ids keep the order of the triggering list.
                geofenceIds[i] = triggered.get(i).getRequestId();
            }
        }

        int transition = event.getGeofenceTransition();
        // Other transitions, such as dwell, reach no hook, and the collected ids are dropped.
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            onEnteredGeofences(geofenceIds);
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            onExitedGeofences(geofenceIds);
        }
    }

    /**
     * Called when Location Services reports an error for the geofences.
     * @param errorCode the error code from Location Services.
     */
    protected abstract void onError(int errorCode);

    /**
     * Called when the device enters one or more geofences.
     * @param geofenceIds the ids of the geofences entered.
     */
    protected abstract void onEnteredGeofences(String[] geofenceIds);

    /**
     * Called when the device exits one or more geofences.
     * @param geofenceIds the ids of the geofences exited.
     */
    protected abstract void onExitedGeofences(String[] geofenceIds);
}
