/*
 * Requests a disconnect: the trigger and network go into a DisableNetworkEvent payload, and a
 * caller may set that payload's disable-network flag through the setter before the event is used.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.DisableNetworkEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;

public class DisconnectRequestEvent extends ConnectivityEvent {

    public DisconnectRequestEvent(ConnectionTrigger trigger, WifiNetwork wifiNetwork) {
        super("DisconnectRequestEvent");
        payload = new DisableNetworkEvent(trigger, wifiNetwork);
    }

    public void setDisableNetwork(boolean disableNetwork) {
        ((DisableNetworkEvent) payload).setDisableNetwork(disableNetwork);
    }
}
