/*
 * Starts a Wi-Fi disconnect and makes sure a WifiDisconnectedEvent follows. A DisableNetworkEvent
 * payload triggers disconnectWifi, which either removes the network config or disconnects, and the
 * state then waits. If no disconnected event arrives before the timeout, onTimeout posts one built
 * from the same payload. A WifiNetworkPayload skips the disconnect and posts the disconnected
 * event at once, using the connection mode held by the ConnectionManager.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.event.DisableNetworkEvent;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.conn.wlan.payload.WifiNetworkPayload;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.Payload;

/**
 * This state represents that device is disconnecting from a wifi network.
 * 
 * This state is a timeout state. In case a disconnected event is not received
 * during this state, the time out mechanism will be utilized to generate a
 * disconnected event, so that the process continues normally.
 */
public class WifiDisconnectingState extends BaseConnectionState
{
    public WifiDisconnectingState (ConnectionManager connMgr)
    {
        super("WifiDisconnectingState", connMgr);
    }

    /**
     *
     * @param event disable network event
     */
    private void disconnectWifi(DisableNetworkEvent event)
    {
        WifiStateMachine wifiSM = super.getWifiSM();
        WifiNetwork network = (WifiNetwork)event.getNetwork();
        broadcastConnectionEvent(ConnectionEvent.DISCONNECTING, network);
        // remove the network config when connected or connecting and allowed,
        // otherwise just disconnect
        if (wifiSM.isConnectedOrConnecting() &&
            connManager.removeNetworkConfigAllowed(network))
        {
            // Config removal is attempted only when the radio is connected or connecting and the
            // ConnectionManager allows removal for this network; otherwise a plain disconnect is
            // issued.
            wifiSM.removeNetworkConfigOrDisable(network);
        }
        else
        {
            ConnectionLogger.info(label, "disconnecting from current network");
            wifiSM.disconnect();
        }        

        // Disabling runs after either branch, whenever the event asks for it.
        if (event.disablenetwork())
            wifiSM.disableNetwork(network);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionLogger.debug(label, getName(), " enter");
        
        Payload payload = super.getPayload();             
        if (payload == null)
        {
            ConnectionLogger.error(label, "received null payload during disconnection start");
            // Returns with nothing posted; the timeout path also returns on a null payload, so no
            // disconnected event comes from this state.
            return;
        }
  
        if (payload instanceof DisableNetworkEvent)
        {
            disconnectWifi((DisableNetworkEvent)payload);
        }
        else if (payload instanceof WifiNetworkPayload)
        {
            ConnectionLogger.info(label, "received WifiLinkPayload for WifiDisconnectingState, will get connection mode from ConnMgr");
            sendWifiDisconnectedEvent(((WifiNetworkPayload)payload).getWifiNetwork(), connManager.getConnectMode());
        }
        else
        {
            ConnectionLogger.error(label, String.format(
                    "received unknown payload %s during connection initiation",
                    payload.getClass().getSimpleName()));
        }
    }

    @Override
    public void onTimeout()
    {
        super.onTimeout();
        Payload payload = super.getPayload();             
        if (payload == null)
        {
            ConnectionLogger.error(label, "received null payload during disconnection start");
            return;
        }
  
        // Only a DisableNetworkEvent payload gets a synthesized event here, because a
        // WifiNetworkPayload already posted its event on entry.
        if (payload instanceof DisableNetworkEvent)
        {
            sendWifiDisconnectedEvent(
                    (WifiNetwork)((DisableNetworkEvent)payload).getNetwork(),
                    connManager.getConnectMode());
        }        
    }
    
    protected void sendWifiDisconnectedEvent (WifiNetwork network, ConnectionTrigger connectionMode)
    {
        WifiDisconnectedEvent event = new WifiDisconnectedEvent(network, connectionMode);        
        // The state's accumulator travels with the event.
        event.setAccumulator(accumulator);      
        super.postEvent(event);
    }

}
