/*
 * Read-only contract for the three thresholds a profile sets; SMCQoEParams implements it with
 * fixed values.
 */
package com.fendatro.smartconnect;

/**
 * Quality thresholds a connection must meet, as the preference profile gives them: latency,
 * download speed and upload speed.
 */
public interface QoEParams {

    int getLatencyThreshold();

    int getDownloadSpeedThreshold();

    int getUploadSpeedThreshold();
}
