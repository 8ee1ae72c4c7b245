/*
 * Connection event for a Wi-Fi network whose policy URL map is attached after construction.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.credentials.ConnectionTrigger;

public class InflightUrlEvent extends ConnectionEvent {

	/**
	 * Null until setInflightUrlMap is called; the setter keeps the map reference it is given.
	 */
	private PolicyUrlMap inflightUrlMap;

	public InflightUrlEvent(ConnectionTrigger mode, WifiNetwork network) {
		super(mode, network);
	}

	public PolicyUrlMap getInflightUrlMap() { return inflightUrlMap; }

	public void setInflightUrlMap(PolicyUrlMap urlMap) { this.inflightUrlMap = urlMap; }

}
