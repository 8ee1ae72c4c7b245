/*
 * Stand-in for com.google.android.gms.location.places.Place (Google Places API for Android, not
 * served here): what PlaceSelectionListener.onPlaceSelected is given, made by the stand-in
 * ui.PlaceAutocompleteFragment from its place directory.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only the name and viewport are offered here, far fewer than the real Place.
 */
public interface Place {
    CharSequence getName();

    LatLngBounds getViewport();
}
