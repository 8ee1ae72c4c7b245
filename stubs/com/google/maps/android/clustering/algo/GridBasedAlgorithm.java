/*
 * Stand-in for com.google.maps.android.clustering.algo.GridBasedAlgorithm (android-maps-utils):
 * groups items by square grid cells of 100 dp on the Web Mercator world at the given zoom level
 * (floored to a whole level). Each cluster sits at the centre of its cell.
 */
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridBasedAlgorithm<T extends ClusterItem> {
    private static final int GRID_SIZE = 100;

    private final Set<T> items = Collections.synchronizedSet(new HashSet<T>());

    public void addItem(T item) {
        items.add(item);
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        items.clear();
    }

    public Collection<T> getItems() {
        synchronized (items) {
            return new ArrayList<T>(items);
        }
    }

    public Set<? extends Cluster<T>> getClusters(float zoom) {
        long numCells = (long) Math.ceil(256 * Math.pow(2, Math.floor(zoom)) / GRID_SIZE);
        Map<Long, GridCluster<T>> cells = new LinkedHashMap<Long, GridCluster<T>>();
        for (T item : getItems()) {
            LatLng position = item.getPosition();
            long x = cell(numCells, (position.longitude + 180.0) / 360.0);
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(position.latitude))));
            long y = cell(numCells, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI));
            long key = x * numCells + y;
            GridCluster<T> cluster = cells.get(key);
            if (cluster == null) {
                double centreX = (x + 0.5) / numCells;
                double centreY = (y + 0.5) / numCells;
                LatLng centre = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * centreY)))),
                        centreX * 360.0 - 180.0);
                cluster = new GridCluster<T>(centre);
                cells.put(key, cluster);
            }
            cluster.items.add(item);
        }
        return new HashSet<GridCluster<T>>(cells.values());
    }

    /** The cell index of a world fraction in [0, 1]. */
    private static long cell(long numCells, double fraction) {
        return Math.max(0, Math.min(numCells - 1, (long) Math.floor(fraction * numCells)));
    }

    private static final class GridCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items = new ArrayList<T>();

        GridCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }

        @Override
        public String toString() {
            return "GridCluster{position=" + position + ", size=" + items.size() + "}";
        }
    }
}
