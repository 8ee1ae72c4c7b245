/*
 * Link event carrying the network now awaiting an address, named by its own class name.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * The link is associated and is obtaining an IP address.
 */
public class ObtainIPAddrEvent extends WifiLinkEvent
{
    public ObtainIPAddrEvent(WifiNetwork wifiNetwork)
    {
        super("ObtainIPAddrEvent", wifiNetwork);
    }
}
