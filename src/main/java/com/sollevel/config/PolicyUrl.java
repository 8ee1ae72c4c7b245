/*
 * Holds a URL, its user agent and its retry interval, all fixed in the constructor with no checks.
 */
package com.sollevel.config;

/**
 * One URL of a network's inflight policy: the address, the user agent to send with it and the
 * retry interval in milliseconds.
 */
public class PolicyUrl
{
	private final String url;
	private final String agent;
	/**
	 * Stored as given, so zero or a negative number is kept unchanged.
	 */
	private final int retryInterval;

	public PolicyUrl(String url, String agent, int retryInterval)
	{
		this.url = url;
		this.agent = agent;
		this.retryInterval = retryInterval;
	}

	public String getAgent() { return agent; }

	public int getRetryInterval() { return retryInterval; }

	public String getUrl() { return url; }
}
