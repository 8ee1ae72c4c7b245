/*
 * Reports a Wi-Fi disconnect as a DisableNetworkEvent; this constructor takes network before
 * trigger, the reverse of the payload's order.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.DisableNetworkEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;

public class WifiDisconnectedEvent extends ConnectivityEvent {
    public WifiDisconnectedEvent(WifiNetwork net, ConnectionTrigger trig)
    {
        super("WifiDisconnectedEvent");
        payload = new DisableNetworkEvent(trig, net);
    }
}
