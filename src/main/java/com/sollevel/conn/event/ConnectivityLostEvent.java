/*
 * Signals that connectivity was lost on a network, with an optional flag for lost internet
 * reachability and a probe entry list that is attached afterwards.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.ConnectionInfo;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.AmIOnEntry;

import java.util.List;

public class ConnectivityLostEvent extends ConnectionEvent {

	private List<AmIOnEntry> amIOnEntries;
	private boolean internetConnectivityLost = false;
	private boolean flag = false;

	/**
	 * This constructor leaves internetConnectivityLost false.
	 */
	public ConnectivityLostEvent(ConnectionTrigger mode, ConnectionInfo network) {
		super(mode, network);
	}

	public ConnectivityLostEvent(boolean internetConnectivityLost, ConnectionTrigger mode, ConnectionInfo network){
		super(mode, network);
		this.internetConnectivityLost = internetConnectivityLost;
	}

	public List<AmIOnEntry> getAmIOnEntries() {
		return amIOnEntries;
	}

	public boolean internetConnectivityLost()
	{
		return internetConnectivityLost;
	}

	/**
	 * Stores the caller's list reference; the list is null until this is called.
	 */
	public void setAmIOnEntries(List<AmIOnEntry> amIOnEntry) {
		amIOnEntries = amIOnEntry;
	}
}
