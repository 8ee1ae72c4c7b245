/*
 * Connection event for a network that may be disabled, carrying a yes/no flag that is set after
 * construction.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.ConnectionInfo;
import com.sollevel.credentials.ConnectionTrigger;

public class DisableNetworkEvent extends ConnectionEvent {

	private boolean disableNetwork = false;
	/**
	 * Hides the superclass field of the same name; the constructor sets both to the same network,
	 * and getNetwork returns this one.
	 */
	protected final ConnectionInfo network;
	
	public DisableNetworkEvent(ConnectionTrigger mode, ConnectionInfo network) {
		super(mode, network);
		this.network = network;
	}

	/**
	 * Returns false until setDisableNetwork(true) is called.
	 */
	public boolean disablenetwork() {
		return disableNetwork;
	}

	public void setDisableNetwork(boolean x){
		disableNetwork = x;
	}
	
	@Override
	public ConnectionInfo getNetwork() {
		return network;
	}
}
