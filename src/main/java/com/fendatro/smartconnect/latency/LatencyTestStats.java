/*
 * Holds one latency test's server, start time, ping count, latency, state, packet counts, loss
 * percentage and round-trip times, with getters for some of them. The constructor sets only the
 * state and the average; every other field keeps its default of zero or null until code in the
 * package or a subclass assigns it.
 */
package com.fendatro.smartconnect.latency;

import java.net.URL;

public class LatencyTestStats {
    private static String LOG_TAG = "SMCLatencyTestStats";
    
    protected URL latencyServer;
    protected long startTime;
    protected int pingCount;
    protected float latency;
    protected String state;
    
    protected int packetsSent;
    protected int packetsReceived;
    protected int packetLossPercentage;
    
    protected float minRttTime = 0;
    protected float maxRttTime;
    protected float averageRttTime;
    
    protected LatencyTestStats(String state) {
        this.state = state;
        averageRttTime = 0;
    }
 
    public float getAverageRttTime() {
        return averageRttTime;
    }

    public float getLatency() {
        return latency;
    }

    public URL getLatencyServer() {
        return latencyServer;
    }

    public int getPacketLossPercentage() {
        return packetLossPercentage;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getState() {
        return state;
    }
}
