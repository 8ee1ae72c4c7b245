/*
 * State named ExitState; it adds nothing beyond the base authentication state.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.statemachine.StateMachine;

public class ExitState extends AbstractAuthState {
    public ExitState(StateMachine stateMachine) {
        super("ExitState", stateMachine);
    }
}
