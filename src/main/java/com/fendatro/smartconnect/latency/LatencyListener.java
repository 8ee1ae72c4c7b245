/*
 * Callbacks a latency run uses for each reply time and for its final summary and status.
 */
package com.fendatro.smartconnect.latency;

import java.net.URL;

/**
 * Receives callback information from LatencyTask.
 */
interface LatencyListener {

    public void onLatencyProgress (float pingTimeProgress);

    public void onLatencyTestComplete (URL server, String pingOutput, boolean status);
}
