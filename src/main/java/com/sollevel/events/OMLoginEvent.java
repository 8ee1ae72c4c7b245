/*
 * Passes the WifiNetwork that the login is allowed for as an object reference, set once in the
 * constructor; it has no Parcel constructor or CREATOR.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Answers an OMPreLoginEvent: the login on the network may go ahead.
 */
public class OMLoginEvent extends OMEvent
{
    /**
     * Not parcelled: the network is usable only by receivers in the same process.
     */
    private WifiNetwork wifiNetwork;

    public OMLoginEvent( WifiNetwork wifiNetwork )
    {
        this.wifiNetwork = wifiNetwork;
    }

    public WifiNetwork getWifiNetwork()
    {
        return wifiNetwork;
    }
}
