/*
 * Link event carrying the network being torn down, with its class name as its event name.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * The link to the network is being torn down.
 */
public class LinkDisconnectingEvent extends WifiLinkEvent
{
    public LinkDisconnectingEvent(WifiNetwork wifiNetwork)
    {
        super("LinkDisconnectingEvent", wifiNetwork);
    }
}
