/*
 * Names the two directions a geofence transition can take: entering or leaving.
 */
package com.sollevel.osplugin.location.geofence;

/**
 * @exclude
 */
public enum GeofenceTransition {
    ENTRY, EXIT
}
