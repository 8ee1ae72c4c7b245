/*
 * Passes the visible networks as the caller's own list object, not a copy, so later changes to
 * that list show through getListOfNetworks; it has no Parcel support.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;

import java.util.List;

/**
 * Analytics of the Wi-Fi networks currently visible.
 */
public class OMVisibleWifiNetworksEvent extends OMConnectionAnalyticsBaseEvent
{
    /**
     * Not parcelled: the list is usable only by receivers in the same process.
     */
    private List<WifiNetwork> listOfNetworks;

    public OMVisibleWifiNetworksEvent( List<WifiNetwork> listOfNetworks )
    {
        this.listOfNetworks = listOfNetworks;
    }

    public List<WifiNetwork> getListOfNetworks()
    {
        return listOfNetworks;
    }
}
