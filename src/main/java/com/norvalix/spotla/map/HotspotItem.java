/*
 * Holds a fixed map position, plus an optional title and snippet, so the clustering library can
 * place and group hotspots. With the two-argument constructor, title and snippet stay null, and
 * the renderer draws a default marker.
 */
package com.norvalix.spotla.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class HotspotItem implements ClusterItem {

    private LatLng position = null;
    private String title = null;
    private String snippet = null;

    public HotspotItem(double lat, double lng) {
        this.position = new LatLng(lat, lng);
    }

    public HotspotItem(double lat, double lng, String title, String snippet) {
        this.position = new LatLng(lat, lng);
        this.title = title;
        this.snippet = snippet;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getSnippet() { return snippet; }

    @Override
    public String getTitle() { return title; }

}
