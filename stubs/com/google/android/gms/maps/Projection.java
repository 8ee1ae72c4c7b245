/*
 * Stand-in for com.google.android.gms.maps.Projection (Google Maps Android API): converts between
 * the map view's pixels and latitude/longitude with the Web Mercator projection the real map uses
 * (a 256 dp world at zoom 0, doubling per zoom level), for the camera at the time it was taken.
 * Tilt and bearing are not applied (nothing is drawn here).
 */
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northeast = fromScreen(width, 0);
        LatLng southwest = fromScreen(0, height);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    PointF toScreen(LatLng point) {
        double dx = worldX(point.longitude) - worldX(camera.target.longitude);
        // the shorter way round the world
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        double dy = worldY(point.latitude) - worldY(camera.target.latitude);
        return new PointF((float) (width / 2.0 + dx), (float) (height / 2.0 + dy));
    }

    LatLng fromScreen(float x, float y) {
        double wx = worldX(camera.target.longitude) + (x - width / 2.0);
        double wy = worldY(camera.target.latitude) + (y - height / 2.0);
        double longitude = wx / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / worldSize))));
        return new LatLng(latitude, longitude);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
