/*
 * Carries the Wi-Fi action decided by pre-authentication for a network.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.ConnectionInfo;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.WifiAction;

public class PreAuthResultEvent extends ConnectionEvent
{
	/**
	 * Package-private and final, so classes in this package can read it directly, but it cannot be
	 * changed after construction.
	 */
	final WifiAction preAuthResult;

	public PreAuthResultEvent(ConnectionTrigger mode, ConnectionInfo network, WifiAction result)
	{
		super(mode, network);
		preAuthResult = result;
	}

	public WifiAction getPreAuthResult()
	{
		return preAuthResult;
	}
}
