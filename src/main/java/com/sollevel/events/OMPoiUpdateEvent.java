package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.osplugin.location.geofence.WifiPoiItem;

/**
 * OM Event Wrapper
 */
public class OMPoiUpdateEvent extends OMEvent
{
    /**
     * Tells which constructor was used: true means a wifi network is set, false means a POI item
     * is set.
     */
    private final boolean update;
    private WifiNetwork wiFiNetwork;
    private WifiPoiItem wifiPoiItem;

    /**
     * Event for a wifi network; isUpdate() returns true
     * @param wiFiNetwork the wifi network
     */
    public OMPoiUpdateEvent( WifiNetwork wiFiNetwork)
    {
        this.wiFiNetwork = wiFiNetwork;
        this.update = true;
    }

    /**
     * Event for a poi item; isUpdate() returns false
     * @param wifiPoiItem the poi item
     */
    public OMPoiUpdateEvent( WifiPoiItem wifiPoiItem)
    {
        this.wifiPoiItem = wifiPoiItem;
        this.update = false;
    }

    public WifiNetwork getWiFiNetwork()
    {
        return this.wiFiNetwork;
    }

    public WifiPoiItem getWifiPoiItem()
    {
        return this.wifiPoiItem;
    }

    public boolean isUpdate()
    {
        return this.update;
    }
}
