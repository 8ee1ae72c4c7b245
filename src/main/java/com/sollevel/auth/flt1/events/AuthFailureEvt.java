/*
 * Event that an authentication state posts when an attempt fails, carrying the numeric failure
 * code.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthFailureEvt extends StateMachineEvent
{
    private int errorCode=0;

    public AuthFailureEvt(int errorCode)
    {
        super("AuthFailureEvt");
        this.errorCode=errorCode;
    }

    public int getErrorCode(){
        return errorCode;

    }
}
