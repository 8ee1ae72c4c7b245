/*
 * Packs the probing network, the auth method and the am-i-on HTTP response and its ConfigEvent
 * result into an AmIOnPayload, which LoggingInState reads back in onEnter to choose and start the
 * login.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.conn.event.ConfigEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.payload.AmIOnPayload;

/**
 * Event class built for starting the probe login with ThemisProbeStateMachine
 */
public class StartLoginEvent extends StateMachineEvent
{
    public StartLoginEvent(WifiNetwork probingNetwork, AuthMethod method, HttpResponse2 amIOnResponse, ConfigEvent amIOnResult) {
        super("LoginEvent");
        payload = new AmIOnPayload(probingNetwork, method, amIOnResponse, amIOnResult);
    }
} // end class StartLoginEvent
