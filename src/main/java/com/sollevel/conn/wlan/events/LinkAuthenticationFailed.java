/*
 * Link event whose name string matches its class name, with the affected network as its only data.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Authentication (EAP) with the network failed.
 */
public class LinkAuthenticationFailed extends WifiLinkEvent
{
    public LinkAuthenticationFailed(WifiNetwork wifiNetwork)
    {
        super("LinkAuthenticationFailed", wifiNetwork);
    }
}
