/*
 * Passes the reported WifiNetwork as an object reference, set once in the constructor; with no
 * Parcel constructor or CREATOR, it cannot be rebuilt from a Parcel.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Themis reported the network as a false positive.
 */
public class OMThemisFalsePositiveResponseEvent extends OMEvent
{
    /**
     * Not parcelled: the network is usable only by receivers in the same process.
     */
    private WifiNetwork network;

    public OMThemisFalsePositiveResponseEvent( WifiNetwork network )
    {
        this.network = network;
    }

    public WifiNetwork getNetwork()
    {
        return network;
    }
}
