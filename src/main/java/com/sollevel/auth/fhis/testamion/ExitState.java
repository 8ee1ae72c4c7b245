package com.sollevel.auth.fhis.testamion;

import com.sollevel.statemachine.StateMachine;

/**
 *
 * This is the exit state of the FhisAuthenticator
 *
 */
public class ExitState extends FhisBaseState {

    /**
     * Initializes the Exit state - calls the base class constructor, and passes the state label - state name, to it
     *
     * @param stateMachine  - The instance of the FhisAuthenticator
     */
    public ExitState(StateMachine stateMachine) {
        // Passes the fixed label "ExitState", which names this state in the machine and in log
        // output.
        super("ExitState", stateMachine);
    }
}
