/*
 * Records a finished speed test: the measured stats, the test mode, whether a user started it, the
 * network, start and end times, and a status code. All fields are final and set in the
 * constructor. getTestType maps the mode to a small integer code.
 */
package com.sollevel.events;

import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.latency.SpeedTestStats;
import com.sollevel.conn.ConnectionInfo;

public class OMSpeedTestCompleteEvent extends OMEvent
{
    private final SpeedTestStats sMCSpeedTestStats;
    private final SmartConnectConfig.SpeedTestMode testMode;
    private final boolean isUserTriggered;
    private final ConnectionInfo network;
    private final long startTime;
    private final long endTime;
    private final int statusCode;

    /**
     * Parameter order differs from field order: the boolean comes before the mode. startTime also
     * precedes endTime in the parameters, even though the body assigns them in the other order.
     */
    public OMSpeedTestCompleteEvent(SpeedTestStats sMCSpeedTestStats,
                                    boolean isUserTriggered,
                                    SmartConnectConfig.SpeedTestMode testMode,
                                    ConnectionInfo network,
                                    long startTime,
                                    long endTime,
                                    int statusCode)
    {
        this.sMCSpeedTestStats = sMCSpeedTestStats;
        this.testMode = testMode;
        this.isUserTriggered = isUserTriggered;
        this.network = network;
        this.endTime = endTime;
        this.statusCode = statusCode;
        this.startTime = startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public boolean getIsUserTriggered()
    {
        return isUserTriggered;
    }

    public ConnectionInfo getNetwork()
    {
        return network;
    }

    public SpeedTestStats getSMCSpeedTestStats()
    {
        return sMCSpeedTestStats;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public SmartConnectConfig.SpeedTestMode getTestMode()
    {
        return testMode;
    }

    public int getTestType()
    {
        // LATENCY_ONLY gives 0 and MINI_TEST gives 1. Every other mode, including a null mode,
        // gives 2.
        if (testMode == SmartConnectConfig.SpeedTestMode.LATENCY_ONLY)
            return 0;
        else if (testMode == SmartConnectConfig.SpeedTestMode.MINI_TEST)
            return 1;
        else
            return 2;
    }
}
