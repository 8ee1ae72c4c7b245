/*
 * Connection event about one Wi-Fi network; the constructor wraps the network and sets it as the
 * inherited payload.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.payload.WifiNetworkPayload;

/**
 * The link came up with only a link-local address; LinkLocalState reads the network from the
 * WifiNetworkPayload.
 */
public class LinkLocalEvent extends ConnectivityEvent {
    public LinkLocalEvent(WifiNetwork wifiNetwork) {
        super("LinkLocalEvent");
        payload = new WifiNetworkPayload(wifiNetwork);
    }
}
