/*
 * Callbacks through which an upload test reports progress and its final result.
 */
package com.fendatro.smartconnect.latency;

interface UploadListener {
	void onUploadProgress(long dataBytes, long timeTaken, int sizeProcessedRatio);
	
	void onUploadTestComplete(long dataBytes, long timeTaken, boolean couldComplete);
}
