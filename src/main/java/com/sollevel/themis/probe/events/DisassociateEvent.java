package com.sollevel.themis.probe.events;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.payload.ThemisDonePayload;

/**
 * Event class built for disassociation after probing network candidate
 * with ThemisProbeStateMachine
 */
public class DisassociateEvent extends StateMachineEvent
{
    /**
     * Wraps the probe outcome in a ThemisDonePayload; note that payload takes success before
     * sessionId, the reverse of this constructor.
     */
    public DisassociateEvent(WifiNetwork probingNetwork, AuthMethod method, String sessionId, boolean success) {
        super("themis.probe.DisassociateEvent"); // tag

        // initialize payload
        payload = new ThemisDonePayload(probingNetwork, method, success, sessionId);
    }

    public DisassociateEvent(WifiNetwork probingNetwork, AuthMethod method, boolean success) {
        // For callers with no session id; an empty string is passed on.
        this(probingNetwork, method, "", success);
    }

} // end class DisassociateEvent
