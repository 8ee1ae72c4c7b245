/*
 * Carries no payload; it is identified only by the fixed name ExitEvt.
 */
package com.sollevel.auth.flt1.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Stops the FLT1 authenticator's state machine from any state.
 */
public class ExitEvt extends StateMachineEvent
{
    public ExitEvt() {
        super("ExitEvt");
    }
}
