/*
 * On entry, reads the connection event payload, broadcasts LOGOUT_COMPLETED for its Wi-Fi network,
 * then posts a Wi-Fi disconnecting event that carries the same connection mode and network. A null
 * payload is logged, and then nothing is broadcast or posted.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.l.logging.ConnectionLogger;

/**
 * Connection state for completion of logout.
 */
public class LogoutDoneState extends BaseConnectionState 
{
    public LogoutDoneState (ConnectionManager stateMachine)
    {
    	super("LogoutDoneState", stateMachine);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // The payload type is the fully qualified event class, which is distinct from the imported
        // credentials ConnectionEvent used for the broadcast below.
        com.sollevel.conn.event.ConnectionEvent event = (com.sollevel.conn.event.ConnectionEvent)getPayload();
        if (event == null)
        {
            ConnectionLogger.e(label, "received null ConnectivityPayload during LogoutDoneState");
            return;
        }
        WifiNetwork wifiNetwork = (WifiNetwork)event.getNetwork();
        // The broadcast comes first, so observers hear of the completed logout before the
        // disconnecting event is posted.
        broadcastConnectionEvent(ConnectionEvent.LOGOUT_COMPLETED, wifiNetwork);
        processLogoutDone(event);
    }

    /**
     * Posts a Wi-Fi disconnecting event for the current network.
     */
    protected void processLogoutDone(com.sollevel.conn.event.ConnectionEvent event)
    {
        WifiNetwork wifiNetwork = (WifiNetwork) event.getNetwork();
        ConnectionTrigger connectionMode = event.getConnectionMode();
        WifiDisconnectingEvent wifiDisconnectingEvent = new WifiDisconnectingEvent(connectionMode, wifiNetwork);
        // The disconnecting event carries this state's accumulator onward with it.
        wifiDisconnectingEvent.setAccumulator(accumulator);
        super.postEvent(wifiDisconnectingEvent);
    }
}
