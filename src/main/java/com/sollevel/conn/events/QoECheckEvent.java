/*
 * Carries a QoE check: the status code, trigger, auth method, network and captive portal state are
 * wrapped in a ConnectionStatusEvent payload named QoECheckEvent.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.event.ConnectionStatusEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.CaptivePortalState;
import com.sollevel.credentials.ConnectionTrigger;

public class QoECheckEvent  extends ConnectivityEvent {

    public QoECheckEvent(int connectionStatusCode, ConnectionTrigger trigger, AuthMethod authMethod, WifiNetwork network, CaptivePortalState portalState) {
        super("QoECheckEvent");
        payload = new ConnectionStatusEvent(connectionStatusCode, trigger, authMethod, network, portalState);
    }
}
