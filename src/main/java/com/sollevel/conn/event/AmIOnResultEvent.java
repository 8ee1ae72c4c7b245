/*
 * Pairs the ConfigEvent produced by a probe request with the Wi-Fi network and the trigger that
 * led to the probe.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;

public class AmIOnResultEvent extends ConnectionEvent {

	/**
	 * Protected so that subclasses such as AmIOnProbeResultEvent can read the result directly.
	 */
	protected ConfigEvent amIOnResult;

	public AmIOnResultEvent(ConfigEvent result, ConnectionTrigger mode, WifiNetwork network) {
		super(mode, network);
		this.amIOnResult = result;
	}

	public ConfigEvent getAmIOnResult() {
		return amIOnResult;
	}

}
