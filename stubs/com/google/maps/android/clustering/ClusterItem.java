/*
 * Stand-in for com.google.maps.android.clustering.ClusterItem (android-maps-utils, served only on
 * top of the real maps library, which cannot render here): an item ClusterManager groups.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
