package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * This event carries the error code of a failed authentication.
 */
public class AuthenticationFailedEvt extends StateMachineEvent {

    private final int errorCode;

    /**
     * The error code is fixed at construction and read through getErrorCode.
     */
    public AuthenticationFailedEvt(int errorCode)
    {
        super("OM.FHISAuthenticationFailedEvt");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
