package com.sollevel.themis.probe.events;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.payload.ProbePayload;

/**
 * Event class built for start of network probing with ThemisProbeStateMachine
 */
public class StartAmiOnEvent extends StateMachineEvent
{
    public StartAmiOnEvent(WifiNetwork probingNetwork, AuthMethod method) {
        // Its payload holds only the network and method; results arrive in later events.
        super("StartAmiOnEvent");
        payload = new ProbePayload(probingNetwork, method);
    }
} // end class StartAmiOnEvent
