/*
 * Immutable pairing of test statistics with the test's start time. The rate getters check the
 * runtime type of the stored statistics, because only SpeedTestStats carries download and upload
 * rates.
 */
package com.fendatro.smartconnect;

import com.fendatro.smartconnect.latency.LatencyTestStats;
import com.fendatro.smartconnect.latency.SpeedTestStats;

/**
 * A cached quality result of one network: the test statistics and the time the test started.
 * The statistics are latency-only or, after a speed test, full SpeedTestStats.
 */
public class SpeedTestResult {

    private final LatencyTestStats testStats;
    private final long timeStamp;

    public SpeedTestResult(LatencyTestStats testStats, long startTime) {
        this.testStats = testStats;
        this.timeStamp = startTime;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public LatencyTestStats getTestStats() {
        return testStats;
    }

    public float getLatency() {
        // Delegates without a null check, so a result built with null statistics throws here. The
        // rate getters instead return 0 for null, since instanceof is false on null.
        return testStats.getLatency();
    }

    /**
     * Zero when the result holds latency statistics only.
     */
    public double getDownloadRate() {
        if (testStats instanceof SpeedTestStats) {
            return ((SpeedTestStats) testStats).getAverageDownloadRate();
        }
        return 0;
    }

    /**
     * Follows the same rule as getDownloadRate: 0 for latency-only or null statistics.
     */
    public double getUploadRate() {
        if (testStats instanceof SpeedTestStats) {
            return ((SpeedTestStats) testStats).getAverageUploadRate();
        }
        return 0;
    }
}
