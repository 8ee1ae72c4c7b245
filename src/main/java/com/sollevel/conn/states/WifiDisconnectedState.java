/*
 * Last step of a Wi-Fi disconnect. On entry it takes the DisableNetworkEvent payload, releases the
 * full-power lock for forced connections, and resets the network's auth record iteration. It then
 * broadcasts the disconnected status through three events and finally posts a DisconnectDoneEvent.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.event.DisableNetworkEvent;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.ConnectivityState;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.l.logging.ConnectionLogger;

/**
 * This state represents that Wifi has been disconnected. The state machine will 
 * move to a terminating state on receiving a DisconnectDoneEvent from this state
 */
public class WifiDisconnectedState extends BaseConnectionState
{

    public WifiDisconnectedState (ConnectionManager connMgr)
    {
        super("WifiDisconnectedState", connMgr);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionLogger.debug(label, getName(), " enter");
        
        DisableNetworkEvent event = (DisableNetworkEvent)getPayload();
        
        // With no payload there is no network to report, but a DisconnectDoneEvent with a null
        // network is still posted so the machine can move on instead of stalling here.
        if (event == null)
        {
            ConnectionLogger.error(label, "received null payload instance during wifi disconnected state");
            super.postEvent(new DisconnectDoneEvent(connManager.getConnectMode(), null));            
            return;
        }
        processDisconnected(event);
    }
    
    protected void processDisconnected (DisableNetworkEvent event)
    {
        WifiNetwork network = (WifiNetwork) event.getNetwork();

        // if full power mode was requested then make sure to release here 
        if (connManager.getConnectMode() == ConnectionTrigger.FORCED_CONN)
        {
            // The full-power lock is released only when the connection mode is FORCED_CONN.
            getWifiSM().releaseLock(WifiStateMachine.LockType.WIFI_FULLPOWER_LOCK);
        }
        network.resetAuthRecordIteration();
        
        broadcastConnectionEvent(ConnectionEvent.DISCONNECTED, network);
        
        // Together with the connection event, an OMConnectivityEvent tagged "wifi" and a
        // connection result with code 0 are broadcast. All of these go out before the
        // DisconnectDoneEvent is posted.
        ConnectivityState state = ConnectivityState.DISCONNECTED;
        OMConnectivityEvent omEvent = new OMConnectivityEvent(state, "wifi");
        EventCenter.getInstance().broadcast(omEvent);

        broadcastConnectionResultEvent(ConnectionEvent.DISCONNECTED, network, 0);
        DisconnectDoneEvent done = new DisconnectDoneEvent(connManager.getConnectMode(), network);

        super.postEvent(done);
    }

}
