/*
 * Handles a failed connection attempt when the state is entered, driven by an association failure
 * or a pre-auth result. For an association failure it records the end time and status, broadcasts
 * a DEMOTE record, maps the failure reason to a ConnectionEvent and broadcasts it with a
 * CONNECTION_FAILED result. For client-initiated connections it may also remove or disable the
 * network config, and it finishes with a DISCONNECTED broadcast and a DisconnectDoneEvent. For a
 * pre-auth result it records the status, broadcasts PRE_AUTH_RESULT_ACTION, and then posts a
 * disconnect request or a walled garden event depending on the WifiAction. A null payload posts a
 * DisconnectDoneEvent with no network right away.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.event.AssociationFailureEvent;
import com.sollevel.conn.event.PreAuthResultEvent;
import com.sollevel.conn.failover.FailoverPolicy;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.WifiAction;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.Payload;
import com.sollevel.device.TimeUtils;

public class ConnectionFailedState extends BaseConnectionState
{
    public ConnectionFailedState(ConnectionManager sm)
    {
        super("ConnectionFailedState", sm);
    }

    /**
     * Writes only into the X8021 child of the "Authentication" accumulator, the one
     * setupAuthenticationAccumulator creates for 802.1x logins; if either level is absent nothing
     * is recorded, including the status.
     */
    private void recordAuthenticationEndTime(int reasonCode)
    {
        CompositeAccumulator authAccum = accumulator.getAccumulator("Authentication");

        if (authAccum != null)
        {
            CompositeAccumulator eap = authAccum.getAccumulator(AuthMethod.X8021.toString());

            if (eap != null)
            {

                // Integer.parseInt("0") yields 0, so status 0 and the failure code land in the EAP
                // child rather than the state's top-level accumulator.
                setConnectionStatus(eap, Integer.parseInt("0"), reasonCode);
                //treat the failure/incorrect auth code as login end time
                eap.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
                //Store current time in msec
                eap.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
            }
        }
    }

    private void handlePreAuthResult(PreAuthResultEvent preAuthEvent)
    {
        WifiAction preAuthResult = preAuthEvent.getPreAuthResult();
        WifiNetwork network =  (WifiNetwork) preAuthEvent.getNetwork();

        // Connections the OS started are only inherited by ConnectingState, which advances no
        // session id for them, so it is advanced here before baseSessionId is read.
        if(preAuthEvent.getConnectionMode() == ConnectionTrigger.OS_CONN)
        {
            // Increment session id here for OS connections
            connManager.incrementSessionId(network.getCurrentAuthRecord());
            String sessionId = connManager.getCurrentSessionId();
            getAccumulator().addLeafAccumulator(new LeafAccumulator("baseSessionId", sessionId));
        }
        // The same status 0 and code 23009 are recorded for every pre-auth result, whatever action
        // follows.
        super.setConnectionStatus(0, 23009);

        super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
        //Store current time in msec
        super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));

        // An action other than DISCONNECT or ASSOCIATE gets this broadcast but no follow-up event.
        broadcastConnectionEvent(ConnectionEvent.PRE_AUTH_RESULT_ACTION, preAuthEvent.getNetwork());

        // DISCONNECT first broadcasts a DISABLE record for the network and then requests a
        // disconnect; ASSOCIATE hands the network to walled garden handling instead.
        if(preAuthResult == WifiAction.DISCONNECT)
        {
            //Broadcast a Disconnect request
            recordConnectionEvent(network, ConnectionManager.SwitchType.DISABLE);
            postDisconnectRequest(preAuthEvent.getConnectionMode(), network);
        }
        else if (preAuthResult == WifiAction.ASSOCIATE)
        {
            postWalledGardenEvent(network, preAuthEvent.getConnectionMode());
        }
    }

    /**
     * Like postDisconnectRequest, attaches this state's accumulator so the data gathered here
     * travels with the posted event.
     */
    private void postWalledGardenEvent(WifiNetwork failedNetwork, ConnectionTrigger connMode)
    {
        WalledGardenEvent event = new WalledGardenEvent(connMode, failedNetwork);
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }

    private void postDisconnectRequest(ConnectionTrigger connMode, WifiNetwork failedNetwork)
    {
        DisconnectRequestEvent event = new DisconnectRequestEvent(connMode, failedNetwork);
        event.setAccumulator(accumulator);
        super.postEvent(event);

    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        ConnectionLogger.d(label, getName(), " enter");
        Payload payload = super.getPayload();
        // With no payload there is no network to report, so only a DisconnectDoneEvent with a null
        // network is posted.
        if (payload == null)
        {
            ConnectionLogger.e(label, "null payload during ConnectionFailedState, will send disconnect done");
            super.postEvent(new DisconnectDoneEvent(connManager.getConnectMode(), null));
            return;
        }

        if (payload instanceof AssociationFailureEvent)
        {
            processAssociationFailurePayload((AssociationFailureEvent) payload);
        }
        else if(payload instanceof PreAuthResultEvent)
        {
            handlePreAuthResult((PreAuthResultEvent) payload);
        }
        else
        {
            // Any other payload is only logged; no event is posted from this state.
            ConnectionLogger.e(label, "unknwon payload during ConnectionFailedState");
        }
    }
    
    protected void processAssociationFailurePayload(AssociationFailureEvent connAssoc)
    {
        // auth failure code
        int authReasonCode = connAssoc.getFailureCode();
        WifiNetwork failedNetwork = (WifiNetwork)connAssoc.getNetwork();
        ConnectionTrigger cMode = connAssoc.getConnectionMode();
        // End time and status are recorded before the DEMOTE record is broadcast.
        setAssociationFailedData(authReasonCode, failedNetwork);
        recordConnectionEvent(failedNetwork, ConnectionManager.SwitchType.DEMOTE);

        ConnectionEvent connEvt;
        // For example, FAILED_TO_OBTAIN_IP becomes IP_CONFIG_FAILED, and any reason not listed
        // falls to CONNECTION_FAILED.
        switch (connAssoc.getAssociationFailureReason())
        {
            case ASSOCIATION_FAILED:
                connEvt = ConnectionEvent.ASSOCIATION_FAILED;
                break;
                
            case FAILED_TO_OBTAIN_IP:
                connEvt = ConnectionEvent.IP_CONFIG_FAILED;
                break;

            case EAP_CERTIFICATE_FAILURE:
                connEvt = ConnectionEvent.CERTIFICATE_EXPIRED;
                break;

            case EAP_AUTHENTICATION_FAILURE:
                connEvt = ConnectionEvent.LOGIN_FAILED;
                break;

            case WIFI_KEY_INVALID:
                connEvt = ConnectionEvent.WIFI_KEY_INVALID;
                break;

            default:
                connEvt = ConnectionEvent.CONNECTION_FAILED;
                break;

        }

        // OS or uninitialized connections never had a session id assigned, so it is advanced
        // here, whatever the failure, before baseSessionId is read.
        if ((cMode == ConnectionTrigger.OS_CONN ) || (cMode == ConnectionTrigger.UNINITIALIZED))
        {
            connManager.incrementSessionId(failedNetwork.getCurrentAuthRecord());
            String sessionId = connManager.getCurrentSessionId();
            super.addLeafAccumulator(new LeafAccumulator("baseSessionId", sessionId));
        }

        if (connEvt == ConnectionEvent.LOGIN_FAILED)
        {
            ConnectionLogger.i(label, "login failed for 8021x ");
            final boolean autoAssignedCredentials;
            
            boolean credsFromAPI = connAssoc.IsCredFromApi();
            boolean userAllowedAutoAssignedCredentials = UserPreferences.getInstance(appContext).isAutoAssignedCredentials();

            // Auto-assigned credentials apply only when the user allows them and the failed
            // credentials did not come from the API; with the preference true and API credentials
            // true, the result is false.
            autoAssignedCredentials = userAllowedAutoAssignedCredentials && !credsFromAPI;

            broadcastConnectionEvent(connEvt, failedNetwork, authReasonCode,
                                     new FailoverPolicy(true, autoAssignedCredentials, null));
        }
        else
        {
            broadcastConnectionEvent(connEvt, failedNetwork, authReasonCode);
        }
        // The result event is always CONNECTION_FAILED, whatever specific event was broadcast just
        // before.
        broadcastConnectionResultEvent(ConnectionEvent.CONNECTION_FAILED, failedNetwork, authReasonCode);

        WifiStateMachine networkManager = super.getWifiSM();
        // Config cleanup happens only for client-initiated connections. When removal is allowed
        // the config is removed or disabled; otherwise only WIFI_KEY_INVALID disables the network,
        // and other failures leave it as it is. A null Wi-Fi state machine skips both.
        if (connManager.isClientInitiatedConnection())
        {
            if (connManager.removeNetworkConfigAllowed(failedNetwork))
            {
                if (networkManager != null)
                    networkManager.removeNetworkConfigOrDisable(failedNetwork);
            }
            else
            {
                // if the Wi-Fi key was invalid, disable the network
                if (connEvt == ConnectionEvent.WIFI_KEY_INVALID)
                {
                    if (networkManager != null)
                        networkManager.disableNetwork(failedNetwork);
                }
            }
        }

        // report the network as disconnected and signal that the disconnect is done
        broadcastConnectionEvent(ConnectionEvent.DISCONNECTED, failedNetwork, authReasonCode);
        // The DisconnectDoneEvent is posted last, after the DISCONNECTED broadcast. It takes
        // connManager.getConnectMode() rather than the trigger carried by the failure event.
        super.postEvent(new DisconnectDoneEvent(connManager.getConnectMode(), failedNetwork));
    }

    /**
     * 802.1x failures go only into the EAP child accumulator. Other networks get end time and
     * status on the state's accumulator, and may be flagged as a possible false positive when they
     * support authentication and were blacklisted in pre-auth.
     */
    protected void setAssociationFailedData(int authReasonCode, WifiNetwork failedNetwork)
    {
        if (failedNetwork.getAccessType() == AuthMethod.X8021)
        {
            recordAuthenticationEndTime(authReasonCode);
        }
        else
        {
            String connectionEndTime = TimeUtils.getCurrentTime();
            super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", connectionEndTime));
            //Store current time in msec
            super.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
            super.setConnectionStatus(Integer.parseInt("0"),authReasonCode);
            super.evaluatePossibleFalsePositive(failedNetwork);
        }
    }
}
