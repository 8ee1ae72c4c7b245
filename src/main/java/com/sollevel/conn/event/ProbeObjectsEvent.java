/*
 * Payload holding an ordered set of probe candidates that is copied from the caller's set at
 * construction.
 */
package com.sollevel.conn.event;

import com.sollevel.statemachine.Payload;
import com.sollevel.themis.probe.ProbeCandidate;

import java.util.LinkedHashSet;

public class ProbeObjectsEvent extends Payload{
	private LinkedHashSet<ProbeCandidate> probeObjects = new LinkedHashSet<>();

	public ProbeObjectsEvent(LinkedHashSet<ProbeCandidate> probeObjects) {
		// Copying keeps the caller's iteration order; a null argument makes addAll throw
		// NullPointerException.
		this.probeObjects.addAll(probeObjects);
	}

	/**
	 * Returns the internal set itself, so changes made through it alter this event.
	 */
	public LinkedHashSet<ProbeCandidate> getProbeObjects() {
		return probeObjects;
	}
}
