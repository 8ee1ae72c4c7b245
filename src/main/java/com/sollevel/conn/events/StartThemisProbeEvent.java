/*
 * Hands a queue of probe candidates to a ProbeObjectsEvent payload; the LinkedHashSet keeps
 * insertion order and drops duplicate candidates.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.ProbeObjectsEvent;
import com.sollevel.themis.probe.ProbeCandidate;

import java.util.LinkedHashSet;

public class StartThemisProbeEvent extends ConnectivityEvent {
    public StartThemisProbeEvent(LinkedHashSet<ProbeCandidate> probeQueue) {
        super("StartThemisProbeEvent");
        payload = new ProbeObjectsEvent(probeQueue);
    }
}
