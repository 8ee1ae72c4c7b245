package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;

/**
 * OM Event indicating that connection manager can proceed to connect to the given wlan network
 */
public class OMProceedConnectEvent extends OMEvent
{
    private final WifiNetwork wifiNetwork;
    private final ConnectionTrigger connectionMode;

    /**
     * Sent to let the connection manager carry on with this network.
     */
    public OMProceedConnectEvent( WifiNetwork wifiNetwork , ConnectionTrigger connectionMode)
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
