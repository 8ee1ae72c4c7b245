package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * Terminal state with a fixed name; it adds nothing to GisBaseState.
 */
public class ExitState extends GisBaseState
{
	/**
	 * Exit authentication state
	 *
	 * @param stateMachine the state machine that owns this state
	 */
	public ExitState(StateMachine stateMachine)
	{
		super("ExitState", stateMachine);

	}


}
