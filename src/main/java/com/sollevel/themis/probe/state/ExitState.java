/*
 * Final state of the probe machine; it declares only its label and owner.
 */
package com.sollevel.themis.probe.state;

import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public class ExitState extends State {

    public ExitState(StateMachine stateMachine) {
        super("themis.probe.ExitState", stateMachine);
    }

}
