/*
 * Reports a connection status code for a Wi-Fi network together with the authentication method and
 * a captive-portal failure reason.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.CaptivePortalState;
import com.sollevel.credentials.ConnectionTrigger;

public class ConnectionStatusEvent extends ConnectionEvent {
	protected final int connectionStatus;
	protected final AuthMethod authMethod;
	/**
	 * Has no getter, so only subclasses and classes in the same package can read it.
	 */
	protected final CaptivePortalState connectFailReason;

	public ConnectionStatusEvent(int status, ConnectionTrigger mode,
			AuthMethod method, WifiNetwork network, CaptivePortalState reason) {
		super(mode, network);
		connectionStatus = status;
		authMethod = method;
		connectFailReason = reason;
	}

	public AuthMethod getAuthMethod() {
		return authMethod;
	}

	/**
	 * Returns the status integer passed in the constructor unchanged.
	 */
	public int getConnectionStatus() {
		return connectionStatus;
	}
}
