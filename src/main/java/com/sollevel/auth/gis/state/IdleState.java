/*
 * A GIS state named IdleState that adds no behavior to the base state.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

public class IdleState extends GisBaseState
{
    public IdleState(StateMachine sm)
    {
        super("IdleState",sm);
    }

}
