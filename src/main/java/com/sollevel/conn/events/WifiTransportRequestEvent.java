/*
 * Requests Wi-Fi transport with an InflightUrlEvent payload built from trigger and network; the
 * in-flight URL map is attached afterwards through the setter, which casts the payload.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.InflightUrlEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.credentials.ConnectionTrigger;

public class WifiTransportRequestEvent extends ConnectivityEvent {
    public WifiTransportRequestEvent(ConnectionTrigger trigger, WifiNetwork ns) {
        super("WifiTransportRequestEvent");
        payload = new InflightUrlEvent(trigger, ns);
    }

    public void setInflightUrlMap(PolicyUrlMap urlMap) {
        ((InflightUrlEvent) payload).setInflightUrlMap(urlMap);
    }
}
