/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API): names
 * the image a marker would be drawn with (nothing is drawn here).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}";
    }
}
