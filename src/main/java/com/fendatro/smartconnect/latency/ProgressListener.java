package com.fendatro.smartconnect.latency;

/**
 * Progress updates for speedtest downloads.
 */
interface ProgressListener
{
    // called periodically while downloading each file
    public void onDownloadProgress(long dataBytes, long elapsedTime, int progress);

    // called after a download task has completed
    public void onDownloadTestComplete(long dataBytes, long elapsedTime, boolean status);
}
