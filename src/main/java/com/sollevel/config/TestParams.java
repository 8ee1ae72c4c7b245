/*
 * Holds one speed test's settings: timeouts in milliseconds (-1 when unset or unparsable), sizes
 * in bytes, and the download resource text, which is set after construction.
 */
package com.sollevel.config;

import com.sollevel.config.ConnectionsProfilerParser.TestType;

/**
 * TestParams holds test information and download resource for the Connections Profiler,
 * for each test type (ex. manual/mini/full).
 */
public class TestParams {
	private TestType testType;
	private long downloadTimeout;
	private long uploadTimeout;
	private int downloadSize;
	private int uploadSize;
	private String downloadResource;
	
	/**
	 * Used for the mini and full tests; both sizes stay at their default of 0.
	 */
	public TestParams(TestType type, long dldtimeout, long uploadtimeout) {
		this.testType = type;
		this.downloadTimeout = dldtimeout;
		this.uploadTimeout = uploadtimeout;
	}
	
	/**
	 * Used for the manual test. Each size is in bytes, or -1 when its attribute was absent.
	 */
	public TestParams(TestType type, long dldtimeout, long uploadtimeout, 
			int dldsize, int uldsize) {
		this.testType = type;
		this.downloadTimeout = dldtimeout;
		this.uploadTimeout = uploadtimeout;
		this.downloadSize = dldsize;
		this.uploadSize = uldsize;
	}
	
	public String getDownloadResource() {
		return downloadResource;
	}
	
	public long getDownloadTimeout() {
		return downloadTimeout;
	}
	
	public int getUploadSize() {
		return uploadSize;
	}
	
	public long getUploadTimeout() {
		return uploadTimeout;
	}
	
	/**
	 * Called at the test element's end tag with that element's text, after the constructor has run
	 * at its start tag.
	 */
	public void setDownloadResource(String resource) {
		downloadResource = resource;
	}
}
