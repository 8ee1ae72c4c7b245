/*
 * Profile change event carrying one of four update states, covering availability as well as
 * success or failure.
 */
package com.sollevel.events;

public class OMUpdateNetworkEvent extends OMProfileChangeEvent
{
    public enum UpdateState
    {
        AVAILABLE, NOT_AVAILABLE, SUCCESS, FAILED,
    }

    private UpdateState updateState;

    public UpdateState getUpdateState()
    {
        return updateState;
    }
}
