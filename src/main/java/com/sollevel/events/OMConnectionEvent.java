/*
 * Broadcast record of one connection status change. It holds the network concerned, the trigger
 * behind the connection, a status code, an accumulator, a session id and untyped extras. Every
 * field is final and set once in the constructor, which also derives the network type from the
 * network. OMConnectionProgressEvent and OMConnectionResultEvent reuse this constructor unchanged.
 */
package com.sollevel.events;

import android.annotation.SuppressLint;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.conn.ConnectionInfo;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.DataSource;

/**
 * Broadcast event that wraps a connection status together with its
 * network, connection mode and status code.
 */
@SuppressLint("ParcelCreator")
public class OMConnectionEvent extends OMEvent
{
    private final ConnectionEvent status;
    private final ConnectionInfo network;
    private final ConnectionTrigger connectionMode;
    private final DataSource networkType;
    private final int statusCode;
    private final CompositeAccumulator accumulator;
    private final String currentSessionId;

	/*
	 * Additional data supplied by the sender of the event.
	 */
    private final Object extras;

    public OMConnectionEvent(ConnectionEvent status, ConnectionInfo network, ConnectionTrigger connectionMode,
                                int statusCode, CompositeAccumulator accumulator, String currentSessionId, Object extras)
    {
        this.status = status;
        this.network = network;
        this.connectionMode = connectionMode;
        // A null network yields DataSource.Undefined instead of a NullPointerException. For
        // example, passing null for network makes getNetworkType() return Undefined while
        // getNetwork() returns null.
        this.networkType = network != null ? network.getNetworkType() : DataSource.Undefined;
        this.statusCode = statusCode;
        this.accumulator = accumulator;
        this.currentSessionId = currentSessionId;
        this.extras = extras;
    }

    public CompositeAccumulator getAccumulator()
    {
        return accumulator;
    }

    public ConnectionTrigger getConnectionMode()
    {
        return connectionMode;
    }

    public String getCurrentSessionId()
    {
        return currentSessionId;
    }

    public Object getExtras()
    {
        return extras;
    }

    public ConnectionInfo getNetwork()
    {
        return network;
    }

    public DataSource getNetworkType()
    {
        return networkType;
    }

    public ConnectionEvent getStatus()
    {
        return status;
    }

    public int getStatusCode()
    {
        return statusCode;
    }
}
