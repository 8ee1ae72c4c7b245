package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;

/**
 * OM Event indicating that the connection manager is about to connect to a given wlan network
 */
public class OMPreConnectEvent extends OMEvent
{
    /**
     * Both fields are final and set once.
     */
    private final WifiNetwork wifiNetwork;
    private final ConnectionTrigger connectionMode;

    /**
     * Sent before the connection starts, so receivers can act before connecting.
     */
    public OMPreConnectEvent( WifiNetwork wifiNetwork , ConnectionTrigger connectionMode)
    {
        this.wifiNetwork = wifiNetwork;
        this.connectionMode = connectionMode;
    }

    public ConnectionTrigger getConnectionMode()
    {
        return connectionMode;
    }

    public WifiNetwork getWifiNetwork()
    {
        return wifiNetwork;
    }
}
