/*
 * Link event naming itself by its class name; its only data is the network whose disconnect
 * finished.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Disconnect handling has finished; the link state machine returns to idle.
 */
public class LinkDisconnectDoneEvent extends WifiLinkEvent
{
    public LinkDisconnectDoneEvent(WifiNetwork wifiNetwork)
    {
        super("LinkDisconnectDoneEvent", wifiNetwork);
    }
}
