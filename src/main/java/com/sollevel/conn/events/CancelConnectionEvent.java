/*
 * Wraps a trigger and Wi-Fi network in a DisableNetworkEvent payload under the name
 * CancelConnectionEvent, and lets a caller set the payload's disable-network flag afterwards.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.DisableNetworkEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;

public class CancelConnectionEvent extends ConnectivityEvent {
    public CancelConnectionEvent(ConnectionTrigger trigger, WifiNetwork wifiNetwork) {
        super("CancelConnectionEvent");
        payload = new DisableNetworkEvent(trigger, wifiNetwork);
    }

    /**
     * The cast relies on payload still being the DisableNetworkEvent built in the constructor.
     */
    public void setDisableNetwork(boolean disableNetwork) {
        ((DisableNetworkEvent) payload).setDisableNetwork(disableNetwork);
    }
}
