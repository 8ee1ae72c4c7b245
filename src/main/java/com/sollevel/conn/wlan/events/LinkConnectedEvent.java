/*
 * Link event naming itself by its class name and carrying only the network it refers to.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * The link to the network is up with an IP address.
 */
public class LinkConnectedEvent extends WifiLinkEvent
{
    public LinkConnectedEvent(WifiNetwork wifiNetwork)
    {
        super("LinkConnectedEvent", wifiNetwork);
    }
}
