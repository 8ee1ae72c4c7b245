package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payload.WifiNetworkPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * This event starts the lookup for the given network.
 */
public class LookupEvt extends StateMachineEvent {

    /**
     * The ssid and ap are carried in a WifiNetworkPayload.
     */
    public LookupEvt(String ssid, String ap)
    {
        super("LookupEvt");
        payload = new WifiNetworkPayload(ssid, ap);
    }
}
