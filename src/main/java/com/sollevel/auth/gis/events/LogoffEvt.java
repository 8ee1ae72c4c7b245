/*
 * A state-machine event named "LogoffEvt" whose payload is a LogoutPayload built from the logoff
 * URL and the allowed TLS protocols.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.LogoutPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class LogoffEvt extends StateMachineEvent {

    public LogoffEvt(String theLogoffURL, String[] tlsProtocols) {
        super("LogoffEvt");
        this.payload = new LogoutPayload(theLogoffURL, tlsProtocols);
    }
}
