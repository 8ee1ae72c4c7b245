package com.sollevel.events;

import com.sollevel.activation.ProvisionManager;

/**
 * OM Event used for notifying apps which are monitoring provisioning operation states.
 * Includes the current state, result and if it is for a start up operation. 
 */
public class OMProvisionEvent extends OMEvent
{   
    private ProvisionManager.ProvisionState operationState;
    private ProvisionManager.ProvisionResult result;
    /**
     * These flags are passed through unchanged and are not checked here.
     */
    private boolean persistentWifiScan;

    private boolean startUp;

    /**
     * Any state and result pair is accepted; nothing checks that they agree.
     */
    public OMProvisionEvent( ProvisionManager.ProvisionState operationState, ProvisionManager.ProvisionResult result,
                             boolean persistentWifiScan, boolean startUp)
    {
        this.operationState = operationState;
        this.result = result;
        this.persistentWifiScan = persistentWifiScan;

        this.startUp = startUp;
    }

    public ProvisionManager.ProvisionState getOperationState()
    {
        return operationState;
    }

    public ProvisionManager.ProvisionResult getResult()
    {
        return result;
    }

    public boolean isPersistentWifiScan()
    {
        return persistentWifiScan;
    }

    public boolean isStartUp()
    {
        return startUp;
    }
}
