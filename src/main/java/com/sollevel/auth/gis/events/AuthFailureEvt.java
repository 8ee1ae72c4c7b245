/*
 * A state-machine event named "AuthFailureEvt" that carries the integer error code given to its
 * constructor.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class AuthFailureEvt extends StateMachineEvent {

    private int errorCode = 0;

    public AuthFailureEvt(int errorCode) {
        super("AuthFailureEvt");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
