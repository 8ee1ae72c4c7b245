/*
 * State-machine payload that holds a configuration request's name, its response text and the
 * underlying HTTP response.
 */
package com.sollevel.conn.event;

import com.sollevel.http2.HttpResponse2;
import com.sollevel.statemachine.Payload;

public class ConfigEvent extends Payload {
	private final String configName;
	private final String configResponse;
	private final HttpResponse2 httpResponse;

	/**
	 * All three values are stored as given and cannot change afterwards.
	 */
	public ConfigEvent(String cfgName, String strResponse, HttpResponse2 response) {
		configName = cfgName;
		configResponse = strResponse;
		httpResponse = response;
	}

	public String getConfigResponse() {
		return configResponse;
	}

	public HttpResponse2 getHttpResponse() {
		return httpResponse;
	}
}
