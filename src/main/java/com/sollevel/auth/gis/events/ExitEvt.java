/*
 * Carries no payload; the state machine sees only the fixed name ExitEvt.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Stops the authenticator's state machine from any state.
 */
public class ExitEvt extends StateMachineEvent {

    public ExitEvt() {
        super("ExitEvt");
    }
}
