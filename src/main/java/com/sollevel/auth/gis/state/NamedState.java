package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * State whose name is supplied by the caller; it adds nothing to GisBaseState.
 */
public class NamedState extends GisBaseState
{
	/**
	 * Create a state with the given name
	 * 
	 * @param stateMachine the state machine that owns this state
	 */
	public NamedState(String stateName, StateMachine stateMachine)
	{
	    super(stateName, stateMachine);
	}	
}
