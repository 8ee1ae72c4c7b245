/*
 * Link event carrying the network that lacks a key, named by its own simple class name.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * The network needs a key that is not configured.
 */
public class WifiKeyRequiredEvent extends WifiLinkEvent
{
    public WifiKeyRequiredEvent(WifiNetwork wifiNetwork)
    {
        super("WifiKeyRequiredEvent", wifiNetwork);
    }
}
