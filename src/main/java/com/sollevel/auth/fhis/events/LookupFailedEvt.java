package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * This event carries the error code of a failed lookup.
 */
public class LookupFailedEvt extends StateMachineEvent
{
    final int errorCode;

    /**
     * The error code is fixed at construction and read through getErrorCode.
     */
    public LookupFailedEvt(int errorCode)
    {
        super("LookupFailedEvt");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
