package com.sollevel.auth.fhis.testamion;

import com.sollevel.statemachine.StateMachine;

/**
 *
 * This is the terminal state for the FhisAuthenticator - the DoneState
 *
 */
public class DoneState extends FhisBaseState {

    /**
     * Initializes the state data - calls the base class constructor, and passes the state label - state name, to it
     *
     * @param stateMachine  - The instance of the FhisAuthenticator
     */
    public DoneState(StateMachine stateMachine) {
        // The label passed here identifies this terminal state in the state machine and its logs.
        super("DoneState", stateMachine);
    }
}
