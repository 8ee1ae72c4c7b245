/*
 * Stand-in for com.google.android.gms.location.places.Place (Google Places API for Android, not
 * served here): what PlaceSelectionListener.onPlaceSelected would be given. With no Places service
 * no place is ever found, so nothing here makes one.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLngBounds;

public interface Place {
    CharSequence getName();

    LatLngBounds getViewport();
}
