/*
 * Carries no payload; it is identified only by the fixed name ExitEvt.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Stops the FHIS authenticator's state machine from any state.
 */
public class ExitEvt extends StateMachineEvent {

    public ExitEvt() {
        super("ExitEvt");
    }
}
