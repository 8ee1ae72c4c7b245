/*
 * Initial state, and the state the probe returns to after disassociation; it adds no behavior.
 */
package com.sollevel.themis.probe.state;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class IdleState extends State {

    public IdleState(StateMachine stateMachine) {
        super("themis.probe.IdleState", stateMachine);
    }

}
