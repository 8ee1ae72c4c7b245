/*
 * Carries no payload, so the logoff's outcome is not part of it; only the fixed name LogoffDoneEvt
 * is.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posted when the logoff has finished, whatever its result, so the authenticator returns to its
 * initial state.
 */
public class LogoffDoneEvt extends StateMachineEvent {

    public LogoffDoneEvt() {
        super("LogoffDoneEvt");
    }
}
