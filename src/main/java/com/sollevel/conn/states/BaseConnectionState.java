package com.sollevel.conn.states;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.AuthRecord;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.conn.ConnectionInfo;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.NetworkTransport;
import com.sollevel.conn.event.DisableNetworkEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMISEELAuthEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.State;
import com.sollevel.device.DozeUtil;
import com.sollevel.device.StringUtils;

// Helps the implementing classes to communicate their class(state) names easily across the events.
/**
 * State classes that would like to send an OMConnectionEvent can derive from this logical parent.
 */
public abstract class BaseConnectionState extends State
{

    /**
     * The same object as the ConnectionManager passed to the constructor, kept with its concrete
     * type.
     */
    ConnectionManager connManager;

    public BaseConnectionState(String label, ConnectionManager sm)
    {
        super(label, sm);
        connManager = sm;
    }

    protected static final void recordConnectionEvent(WifiNetwork bestExcl, ConnectionManager.SwitchType st)
    {
        OMRecordConnectionEvent recordEvt = new OMRecordConnectionEvent(bestExcl, st, null);
        EventCenter.getInstance().broadcast(recordEvt);
    }
    //Broadcast a connection status interface call
    void broadcastConnectionStatus(ConnectionEvent connStatus, ConnectionInfo network, int connErrorCode, Object extraData)
    {
        ConnectionTrigger connMode = connManager.getConnectMode();
        // The status is stored on the network before the event is built, so listeners reading the
        // network see the new status.
        network.setConnectionStatus(connStatus);
        OMConnectionEvent connectionSdkEvent = new OMConnectionEvent(connStatus, network, connMode, connErrorCode, getAccumulator(), connManager.getCurrentSessionId(), extraData);
        // Status events are delivered on the main thread, while result and record events use plain
        // broadcast.
        EventCenter.getInstance().broadcastOnMainThread(connectionSdkEvent);
    }

    boolean isDeviceDozing()
    {
        return DozeUtil.isDozing(appContext);
    }

    boolean isUserOrAutoConnect(ConnectionTrigger connectionMode)
    {
        // UNINITIALIZED and OS_CONN count as neither user nor auto connections.
        return (connectionMode == ConnectionTrigger.AUTO_CONN || connectionMode == ConnectionTrigger.USER_CONN || connectionMode == ConnectionTrigger.FORCED_CONN);
    }

    boolean hasInflightStatusUrl(PolicyUrlMap policyUrlMap)
    {
        return policyUrlMap != null && policyUrlMap.isInflightStatusUrlExists();        
    }
    //Broadcast a connection result interface call
    void broadcastConnectionResultInternal(ConnectionEvent connStatus, ConnectionInfo network, int connErrorCode, Object extraData)
    {
        ConnectionTrigger connMode = connManager.getConnectMode();
        OMConnectionResultEvent connectionSdkEvent = new OMConnectionResultEvent(connStatus, network, connMode, connErrorCode, getAccumulator(), connManager.getCurrentSessionId(), extraData);

        EventCenter.getInstance().broadcast(connectionSdkEvent);
    }
    
    boolean isStandByMode()
    {
        return DozeUtil.isStandByMode(appContext);
    }
    
     // Helps the implementing classes to not create new private classes as a
    // wrapper. Convenience functions follow.
    /**
     * Helper method to create and broadcast a OMConnectionEvent. This allows derived classes to not create
     * private classes for parsing and extracting the event. Convenience methods for creating a
     * OMConnectionEvent follow
     *
     * @param connStatus ConnectionEvent type
     * @param network The network under consideration
     */
    protected final void broadcastConnectionEvent(ConnectionEvent connStatus, ConnectionInfo network)
    {
        broadcastConnectionStatus(connStatus, network, 0, null);
    }

    protected final void broadcastConnectionEvent(ConnectionEvent connStatus, ConnectionInfo network, int connErrorCode)
    {
        broadcastConnectionStatus(connStatus, network, connErrorCode, null);
    }
    protected final void broadcastConnectionEvent(ConnectionEvent connStatus, ConnectionInfo network, int connErrorCode, Object extraData)
    {
        broadcastConnectionStatus(connStatus, network, connErrorCode, extraData);
    }

    protected final void broadcastConnectionResultEvent(ConnectionEvent connStatus, ConnectionInfo network, int connErrorCode)
    {
        broadcastConnectionResultInternal(connStatus, network, connErrorCode, null);
    }
    protected final void broadcastISeelAuthEvent(String authToken, String uuid, boolean isSuccess)
    {
        OMISEELAuthEvent event = new OMISEELAuthEvent(authToken, uuid, isSuccess);
        EventCenter.getInstance().broadcast(event);
    }


    /***
     * If the network supports authentication and was blacklisted in pre-auth, flag it as a
     * possible false positive disconnect.
     *
     * @param network
     */
    public void evaluatePossibleFalsePositive(WifiNetwork network)
    {
        if (!network.supportsAuthentication())
        {
            return;
        }
        // add flags for possible false positive locations
        // blacklisted in preauth is false positive
        if (network.isBlackListedInPreAuth())
        {
            // this is a possible false positive disconnect
            network.setSendFalsePositiveRecord(true);
            // Marks the location class and reason code for a network that was blacklisted during
            // pre-auth.
            setPossibleFalsePositiveCode(20100, 20104);
        }
    }

    public void execute(Runnable r)
    {
        connManager.execute(r);
    }

    //method to get NetworkTransport object when needed
    protected final NetworkTransport getNetworkTransportHelper()
    {
        return NetworkTransport.getInstance(appContext);
    }

    // convenience method from ConnectionManager Object
    protected final WifiStateMachine getWifiSM()
    {
        return connManager.getWifiSM();
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        printNetworkProperties();
    }
    
    // logs the properties of the payload's network
    public final void printNetworkProperties()
    {
        // Errors are caught here because this is only logging, so a bad network or payload cannot
        // stop the state from being entered.
        try
        {
            Payload payload = getPayload();
            if (payload == null)
                return;
            ConnectionInfo network;
            if (payload instanceof com.sollevel.conn.event.ConnectionEvent)
            {
                network = ((com.sollevel.conn.event.ConnectionEvent)payload).getNetwork();
            }
            else if (payload instanceof DisableNetworkEvent)
            {
                network = ((DisableNetworkEvent)payload).getNetwork();
            }
            else
                return;

            if (network == null)
            {
                ConnectionLogger.e(label, "cannot print network properties - network instance is null");
                return;
            }
            // The hash code is printed in hex so that the same network instance can be matched
            // across states.
            ConnectionLogger.i(label, new Object[] {String.format("network properties: %s instance=%x", network.toString(), network.hashCode())});
        } catch (Exception ex)
        {
            ConnectionLogger.e(label, "error while printing network properties");
            ConnectionLogger.e(label, ex.getMessage());
        }
    }

    
    /**
     * Stores the connection status and status code into the state's accumulator.
     *
     * @param connStatus
     * @param connStatusCode
     */
    protected void setConnectionStatus(int connStatus, int connStatusCode)
    {
        setConnectionStatus(super.getAccumulator(), connStatus, connStatusCode);
    }

    /**
     * Stores the connection status and status code into the given accumulator.
     *
     * @param accum
     * @param connStatus
     * @param connStatusCode
     */
    protected void setConnectionStatus(CompositeAccumulator accum, int connStatus, int connStatusCode)
    {
        // A null accumulator is skipped and nothing is stored.
        if (accum != null)
        {
            accum.addLeafAccumulator(new LeafAccumulator("connectionStatus", Integer.toString(connStatus)));
            accum.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", Integer.toString(connStatusCode)));
        }
    }

    /**
     * Register the location class and reason code for a possible false positive disconnect.
     *
     * @param locClass
     * @param reasonCode
     */
    protected void setPossibleFalsePositiveCode(int locClass, int reasonCode)
    {
        super.addLeafAccumulator(new LeafAccumulator("locClass", Integer.toString(locClass)));
        super.addLeafAccumulator(new LeafAccumulator("conn_fp_reasoncode", Integer.toString(reasonCode)));
    }

    /**
     * Creates an accumulator at this level of the tree for the login and captures
     * start time in epoch time
     *
     * @param nai
     * @param sessionId
     */
    public CompositeAccumulator setupAuthenticationAccumulator(AuthRecord auth, String nai, String sessionId)
    {
        CompositeAccumulator authAccumulator = getAccumulator();

        // An existing Authentication node is reused so that repeated logins share one parent.
        CompositeAccumulator authenticationAccum = authAccumulator.getAccumulator("Authentication");

        if (authenticationAccum == null)
            authenticationAccum = new CompositeAccumulator("Authentication");

        // Without an auth record the method is Other, and no directoryId, accessProcedure or
        // authMethod leaves are added.
        AuthMethod authMethod = AuthMethod.Other;
        if (auth != null)
        {
            authMethod = auth.getAuthMethod();
        }

        String authMethodName = authMethod.toString();
        CompositeAccumulator login = new CompositeAccumulator(authMethodName);

        authenticationAccum.addAccumulator(login);
        authAccumulator.addAccumulator(authenticationAccum);

        //Store current time in msec
        login.addLeafAccumulator(new LeafAccumulator("loginStartTimeMillis", Long.toString(System.currentTimeMillis())));
        login.addLeafAccumulator(new LeafAccumulator("NAIString", nai));
        if (auth != null)
        {
            login.addLeafAccumulator(new LeafAccumulator("directoryId", auth.getDirId()));
        }
        login.addLeafAccumulator(new LeafAccumulator("sessionId", sessionId));

        if (auth != null && auth.getNwRecord() != null)
        {
            String authMethodStr = auth.getNwRecord().getAuthMethod();
            if (!StringUtils.isNullOrEmpty(authMethodStr))
                authMethodName = authMethodStr;
            // For 802.1X the authMethod leaf is the enum name, and accessProcedure becomes the EAP
            // protocol when an EAP config exists.
            if (authMethod == AuthMethod.X8021)
            {
                WifiNetworkRecord.EapConfig eapConfig = auth.getNwRecord().getEapConfig();
                authMethodName = authMethod.toString();
                if (eapConfig != null)
                    authMethodStr = eapConfig.getProtocol();
            }
            // This may be null or empty when the record has no auth method and no EAP protocol
            // replaced it.
            login.addLeafAccumulator(new LeafAccumulator("accessProcedure", authMethodStr));
            login.addLeafAccumulator(new LeafAccumulator("authMethod", authMethodName));
        }
        return login;
    }
}
