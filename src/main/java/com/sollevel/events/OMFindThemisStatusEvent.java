/*
 * Carries a WifiNetwork by reference from the asker to the status lookup; unlike the parcelable
 * events, it has no Parcel constructor or CREATOR.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Asks ThemisHandler for the Themis status (rank) of a network.
 */
public class OMFindThemisStatusEvent extends OMEvent
{
    /**
     * Not parcelled: the network is usable only by receivers in the same process.
     */
    private WifiNetwork network;

    public OMFindThemisStatusEvent( WifiNetwork network )
    {
        this.network = network;
    }

    public WifiNetwork getNetwork()
    {
        return network;
    }
}
