/*
 * Callback that receives an upload's integer status code together with its UploadStatus details.
 */
package com.fendatro.smartconnect.upload;

public interface UploadListener
{
	public void onUploadStatus(int statusCode, UploadStatus status);
}
