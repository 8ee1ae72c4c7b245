/*
 * A named state for connecting to a network that adds only logging. On enter and on exit it runs
 * the base State handling first, then writes an info line.
 */
package com.sollevel.conn.wlan.state;

import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * State to connect to the network
 */
public class LinkConnectingState extends State
{
	public LinkConnectingState(StateMachine stateMachine)
	{
		super("LinkConnectingState", stateMachine);
	}

	@Override
	public void onEnter()
	{

		super.onEnter();
		ConnectionLogger.info(label, "Entering LinkConnectingState state");
	}

	@Override
	public void onExit()
	{
		super.onExit();
		ConnectionLogger.info(label, "Exiting LinkConnectingState state");

	}

}
