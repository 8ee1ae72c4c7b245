/*
 * Signals a Wi-Fi disconnect in progress, wrapping trigger and network in a DisableNetworkEvent
 * payload named WifiDisconnectingEvent.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.DisableNetworkEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;

public class WifiDisconnectingEvent extends ConnectivityEvent {
    public WifiDisconnectingEvent(ConnectionTrigger trig, WifiNetwork net)
    {
        super("WifiDisconnectingEvent");
        payload = new DisableNetworkEvent(trig, net);
    }
}
