/*
 * Part of the stand-in for the Google Play services location library: the circular fence that
 * Geofence.Builder builds (the real library's own implementation class is internal too).
 */
package com.google.android.gms.location;

import android.location.Location;

final class CircularGeofence implements Geofence {
    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;
    final long expirationDuration;
    final int loiteringDelay;

    CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes,
            long expirationDuration, int loiteringDelay) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
        this.expirationDuration = expirationDuration;
        this.loiteringDelay = loiteringDelay;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }

    @Override
    public String toString() {
        return "Geofence[CIRCLE id:" + requestId + " transitions:" + transitionTypes + " " + latitude + ", "
                + longitude + " " + radius + "m]";
    }
}
