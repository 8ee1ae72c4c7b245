/*
 * Prepares an AmIOn check by building an AmIOnEntriesEvent from trigger, network and policy URL
 * map; the entries can be supplied later through the setter.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.AmIOnEntriesEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.AmIOnEntry;

import java.util.List;

public class PreAmIonEvent extends ConnectivityEvent {
    public PreAmIonEvent(ConnectionTrigger trigger, WifiNetwork ns, PolicyUrlMap urlMap) {
        super("PreAmIonEvent");
        payload = new AmIOnEntriesEvent(trigger, ns, urlMap);
    }

    /**
     * Builds the same payload but passes generatePayload through to the four-argument
     * AmIOnEntriesEvent constructor.
     */
    public PreAmIonEvent(ConnectionTrigger trigger, WifiNetwork ns, PolicyUrlMap urlMap, boolean generatePayload) {
        super("PreAmIonEvent");
        payload = new AmIOnEntriesEvent(trigger, ns, urlMap, generatePayload);
    }

    /**
     * Replaces the payload's entries; the cast holds whichever constructor ran, since both build
     * an AmIOnEntriesEvent.
     */
    public void setAmIOnConfig(List<AmIOnEntry> amIOnConfig) {
        ((AmIOnEntriesEvent) payload).setAmIOnEntries(amIOnConfig);
    }
    
}
