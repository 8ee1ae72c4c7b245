/*
 * Holds the WifiNetwork reference and a found flag, both set once in the constructor and never
 * changed afterwards; it has no Parcel constructor or CREATOR, so it travels only as an object.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Answer to OMFindThemisStatusEvent: the network and whether a Themis status was found for it.
 */
public class OMFindThemisStatusResultEvent extends OMEvent
{
    /**
     * Not parcelled: the network is usable only by receivers in the same process.
     */
    private WifiNetwork network;
    private boolean themisStatusFound;

    public OMFindThemisStatusResultEvent( WifiNetwork network, boolean themisStatusFound )
    {
        this.network = network;
        this.themisStatusFound = themisStatusFound;
    }

    public WifiNetwork getNetwork()
    {
        return network;
    }

    public boolean isThemisStatusFound()
    {
        return themisStatusFound;
    }
}
