/*
 * Stand-in for com.google.android.gms.maps.model.VisibleRegion (Google Maps Android API): the part
 * of the world the map view shows.
 */
package com.google.android.gms.maps.model;

/**
 * Holds only latLngBounds here, while the real class also has nearLeft, nearRight, farLeft and
 * farRight.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
