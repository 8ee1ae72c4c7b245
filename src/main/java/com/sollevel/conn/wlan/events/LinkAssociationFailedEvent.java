/*
 * WifiLinkEvent that passes its own simple class name and the network to the base constructor.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;

/**
 * Association with the network failed.
 */
public class LinkAssociationFailedEvent extends WifiLinkEvent
{
    public LinkAssociationFailedEvent(WifiNetwork wifiNetwork)
    {
        super("LinkAssociationFailedEvent", wifiNetwork);
    }
}
