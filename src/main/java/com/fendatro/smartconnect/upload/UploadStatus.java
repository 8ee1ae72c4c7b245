/*
 * Holds a log id and detail text, both fixed at construction.
 */
package com.fendatro.smartconnect.upload;

public class UploadStatus
{
	private final String logId;
	private final String detail;

	public UploadStatus(String logId, String detail)
	{
		this.logId = logId;
		this.detail = detail;
	}
}
