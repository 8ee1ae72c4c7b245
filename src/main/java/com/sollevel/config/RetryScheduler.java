/*
 * Stores retry settings for an application type: a retry count, an interval and a timeout in
 * milliseconds widened to long, and a retry limit.
 */
package com.sollevel.config;

public class RetryScheduler {

	public static int unsetValue = -1;
	private ConnectionsProfilerParser.ApplicationType listener;
	private int retryCount;
	private long intervalMs;
	private long timeoutMs;
	private int maxRetries;

	RetryScheduler(ConnectionsProfilerParser.ApplicationType listener, int retryCount, int intervalMs, int timeoutMs, int retryLimit) 
	{
		this.listener = listener;
		this.retryCount = retryCount;
		this.intervalMs = intervalMs;
		this.timeoutMs = timeoutMs;
		this.maxRetries = retryLimit;
	}

}
