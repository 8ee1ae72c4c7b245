/*
 * Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer (android-maps-utils).
 * Puts one marker on the map stand-in per cluster it renders as a cluster (by default those of 4
 * or more items) and one per item otherwise, replacing the markers of the previous clustering,
 * and remembers which marker stands for which cluster or item so clicks can be passed on.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> markerToCluster = new HashMap<Marker, Cluster<T>>();
    private final Map<Marker, T> markerToItem = new HashMap<Marker, T>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    /** By default the item's title and snippet go on its marker. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        if (item.getTitle() != null && item.getSnippet() != null) {
            markerOptions.title(item.getTitle());
            markerOptions.snippet(item.getSnippet());
        } else if (item.getTitle() != null) {
            markerOptions.title(item.getTitle());
        } else if (item.getSnippet() != null) {
            markerOptions.title(item.getSnippet());
        }
    }

    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Removes and re-adds every marker at once on the calling thread, whereas the real
        // renderer works in the background, keeps markers that stay and can animate moves.
        clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                // Cluster markers get no icon or size label here, and there is no
                // onBeforeClusterRendered hook, whereas the real renderer draws a bubble showing
                // the item count.
                Marker marker = map.addMarker(new MarkerOptions().position(cluster.getPosition()));
                markerToCluster.put(marker, cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    markerToItem.put(map.addMarker(options), item);
                }
            }
        }
    }

    /** The cluster the marker stands for, or null. */
    public Cluster<T> getCluster(Marker marker) {
        return markerToCluster.get(marker);
    }

    /** The item the marker stands for, or null. */
    public T getClusterItem(Marker marker) {
        return markerToItem.get(marker);
    }

    /** Takes this renderer's markers off the map. */
    public void clear() {
        for (Marker marker : markerToCluster.keySet()) {
            marker.remove();
        }
        for (Marker marker : markerToItem.keySet()) {
            marker.remove();
        }
        markerToCluster.clear();
        markerToItem.clear();
    }
}
