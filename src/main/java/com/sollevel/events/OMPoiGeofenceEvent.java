/*
 * Reports a geofence transition and the list of wifi POI items it involves. Both fields are final,
 * and the list is held by reference rather than copied.
 */
package com.sollevel.events;

import com.sollevel.osplugin.location.geofence.GeofenceTransition;
import com.sollevel.osplugin.location.geofence.WifiPoiItem;

import java.util.List;

public class OMPoiGeofenceEvent extends OMEvent
{
    private final GeofenceTransition transitionType;
    private final List<WifiPoiItem> poiItems;

    public OMPoiGeofenceEvent(GeofenceTransition transitionType, List<WifiPoiItem> poiItems)
    {
        this.transitionType = transitionType;
        this.poiItems = poiItems;
    }

    public List<WifiPoiItem> getPoiItems()
    {
        return poiItems;
    }

    public GeofenceTransition getTransitionType()
    {
        return transitionType;
    }
}
