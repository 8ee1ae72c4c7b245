/*
 * Link event carrying the network that went down, named by its own simple class name.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * The link to the network is down.
 */
public class LinkDisconnectedEvent extends WifiLinkEvent
{
    public LinkDisconnectedEvent(WifiNetwork wifiNetwork)
    {
        super("LinkDisconnectedEvent", wifiNetwork);
    }
}
