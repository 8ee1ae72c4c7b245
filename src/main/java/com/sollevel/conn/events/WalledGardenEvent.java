/*
 * Reports a walled-garden condition with one of two payload types: an AmIOnEntriesEvent when a
 * policy URL map is given, otherwise a ConnectivityLostEvent.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.AmIOnEntriesEvent;
import com.sollevel.conn.event.ConnectivityLostEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.credentials.ConnectionTrigger;

public class WalledGardenEvent extends ConnectivityEvent {

    public WalledGardenEvent(ConnectionTrigger trigger, WifiNetwork ns, PolicyUrlMap urlMap) {
        super("WalledGardenEvent");
        payload = new AmIOnEntriesEvent(trigger, ns, urlMap);
    }
    /**
     * Omits the internet-connectivity-lost flag and uses ConnectivityLostEvent's two-argument
     * constructor.
     */
    public WalledGardenEvent(ConnectionTrigger trigger, WifiNetwork ns) {
        super("WalledGardenEvent");
        payload = new ConnectivityLostEvent(trigger, ns);
    }
    /**
     * Passes the caller's internet-connectivity-lost flag to ConnectivityLostEvent explicitly.
     */
    public WalledGardenEvent(boolean bInternetConnectivityLost, ConnectionTrigger trigger, WifiNetwork ns) {
        super("WalledGardenEvent");
        payload = new ConnectivityLostEvent(bInternetConnectivityLost, trigger, ns);
    }
}
