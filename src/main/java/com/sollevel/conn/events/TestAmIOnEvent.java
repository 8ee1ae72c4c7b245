/*
 * Asks for an AmIOn URL test: the entry list, trigger and network go into an AmIOnUrlListEvent
 * payload, whose auto-redirect flag and timeout can be changed afterwards.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.AmIOnUrlListEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.policy.TimeoutPolicy;

import java.util.List;

public class TestAmIOnEvent extends ConnectivityEvent {

    /**
     * Defaults autoRedirectEnabled to false by delegating to the four-argument constructor.
     */
    public TestAmIOnEvent(List<AmIOnEntry> uuList, ConnectionTrigger trig, WifiNetwork ns)
    {
        this(uuList, trig, ns, false);
    }

    public TestAmIOnEvent(List<AmIOnEntry> uuList, ConnectionTrigger trig, WifiNetwork ns, boolean autoRedirectEnabled)
    {
        super("TestAmIOnEvent");
        payload = new AmIOnUrlListEvent(uuList, trig, ns, autoRedirectEnabled);
    }

    public void setAutoRedirectEnabled(boolean autoRedirectEnabled) {
        ((AmIOnUrlListEvent) payload).setAutoRedirectEnabled(autoRedirectEnabled);
    }

    /**
     * Takes a single TimeoutEntry rather than a whole TimeoutPolicy and stores it as the payload's
     * timeout.
     */
    public void setTimeoutPolicy(TimeoutPolicy.TimeoutEntry timeoutEntry) {
        ((AmIOnUrlListEvent) payload).setTimeout(timeoutEntry);
    }
}
