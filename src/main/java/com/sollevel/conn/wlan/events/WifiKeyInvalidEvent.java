/*
 * Link event carrying the network whose key was refused, named by its simple class name.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * The configured key for the network was rejected.
 */
public class WifiKeyInvalidEvent extends WifiLinkEvent
{
    public WifiKeyInvalidEvent(WifiNetwork wifiNetwork)
    {
        super("WifiKeyInvalidEvent", wifiNetwork);
    }
}
