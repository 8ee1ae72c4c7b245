/*
 * WifiLinkEvent passing its simple class name and the network up to the base constructor.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * The supplicant is authenticating with the network.
 */
public class LinkAuthenticatingEvent extends WifiLinkEvent
{
    public LinkAuthenticatingEvent(WifiNetwork wifiNetwork)
    {
        super("LinkAuthenticatingEvent", wifiNetwork);
    }
}
