/*
 * Reports suspended network access with an AmIOnUrlListEvent holding the allowed AmIOn entries,
 * trigger and network; the fixed true fills the slot TestAmIOnEvent uses for autoRedirectEnabled.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.AmIOnUrlListEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.AmIOnEntry;

import java.util.List;

public class NetworkAccessSuspendedEvent extends ConnectivityEvent {
    public NetworkAccessSuspendedEvent(List<AmIOnEntry> connectionAllowedList,
                                       ConnectionTrigger trig, WifiNetwork net) {
        super("NetworkAccessSuspendedEvent");
        payload = new AmIOnUrlListEvent(connectionAllowedList, trig, net, true);
    }
}
