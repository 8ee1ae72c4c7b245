/*
 * Signals a finished disconnect by wrapping the trigger and ConnectionInfo in a
 * DisableNetworkEvent, using its ConnectionInfo overload rather than a WifiNetwork.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.ConnectionInfo;
import com.sollevel.conn.event.DisableNetworkEvent;
import com.sollevel.credentials.ConnectionTrigger;

public class DisconnectDoneEvent extends ConnectivityEvent
{
    public DisconnectDoneEvent(ConnectionTrigger trigger, ConnectionInfo info)
    {
        super("DisconnectDoneEvent");
        payload = new DisableNetworkEvent(trigger, info);
    }
}
