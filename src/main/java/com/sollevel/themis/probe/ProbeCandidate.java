/*
 * Immutable holder pairing a visible Wi-Fi network with the auth method to probe it with and the
 * Themis response that selected it. Its fields are set once in the constructor and only read
 * afterwards.
 */
package com.sollevel.themis.probe;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.themis.ThemisApResponse;

public class ProbeCandidate
{
	private final WifiNetwork wifiNetwork;
	private final AuthMethod authMethod;
	private final ThemisApResponse response; 

	public ProbeCandidate(WifiNetwork wifiNetwork, AuthMethod authMethod, ThemisApResponse response)
	{
		this.authMethod = authMethod;
		this.wifiNetwork = wifiNetwork;
		this.response = response;
	}
	
	public AuthMethod getAuthMethod()
	{
		return authMethod;
	}

	public ThemisApResponse getThemisAPResponse()
	{
		return response;
	}

	public WifiNetwork getWiFiNetwork()
	{
		return wifiNetwork;
	}
}
