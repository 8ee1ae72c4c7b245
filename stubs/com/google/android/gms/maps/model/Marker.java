/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android API): a marker kept
 * in the map stand-in's memory (nothing is drawn); remove() takes it off that map.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Unlike the real Marker, it has a public constructor and no setters, so position, icon, title and
 * snippet stay fixed.
 */
public final class Marker {
    private final Collection<Marker> map;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;

    /** Made by the map stand-in, which passes the collection it keeps its markers in. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void remove() {
        map.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", icon=" + icon + ", title=" + title + ", snippet=" + snippet + "}";
    }
}
