/*
 * Builds a connectivity event named AmIOnFailureEvent whose payload is a ConnectionEvent holding
 * the trigger and Wi-Fi network.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.ConnectionEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;

public class AmIOnFailureEvent extends ConnectivityEvent
{
    public AmIOnFailureEvent(ConnectionTrigger trigger, WifiNetwork wifiNetwork)
    {
        super("AmIOnFailureEvent");
        payload = new ConnectionEvent(trigger, wifiNetwork);
    }
}
