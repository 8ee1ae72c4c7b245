/*
 * Payload saying whether a pre-authentication probe is needed and, once the probe has run, holding
 * its HTTP response.
 */
package com.sollevel.conn.event;

import com.sollevel.http2.HttpResponse2;
import com.sollevel.statemachine.Payload;

public class PreAuthProbeEvent extends Payload
{
	/**
	 * Null until setHttpResponse is called; probeRequired is fixed by the constructor.
	 */
	private HttpResponse2 httpResponse;
	private boolean probeRequired = false;

	public PreAuthProbeEvent(boolean probeRequired) {
		this.probeRequired = probeRequired;
	}

	public HttpResponse2 getHttpResponse() { return httpResponse; }
	public boolean getProbeRequired() { return this.probeRequired; }

	public void setHttpResponse(HttpResponse2 response) {
		httpResponse = response;
	}
}
