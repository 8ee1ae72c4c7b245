/*
 * Connection event carrying the policy URL map for a network and, once set, the list of probe
 * entries to test against it. The URL map and retry flag are fixed at construction, and the entry
 * list is filled in afterwards through setAmIOnEntries.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.ConnectionInfo;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.AmIOnEntry;

import java.util.List;

public class AmIOnEntriesEvent extends ConnectionEvent {
	/**
	 * Null until setAmIOnEntries is called; the setter keeps the caller's list reference, not a
	 * copy.
	 */
	private List<AmIOnEntry> amIOnEntries;
	/**
	 * False unless the four-argument constructor sets it.
	 */
	private boolean retry;
	private PolicyUrlMap inflightUrlMap;

	public AmIOnEntriesEvent(ConnectionTrigger mode, ConnectionInfo network, PolicyUrlMap urlMap) {
		super(mode, network);
		this.inflightUrlMap = urlMap;
	}

	/**
	 * Unlike the other constructor, this one requires a WifiNetwork rather than any
	 * ConnectionInfo.
	 */
	public AmIOnEntriesEvent(ConnectionTrigger mode, WifiNetwork network, PolicyUrlMap urlMap,
			boolean retry) {
		super(mode, network);
		// This constructor stores both retry and urlMap.
		this.inflightUrlMap = urlMap;
		this.retry = retry;
	}

	public List<AmIOnEntry> getAmIOnEntries() {
		return amIOnEntries;
	}

	public PolicyUrlMap getInflightUrlMap() { return inflightUrlMap; }

	public void setAmIOnEntries(List<AmIOnEntry> amIOnEntry) {
		amIOnEntries = amIOnEntry;
	}
}
