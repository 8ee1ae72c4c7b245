/*
 * Stand-in for com.google.maps.android.clustering.ClusterManager (android-maps-utils, served only
 * on top of the real maps library, which cannot render here). Keeps the items in its algorithm;
 * cluster() groups them for the map's current zoom and hands the clusters to the renderer, which
 * puts markers on the map stand-in. As the map's marker-click listener it passes clicks on those
 * markers on to the cluster or cluster-item click listener.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener {
    private final GoogleMap map;
    private GridBasedAlgorithm<T> algorithm;
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;

    /** Grid clustering is the one algorithm here; the renderer is the default one until replaced. */
    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        // The real manager's default algorithm groups by distance
        // (NonHierarchicalDistanceBasedAlgorithm), not by grid, so clusters here can differ from
        // the real ones.
        this.algorithm = new GridBasedAlgorithm<T>();
        this.renderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    /** The items already held move over to the new algorithm. */
    public void setAlgorithm(GridBasedAlgorithm<T> algorithm) {
        synchronized (this) {
            algorithm.addItems(this.algorithm.getItems());
            this.algorithm = algorithm;
        }
        cluster();
    }

    /** The old renderer's markers are removed from the map. */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.clear();
        this.renderer = renderer;
        cluster();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    public synchronized void addItem(T item) {
        algorithm.addItem(item);
    }

    public synchronized void clearItems() {
        algorithm.clearItems();
    }

    /** Groups the items for the camera's current zoom and renders the result on the map. */
    public void cluster() {
        // Clusters and renders at once on the calling thread, whereas the real cluster() does this
        // in a background task, so its markers appear later.
        float zoom = map.getCameraPosition().zoom;
        synchronized (this) {
            renderer.onClustersChanged(algorithm.getClusters(zoom));
        }
    }

    /** A click on a marker this manager's renderer made; any other marker is left to the map. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }
}
