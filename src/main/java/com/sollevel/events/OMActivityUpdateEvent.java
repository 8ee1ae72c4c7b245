/*
 * Bundles one activity detection result for broadcast: the chosen activity, a list of other
 * probable activities, and two timestamps. The constructor stores each argument as given and the
 * getters return the same references. A list passed in is therefore shared with the sender rather
 * than copied.
 */
package com.sollevel.events;

import com.sollevel.device.DetectedActivity;

import java.util.List;

/**
 * The event is used for broadcasting detected activity updates
 */
public class OMActivityUpdateEvent extends OMEvent
{
    private DetectedActivity detectedActivity;
    private long detectionTime;
    private long elapsedRealTimeMillis;

    private List<DetectedActivity> probableActivities;

    /**
     * The constructor takes detectionTime before elapsedRealTimeMillis. Both are plain longs, so a
     * caller that swaps them gets no compile error.
     */
    public OMActivityUpdateEvent( DetectedActivity detectedActivity, List<DetectedActivity> probableActivities, long detectionTime, long elapsedRealTimeMillis )
    {
        this.detectedActivity = detectedActivity;
        this.probableActivities = probableActivities;
        this.detectionTime = detectionTime;
        this.elapsedRealTimeMillis = elapsedRealTimeMillis;
    }

    public DetectedActivity getDetectedActivity()
    {
        return detectedActivity;
    }

    public long getDetectionTime()
    {
        return detectionTime;
    }

    public long getElapsedRealTimeMillis()
    {
        return elapsedRealTimeMillis;
    }

    public List<DetectedActivity> getProbableActivities()
    {
        return probableActivities;
    }
}
