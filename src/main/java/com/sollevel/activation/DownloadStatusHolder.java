/*
 * Declares only an enum of three download outcomes.
 */
package com.sollevel.activation;

public interface DownloadStatusHolder {
    public enum DownloadResult {
        DOWNLOAD_SUCCESSFUL,
        DOWNLOAD_FAILED,
        DOWNLOAD_INTERNAL_ERROR
    }
}
