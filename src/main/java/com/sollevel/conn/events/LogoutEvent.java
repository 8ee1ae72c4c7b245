/*
 * Requests a logout, packing the auth method, trigger and network into an AuthMethodEvent payload
 * under the name LogoutEvent.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.AuthMethodEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionTrigger;

public class LogoutEvent extends ConnectivityEvent {
	public LogoutEvent(AuthMethod auth, ConnectionTrigger trigger, WifiNetwork ns)
    {
        super("LogoutEvent");
        payload = new AuthMethodEvent(auth, trigger, ns);
    }
}
