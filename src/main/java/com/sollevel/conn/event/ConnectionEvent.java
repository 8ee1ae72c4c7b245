/*
 * Base payload for connection events, holding the network and the trigger that started the
 * connection attempt. Both values are final, and subclasses add their own data.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.ConnectionInfo;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.statemachine.Payload;

public class ConnectionEvent extends Payload {

	/**
	 * Subclasses pass either a WifiNetwork or a CellNetworkInfo here as a ConnectionInfo.
	 */
	protected final ConnectionInfo network;
	protected final ConnectionTrigger connectionMode;  /*Defines the connection mode */

	public ConnectionEvent(ConnectionTrigger mode, ConnectionInfo network) {
		this.network = network;
		this.connectionMode = mode;
	}

	public ConnectionTrigger getConnectionMode() {
		return connectionMode;
	}

	public ConnectionInfo getNetwork() {
		return network;
	}

}
