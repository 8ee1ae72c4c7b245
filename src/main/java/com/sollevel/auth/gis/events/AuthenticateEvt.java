/*
 * A state-machine event named "AuthenticateEvt" whose inherited payload is a LoginPayload built
 * from the user name, password, originating server, TLS protocol list and secure-login flag.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class AuthenticateEvt extends StateMachineEvent {
    public AuthenticateEvt(String theUserName, String thePassword, String theOriginatingServer,
                           String[] tlsProtocols, boolean allowedInSecureLogin) {
        super("AuthenticateEvt");
        this.payload = new LoginPayload(theUserName, thePassword, theOriginatingServer,
                tlsProtocols, allowedInSecureLogin);
    }
}
