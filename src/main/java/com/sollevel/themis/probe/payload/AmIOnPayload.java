/*
 * Probe payload that adds the raw AmIOn HTTP response and the ConfigEvent built from it to the
 * network and auth method. Both fields are final and are set only by the constructor.
 */
package com.sollevel.themis.probe.payload;

import com.sollevel.conn.event.ConfigEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.http2.HttpResponse2;

public class AmIOnPayload extends ProbePayload{
	private final HttpResponse2 amIOnResponse;
	
	private final ConfigEvent amIOnResult;
	
	public AmIOnPayload(WifiNetwork probingNetwork, AuthMethod authMethod, HttpResponse2 amIOnResponse, ConfigEvent amIOnResult)
	{
		super(probingNetwork, authMethod);
		
		this.amIOnResponse = amIOnResponse;
		this.amIOnResult = amIOnResult;
	}

	public HttpResponse2 getAmIOnResponse() {
		return amIOnResponse;
	}

	public ConfigEvent getAmIOnResult() {
		return amIOnResult;
	}
}
