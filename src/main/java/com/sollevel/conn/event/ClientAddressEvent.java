/*
 * Carries the client IP address and DHCP details obtained on a Wi-Fi network, plus a policy URL
 * map attached afterwards.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.wlan.DhcpInfo2;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.credentials.ConnectionTrigger;

public class ClientAddressEvent extends ConnectionEvent {
	private final String clientIP;
	private final DhcpInfo2 dhcp;
	/**
	 * Unlike clientIP and dhcp, this is not part of the constructor and stays null until
	 * setInflightUrlMap is called.
	 */
	private PolicyUrlMap inflightUrlMap;

	public ClientAddressEvent(ConnectionTrigger mode, WifiNetwork network, String clientIP, DhcpInfo2 dhcp) {
		super(mode, network);
		this.clientIP = clientIP;
		this.dhcp = dhcp;
	}

	/**
	 * @return String
	 */
	public String getClientIP() {
		return clientIP;
	}

	/**
	 * @return DhcpInfo2
	 */
	public DhcpInfo2 getDhcp() {
		return dhcp;
	}

	/**
	 * @return InflightUrlMap
	 * Holds all the urls related to the inflight network.
	 */
	public PolicyUrlMap getInflightUrlMap() { return inflightUrlMap; }
	public void setInflightUrlMap(PolicyUrlMap urlMap) { this.inflightUrlMap = urlMap; }
}
