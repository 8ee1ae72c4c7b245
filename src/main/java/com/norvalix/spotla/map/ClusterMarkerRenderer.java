/*
 * Controls how the map clustering library draws hotspot markers. Groups of two or more items are
 * drawn as a cluster icon, and single items get an icon chosen from their title. The library calls
 * these hooks while rendering; this class only adjusts the marker options it is given.
 */
package com.norvalix.spotla.map;

import android.content.Context;

import com.norvalix.spotla.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class ClusterMarkerRenderer extends DefaultClusterRenderer<HotspotItem> {

    public ClusterMarkerRenderer(Context context, GoogleMap map, ClusterManager<HotspotItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<HotspotItem> cluster) {
        // Only group markers when the cluster holds more than one item.
        return cluster.getSize() > 1;
    }

    @Override
    protected void onBeforeClusterItemRendered(HotspotItem item, MarkerOptions markerOptions) {
        // Community hotspots get their own icon; others show the snippet.
        if (item.getTitle() != null) {
            // The title must exactly match COMMUNITY to get the community icon; any other non-null
            // title gets the wifi icon and its snippet. Items with a null title, such as those
            // made with the two-argument HotspotItem constructor, keep the library's default
            // marker.
            if(item.getTitle().equals("COMMUNITY")) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_community));
            }
            else {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_fna_wifi)).snippet(item.getSnippet());
            }
        }
    }

}
