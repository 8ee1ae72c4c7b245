/*
 * Holds one geofence's id and centre coordinates, fixed at construction, plus a growable list of
 * WiFi POI items. GeofenceDatabase.insertGeofence reads all of these to build a table row, storing
 * the items as JSON, while queryGeofences builds instances whose item list stays empty.
 */
package com.sollevel.osplugin.location.geofence;

import java.util.ArrayList;
import java.util.List;

/**
 * @exclude
 */
class Geofence2 {
    private final String geofenceId;
    private final double latitude;
    private final double longitude;
    /**
     * Starts empty and appends without checking for duplicates.
     */
    private List<WifiPoiItem> poiItems = new ArrayList<>();

    public Geofence2(String geofenceId, double latitude, double longitude) {
        this.geofenceId = geofenceId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void addWifiPoiItem(WifiPoiItem wifiPoiItem) {
        poiItems.add(wifiPoiItem);
    }

    public String getId() {
        return this.geofenceId;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    /**
     * Returns the live list, so changes made through it change this geofence; insertGeofence
     * copies it before serializing.
     */
    public List<WifiPoiItem> getWiFiPoiItems() {
        return poiItems;
    }
}
