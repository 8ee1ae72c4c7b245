/*
 * State named DoneAuthenticatingState built on GisBaseState; it adds no behavior of its own beyond
 * that name.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.auth.gis.state.GisBaseState;
import com.sollevel.statemachine.StateMachine;

public class DoneAuthenticatingState extends GisBaseState {


    public DoneAuthenticatingState(StateMachine sm) {
        super("DoneAuthenticatingState", sm);
    }
}
