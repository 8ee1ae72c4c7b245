package com.sollevel.events;

import com.sollevel.network.NetworkCollection;

/**
 * OM Event Wrapper
 */
public class OMAvailableNetworksEvent extends OMEvent
{
    /**
     * Indicates what caused the update -
     * <li>ScanCompleted: a wifi scan has completed.
     * <li>ConnectionStatusUpdate: the connection status has been updated.
     * <li>AssessmentUpdate: assessment has completed for networks in the network collection
     * <li>ProvisionCompleted: provisioning has completed
     */
    public static enum UpdateType
    {
        /**
         * Receivers branch on this value, so adding a constant needs matching handling where they
         * switch on it.
         */
        ScanCompleted, ConnectionStatusUpdate, AssessmentUpdate, ProvisionCompleted
    };

    protected final UpdateType updateType;
    protected final NetworkCollection networkList;

    /**
     * The collection is stored by reference and is not copied.
     */
    public OMAvailableNetworksEvent( NetworkCollection networkList, UpdateType updateType )
    {
        this.networkList = networkList;
        this.updateType = updateType;
    }

    public NetworkCollection getNetworkList()
    {
        return this.networkList;
    }

    public UpdateType getUpdateType()
    {
        return this.updateType;
    }
}
