/*
 * Reports a successful connection on a Wi-Fi network with its status code, authentication method,
 * portal state and an untyped extra value.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.CaptivePortalState;
import com.sollevel.credentials.ConnectionTrigger;

public class ConnectSuccessEvent extends ConnectionEvent {

	protected final int connectionStatusCode;
	protected final AuthMethod authMethod;
	protected final CaptivePortalState connectSuccessReason;
	/**
	 * Typed as Object, so a reader must know what the sender put here before casting it; it may be
	 * null.
	 */
	private final Object extra;

	public ConnectSuccessEvent(int statusCode, ConnectionTrigger mode,
			AuthMethod method, WifiNetwork networkInfo, CaptivePortalState reason, Object extra) {
		super(mode, networkInfo);
		connectionStatusCode = statusCode;
		authMethod = method;
		connectSuccessReason = reason;
		this.extra = extra;
	}

	/**
	 * Reason and status code come straight from the constructor arguments and never change.
	 */
	public CaptivePortalState getConnectSuccessReason() { return connectSuccessReason; }
	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
	public Object getExtra() { return extra; }
}
