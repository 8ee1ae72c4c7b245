package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.demeter.EventType;

import java.util.List;

/**
 * Carries one perceptron outcome: an event type, a score, the wifi networks it concerns, a session
 * id and a no-connect reason code. All five are set in the constructor and held without copying.
 */
public class OMDemeterPerceptronEvent extends OMEvent
{
    private EventType eventType;
    private double score;
    private List<WifiNetwork> wifiNetworkList;
    private String currentSessionId;
    private int noConnectReason;

    /**
     * The list parameter comes before the score, although the fields are declared the other way
     * round.
     */
    public OMDemeterPerceptronEvent( EventType eventType, List<WifiNetwork> wifiNetworkList, double score, String currentSessionId, int noConnectReason )
    {
        this.eventType = eventType;
        this.score = score;
        this.wifiNetworkList = wifiNetworkList;
        this.currentSessionId = currentSessionId;
        this.noConnectReason = noConnectReason;
    }

    public String getCurrentSessionId()
    {
        return currentSessionId;
    }

    public EventType getEventType()
    {
        return eventType;
    }

    public int getNoConnectReason()
    {
        return noConnectReason;
    }

    public List<WifiNetwork> getWifiNetworkList()
    {
        return wifiNetworkList;
    }
}
