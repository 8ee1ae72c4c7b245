/*
 * Link event carrying the network being joined, with its simple class name as its name.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * A connection to the network has been started.
 */
public class LinkInitiatedEvent extends WifiLinkEvent
{
    public LinkInitiatedEvent(WifiNetwork wifiNetwork)
    {
        super("LinkInitiatedEvent", wifiNetwork);
    }
}
