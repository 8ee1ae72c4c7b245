/*
 * Marks a finished logout, carrying only the trigger and network in a plain ConnectionEvent
 * payload named LogoutCompleteEvent.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.ConnectionEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;

public class LogoutCompleteEvent extends ConnectivityEvent {
    public LogoutCompleteEvent(ConnectionTrigger trigger, WifiNetwork ns)
    {
        super("LogoutCompleteEvent");
        payload = new ConnectionEvent(trigger, ns);
    }
}
