package com.sollevel.auth.gis.state;

import com.sollevel.statemachine.StateMachine;

/**
 * Marker state with a fixed name; it adds nothing to GisBaseState.
 */
public class CaptchaDoneState extends GisBaseState
{
	/**
	 * Create a captcha done state
	 * 
	 * @param stateMachine the state machine that owns this state
	 */
	public CaptchaDoneState(StateMachine stateMachine)
	{
	    super("CaptchaDoneState", stateMachine);	    
	}	
}
