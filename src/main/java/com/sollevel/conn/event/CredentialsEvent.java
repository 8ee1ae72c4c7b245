/*
 * Delivers credentials for a network as a connection event.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.ConnectionInfo;
import com.sollevel.conn.Credentials;
import com.sollevel.credentials.ConnectionTrigger;

public class CredentialsEvent extends ConnectionEvent {
	/**
	 * Final and set only by the constructor, so the credentials cannot be replaced later.
	 */
	private final Credentials credentials;

	public CredentialsEvent(ConnectionTrigger mode, ConnectionInfo network, Credentials credentials) {
		super(mode, network);
		this.credentials = credentials;
	}

	/**
	 * @return Credentials
	 */
	public Credentials getCredentials() {
		return credentials;
	}
}
