package com.sollevel.auth.fhis.testamion;

import com.sollevel.statemachine.StateMachine;

/**
 *
 * This is the idle state of the FhisAuthenticator
 *
 */
public class IdleState extends FhisBaseState {

    /**
     * Calls the super constructor and passes the state label - state name, to it.
     *
     * @param stateMachine - State machine that owns this state
     */
    public IdleState(StateMachine stateMachine) {
        // The constructor fixes this state's label as "IdleState" and performs no other setup.
        super("IdleState", stateMachine);
    }
}
