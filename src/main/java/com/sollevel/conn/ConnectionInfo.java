package com.sollevel.conn;

import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.DataSource;

/**
 * This is a base class for connectionInfo. It holds the network type
 * and the current connection status of that network.
 *
 */
public class ConnectionInfo {
	
	/**
	 * The network type is fixed at construction; only the connection status changes.
	 */
	protected final DataSource networkType;
	/**
	 * Stays null until setConnectionStatus is first called.
	 */
	protected ConnectionEvent connectionStatus;
	
	public ConnectionInfo(DataSource type) {
		this.networkType = type;
	}
	
	public ConnectionEvent getConnectionStatus() {
		return connectionStatus;
	}

	public final DataSource getNetworkType() {
		return networkType;
	}

	public void setConnectionStatus(ConnectionEvent connectionStatus) {
		this.connectionStatus = connectionStatus;
	}
	
}
