/*
 * Names the wifi network about to go through login and the ConnectionTrigger behind it. Both are
 * final, set in the constructor and returned unchanged by the getters.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;

/**
 * OM Event indicating that the login process is about to start
 */
public class OMPreLoginEvent extends OMEvent {
    private final WifiNetwork wifiNetwork;
    private final ConnectionTrigger connectionMode;

    public OMPreLoginEvent(WifiNetwork wifiNetwork, ConnectionTrigger connectionMode) {
        this.wifiNetwork = wifiNetwork;
        this.connectionMode = connectionMode;
    }

    public ConnectionTrigger getConnectionMode() {
        return connectionMode;
    }

    public WifiNetwork getWifiNetwork() {
        return wifiNetwork;
    }
}
