/*
 * Passes the available TransportNetwork as an object reference, set once in the constructor and
 * exposed through one getter; with no Parcel constructor or CREATOR, it cannot be rebuilt from a
 * Parcel.
 */
package com.sollevel.events;

import com.sollevel.conn.TransportNetwork;

/**
 * The requested Wi-Fi transport network is available and the process is bound to it.
 */
public class OMTransportAvailableEvent extends OMEvent
{
    /**
     * Not parcelled: the transport network is usable only by receivers in the same process.
     */
    private TransportNetwork transportNetwork;

    public OMTransportAvailableEvent( TransportNetwork transportNetwork )
    {
        this.transportNetwork = transportNetwork;
    }

    public TransportNetwork getTransportNetwork()
    {
        return transportNetwork;
    }
}
