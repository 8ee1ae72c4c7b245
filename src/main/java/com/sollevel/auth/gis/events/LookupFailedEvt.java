/*
 * A state-machine event named "LookupFailedEvt" holding the final integer error code given to its
 * constructor.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

public class LookupFailedEvt extends StateMachineEvent {
    final int errorCode;

    public LookupFailedEvt(int errorCode) {
        super("LookupFailedEvt");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
