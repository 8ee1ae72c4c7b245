/*
 * Base for Wi-Fi link events: each one carries its label and wraps the given WifiNetwork in a
 * WifiNetworkPayload.
 */
package com.sollevel.conn.wlan.events;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.payload.WifiNetworkPayload;
import com.sollevel.statemachine.StateMachineEvent;

public abstract class WifiLinkEvent extends StateMachineEvent
{

    public WifiLinkEvent(String label, WifiNetwork wifiNetwork)
    {
        super(label);
        payload = new WifiNetworkPayload(wifiNetwork);
    }

}
