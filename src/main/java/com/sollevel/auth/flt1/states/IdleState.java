/*
 * State named IdleState; it adds nothing beyond the base authentication state.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.statemachine.StateMachine;

public class IdleState extends AbstractAuthState
{
    public IdleState(StateMachine stateMachine) {
        super("IdleState", stateMachine);
    }
}
