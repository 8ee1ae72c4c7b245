/*
 * Marks the Wi-Fi link as disconnected. On entry it posts LinkDisconnectDoneEvent at once,
 * carrying the network from its payload, so the machine moves straight on.
 */
package com.sollevel.conn.wlan.state;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.events.LinkDisconnectDoneEvent;
import com.sollevel.conn.wlan.payload.WifiNetworkPayload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * Defines a class to denote that we have disconnected at the Wifi level.
 *
 */
public class LinkDisconnectedState extends State
{

    public LinkDisconnectedState(StateMachine stateMachine)
    {
        super("LinkDisconnectedState", stateMachine);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        WifiNetwork wifiNetwork = null;
        // Any other payload type, or no payload, gives a null network in the posted event.
        if (getPayload() instanceof WifiNetworkPayload)
        {
    	  wifiNetwork = ((WifiNetworkPayload) getPayload()).getWifiNetwork();
        }
        postEvent(new LinkDisconnectDoneEvent(wifiNetwork));
        
    }

    @Override
    public void onExit()
    {
        super.onExit();
    }
}
