/*
 * A state that waits for a Wi-Fi link disconnect. Entry and exit only defer to State. On timeout
 * it logs an error and posts LinkDisconnectedEvent itself, so the machine leaves this state as if
 * the disconnect had happened.
 */
package com.sollevel.conn.wlan.state;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.payload.WifiNetworkPayload;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

/**
 * A state which can be subclassed to wait for Wifi link disconnect event.
 *
 */
public class LinkDisconnectingState extends State
{
    public LinkDisconnectingState(StateMachine stateMachine)
    {
        super("LinkDisconnectingState", stateMachine);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
    }

    @Override
    public void onExit()
    {
        super.onExit();
    }

    @Override
    public void onTimeout()
    {
    	super.onTimeout();
		ConnectionLogger.error(label, "timeout for LinkDisconnectingState state, posting Disconnected");
		// The payload is cast without a type check, so it must be a WifiNetworkPayload when the
		// timeout fires.
		WifiNetwork wifiNetwork = ((WifiNetworkPayload)super.getPayload()).getWifiNetwork();
		super.postEvent(new LinkDisconnectedEvent(wifiNetwork));
    }

}
