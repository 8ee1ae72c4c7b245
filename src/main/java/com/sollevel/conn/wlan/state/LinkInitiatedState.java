/*
 * A named state for starting a Wi-Fi connection that adds only info logging. The log line is
 * written after the base State enter or exit handling has run.
 */
package com.sollevel.conn.wlan.state;

import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * 
 * A state handling the initiation of a connection to a Wifi network.
 * 
 */
public class LinkInitiatedState  extends State
{


    public LinkInitiatedState(StateMachine stateMachine)
    {
        super("LinkInitiatedState", stateMachine);
    }

	@Override
	public void onEnter()
	{
		super.onEnter();
        ConnectionLogger.info(label, "Entered LinkInitiatedState");
	}

	@Override
	public void onExit()
	{
		super.onExit();
        ConnectionLogger.info(label, "Exit LinkInitiatedState");
	}

	
}
