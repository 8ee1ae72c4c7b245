/*
 * Reports a Wi-Fi connection by wrapping reason, trigger, auth method, network, portal state and
 * an arbitrary extra object in a ConnectSuccessEvent payload.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.ConnectSuccessEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.CaptivePortalState;
import com.sollevel.credentials.ConnectionTrigger;

public class WifiConnectedEvent extends ConnectivityEvent {
    public WifiConnectedEvent(int reason,
                              ConnectionTrigger trigger,
                              AuthMethod authMethod,
                              WifiNetwork ns,
                              CaptivePortalState portalState,
                              Object payload)
    {
        super("WifiConnectedEvent");
        // The parameter named payload shadows the inherited field, so this.payload is needed to
        // assign the field, while the bare name passes the parameter in.
        this.payload = new ConnectSuccessEvent(reason, trigger, authMethod,
                                    ns, portalState, payload);
    }
}
