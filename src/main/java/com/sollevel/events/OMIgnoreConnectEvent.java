/*
 * Passes the WifiNetwork whose pending request is being ignored as an object reference, set once
 * in the constructor; it has no Parcel constructor or CREATOR.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * The user chose to ignore the pending connect or login request for a network.
 */
public class OMIgnoreConnectEvent extends OMEvent
{
    /**
     * Not parcelled: the network is usable only by receivers in the same process.
     */
    private WifiNetwork network;

    public OMIgnoreConnectEvent( WifiNetwork network )
    {
        this.network = network;
    }

    public WifiNetwork getNetwork()
    {
        return network;
    }
}
