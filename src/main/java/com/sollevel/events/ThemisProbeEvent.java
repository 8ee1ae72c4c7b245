/*
 * Reports a themis probe status for a network and the trigger behind it. The network type is
 * derived from the network at construction.
 */
package com.sollevel.events;

import com.sollevel.conn.ConnectionInfo;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.DataSource;

/**
 * OM Event that is used for notifying the upper layers about the
 * status of a themis probe.
 */
public class ThemisProbeEvent extends OMEvent
{
    private final ConnectionEvent status;
    private final ConnectionInfo network;
    private final ConnectionTrigger connectionMode;
    private final DataSource networkType;

    public ThemisProbeEvent( ConnectionEvent status, ConnectionInfo network, ConnectionTrigger connectionMode )
    {
        this.status = status;
        this.network = network;
        this.connectionMode = connectionMode;
        // A null network gives DataSource.Undefined, the same rule OMConnectionEvent uses, so
        // building the event with no network does not throw.
        this.networkType = network != null ? network.getNetworkType() : DataSource.Undefined;
    }

    public ConnectionInfo getNetwork()
    {
        return network;
    }

    public ConnectionEvent getStatus()
    {
        return status;
    }
}
