/*
 * Reports a processed NetworkCollection together with an integer no-connect reason code. Both
 * fields are final, set once in the constructor, and protected so subclasses can read them
 * directly.
 */
package com.sollevel.events;

import com.sollevel.network.NetworkCollection;

/**
 * OM Event Wrapper
 */
public class OMNetworksProcessedEvent extends OMEvent
{
    protected final NetworkCollection networkList;
    protected final int noConnectReason;

    public OMNetworksProcessedEvent( NetworkCollection networkList, int noConnectReason )
    {
        this.networkList = networkList;
        this.noConnectReason = noConnectReason;
    }

    public NetworkCollection getNetworkList()
    {
        return this.networkList;
    }

    public int getNoConnectReason()
    {
        return this.noConnectReason;
    }
}
