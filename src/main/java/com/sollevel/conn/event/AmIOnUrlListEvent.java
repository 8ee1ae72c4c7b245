/*
 * Connection event carrying the list of probe entries to try on a Wi-Fi network, a retry flag, and
 * optional timeout and auto-redirect settings supplied through setters.
 */
package com.sollevel.conn.event;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.policy.TimeoutPolicy;

import java.util.List;

public class AmIOnUrlListEvent extends ConnectionEvent {
	private boolean retry;
	/**
	 * Holds the caller's list reference, so changes made to that list after construction are
	 * visible here.
	 */
	private List<AmIOnEntry> amIOnUrlList;
	/**
	 * Null until setTimeout is called; autoRedirectEnabled stays false until
	 * setAutoRedirectEnabled is called.
	 */
	private TimeoutPolicy.TimeoutEntry timeout;
	private boolean autoRedirectEnabled;

	public AmIOnUrlListEvent(List<AmIOnEntry> urlList, ConnectionTrigger mode, WifiNetwork network, boolean retry) {
		super(mode, network);
		this.amIOnUrlList = urlList;
		this.retry = retry;
	}

	public List<AmIOnEntry> getAmIOnUrlList() {
		return amIOnUrlList;
	}

	public boolean isRetry() { return retry; }

	public void setAutoRedirectEnabled(boolean isEnabled)
	{
		autoRedirectEnabled = isEnabled;
	}

	public void setTimeout(TimeoutPolicy.TimeoutEntry timeoutEntry)
	{
		this.timeout = timeoutEntry;
	}
}
