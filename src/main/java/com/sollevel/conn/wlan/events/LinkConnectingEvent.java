/*
 * Link event carrying the network being joined, named by its own simple class name.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * The supplicant is associating with the network.
 */
public class LinkConnectingEvent extends WifiLinkEvent
{
    public LinkConnectingEvent(WifiNetwork wifiNetwork)
    {
        super("LinkConnectingEvent", wifiNetwork);
    }
}
