/*
 * Wraps the authentication method chosen for a Wi-Fi network as a connection event.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionTrigger;

public class AuthMethodEvent extends ConnectionEvent {
	/**
	 * Fixed at construction; there is no setter.
	 */
	protected final AuthMethod authenticationMethod;

	public AuthMethodEvent(AuthMethod authMethod, ConnectionTrigger mode,
			WifiNetwork network) {
		super(mode, network);
		this.authenticationMethod = authMethod;
	}

    public AuthMethod getAuthenticationMethod()
    {
           return authenticationMethod;
    }

}
