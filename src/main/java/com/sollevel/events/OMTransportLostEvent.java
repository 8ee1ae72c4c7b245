/*
 * Passes the lost TransportNetwork as an object reference, set once in the constructor; with no
 * Parcel constructor or CREATOR, it cannot be rebuilt from a Parcel.
 */
package com.sollevel.events;

import com.sollevel.conn.TransportNetwork;

/**
 * The Wi-Fi transport network has been lost.
 */
public class OMTransportLostEvent extends OMEvent
{
    /**
     * Not parcelled: the transport network is usable only by receivers in the same process.
     */
    private TransportNetwork transportNetwork;

    public OMTransportLostEvent( TransportNetwork transportNetwork )
    {
        this.transportNetwork = transportNetwork;
    }

    public TransportNetwork getTransportNetwork()
    {
        return transportNetwork;
    }
}
