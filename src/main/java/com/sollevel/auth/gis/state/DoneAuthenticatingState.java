package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * Marker state with a fixed name that ends authentication; it adds nothing to GisBaseState.
 */
public class DoneAuthenticatingState extends GisBaseState
{
	/**
	 * Create a doneauthenticating state
	 * 
	 * @param stateMachine the state machine that owns this state
	 */
	public DoneAuthenticatingState(StateMachine stateMachine)
	{
	    super("DoneAuthenticatingState", stateMachine);	    
	}	
}
