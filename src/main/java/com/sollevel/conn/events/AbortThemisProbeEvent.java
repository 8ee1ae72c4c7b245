/*
 * Signal-only connection event: besides its name, which repeats the simple class name, it gives
 * the state machine nothing to read.
 */
package com.sollevel.conn.events;

/**
 * Ends Themis probing and returns the connection manager to idle; it carries no payload.
 */
public class AbortThemisProbeEvent extends ConnectivityEvent {
    public AbortThemisProbeEvent() {
        super("AbortThemisProbeEvent");
    }
}
