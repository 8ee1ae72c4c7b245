/*
 * Completes a successful Wi-Fi connection from a ConnectSuccessEvent payload. For OS or
 * uninitialized triggers that succeeded through the walled garden or AmIOn, it first advances the
 * session id. It records the status code and end times in the accounting data, including the
 * 802.1X sub-accumulator for code 21050. It then broadcasts the connected, connection-result, POI
 * and ONLINE connectivity events and records the connection as a PROMOTE switch. A null payload is
 * logged and nothing else happens.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.event.ConnectSuccessEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.CaptivePortalState;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.ConnectivityState;
import com.sollevel.device.TimeUtils;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectivityEvent;

public class WifiConnectedState extends BaseConnectionState
{

    public WifiConnectedState(ConnectionManager connectionManager)
    {
        super("WifiConnectedState", connectionManager);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        // A payload of another type makes this cast throw. Only null is handled below.
        ConnectSuccessEvent connectSuccessEvent = (ConnectSuccessEvent) super.getPayload();
        if(connectSuccessEvent == null)
        {
            ConnectionLogger.e(label, "received null payload in wificonnected state");
            return;
        }
        processConnected(connectSuccessEvent);
    }

    protected void processConnected(ConnectSuccessEvent connectSuccessEvent)
    {
        final WifiNetwork network = (WifiNetwork)connectSuccessEvent.getNetwork();
        ConnectionTrigger connectionMode = connectSuccessEvent.getConnectionMode();

        // Increment the session id for OS or uninitialized connections that
        // succeeded through walled garden or AmIOn
        if((connectionMode == ConnectionTrigger.OS_CONN || connectionMode == ConnectionTrigger.UNINITIALIZED) &&
                (connectSuccessEvent.getConnectSuccessReason() == CaptivePortalState.WALLED_GARDEN ||
                connectSuccessEvent.getConnectSuccessReason() == CaptivePortalState.AM_I_ON))
        {
          ConnectionLogger.i(label, "Incrementing SessionID for ", connectionMode, " because ConnectSuccessReason is ", connectSuccessEvent.getConnectSuccessReason());            
          // The session id is advanced before the baseSessionId leaf is stored, so the leaf holds
          // the new id.
          connManager.incrementSessionId(null);
          LeafAccumulator accumulator = new LeafAccumulator("baseSessionId",
                  connManager.getCurrentSessionId());
          super.addLeafAccumulator(accumulator);
        }
        
        final int connectSuccessStatusCode = connectSuccessEvent.getConnectionStatusCode();
        // Only code 21050 also updates the X8021 accumulator under Authentication. If either
        // accumulator is missing, that step is skipped without error.
        if (connectSuccessStatusCode == 21050)
        {
            final CompositeAccumulator authAccumulator =
                super.getAccumulator().getAccumulator("Authentication");
            if (authAccumulator != null)
            {
                final CompositeAccumulator eapAccumulator =
                    authAccumulator.getAccumulator(AuthMethod.X8021.toString());
                if (eapAccumulator != null)
                {
                    super.setConnectionStatus(eapAccumulator, 1, connectSuccessStatusCode);
                    eapAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime",
                            TimeUtils.getCurrentTime()));
                    eapAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis",
                            Long.toString(System.currentTimeMillis())));
                }
            }
        }

        // The payload's extra object is passed unchanged as the last argument of the CONNECTED
        // broadcast.
        Object extra = connectSuccessEvent.getExtra();
        // The top-level accumulator receives the status and end times for every status code,
        // including 21050.
        super.setConnectionStatus(1, connectSuccessStatusCode);
        super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
        super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis",
                Long.toString(System.currentTimeMillis())));

        // The broadcasts come after the accounting updates, so listeners see the finished
        // accumulator.
        broadcastConnectionEvent(ConnectionEvent.CONNECTED, network, connectSuccessStatusCode, extra);
        broadcastConnectionResultEvent(com.sollevel.credentials.ConnectionEvent.CONNECTED, network, connectSuccessStatusCode);
        connManager.broadcastPoiUpdateEvent(network);
        EventCenter.getInstance().broadcast(new OMConnectivityEvent(ConnectivityState.ONLINE, "wifi"));
        // The connection is recorded as a PROMOTE switch after all broadcasts are sent.
        recordConnectionEvent(network, ConnectionManager.SwitchType.PROMOTE);
    }

}
