/*
 * Link event carrying the network that got no address, with its class name as its name.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * No IP address could be obtained on the network.
 */
public class LinkIPFailedEvent extends WifiLinkEvent
{
    public LinkIPFailedEvent(WifiNetwork wifiNetwork)
    {
        super("LinkIPFailedEvent", wifiNetwork);
    }
}
