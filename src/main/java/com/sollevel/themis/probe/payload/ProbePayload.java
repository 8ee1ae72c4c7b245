/*
 * Base payload for probe states, holding the probed Wi-Fi network and auth method. AmIOnState
 * casts its payload to this type to read both values when it posts follow-up events.
 */
package com.sollevel.themis.probe.payload;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.statemachine.Payload;

public class ProbePayload extends Payload {

    private WifiNetwork probingNetwork;
    private AuthMethod authMethod;

    public ProbePayload(WifiNetwork probingNetwork, AuthMethod authMethod) {
        super();
        this.probingNetwork = probingNetwork;
        this.authMethod = authMethod;
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public WifiNetwork getProbingNetwork() {
        return probingNetwork;
    }
}
