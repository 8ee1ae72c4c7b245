/*
 * Probe payload read by DisassociateState: the flag decides whether a SUCCESSFUL completion event
 * is broadcast, and the session id is passed into that event. Both fields are final.
 */
package com.sollevel.themis.probe.payload;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;

public class ThemisDonePayload extends ProbePayload {

    private final boolean sendThemisDone;

    private final String sessionId;

    public ThemisDonePayload(WifiNetwork probingNetwork, AuthMethod authMehtod, boolean isSendThemisDone,
            String sessionId) {
        super(probingNetwork, authMehtod);
        sendThemisDone = isSendThemisDone;
        this.sessionId = sessionId;
    }

    public boolean getIsSendThemisDone() {
        return sendThemisDone;
    }

    public String getSessionId() {
        return sessionId;
    }
}
