/*
 * A state-machine event named "LookupEvt" whose payload is a StartPayload. It can be built either
 * from an HTTP response already received plus the start URL, or from a start URL and a
 * forwarded-protocol string. Both forms also carry the TLS protocols and the secure-login flag.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.StartPayload;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.statemachine.StateMachineEvent;

public class LookupEvt extends StateMachineEvent {

    public LookupEvt(HttpResponse2 theHttpResponse, String theStartURL, String[] tlsProtocols,
            boolean allowedInSecureLogin) {
        super("LookupEvt");
        this.payload = new StartPayload(theHttpResponse, theStartURL, tlsProtocols, allowedInSecureLogin);
    }

    public LookupEvt(String theStartURL, String theForwardProto, String[] tlsProtocols, boolean allowedInSecureLogin) {
        super("LookupEvt");
        this.payload = new StartPayload(theStartURL, theForwardProto, tlsProtocols, allowedInSecureLogin);
    }
}
