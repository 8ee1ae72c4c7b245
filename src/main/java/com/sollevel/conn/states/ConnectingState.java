/*
 * Starts a Wi-Fi connection when the state is entered, or only reports one that the OS already
 * began. For a CredentialsEvent payload it advances the session id, fills the accumulator with
 * connecting data and broadcasts LINK_CONNECTING. It then checks the 802.1x CA certificate and
 * either posts a ConnectionFailedEvent or hands the network and credentials to the Wi-Fi state
 * machine. For 802.1x networks the credentials are rebuilt from the NAI and password that the
 * connection manager writes into a map, and an authentication accumulator is opened so login time
 * is measured from that point. A WifiNetworkPayload only leads to the connecting broadcast, with
 * OS_CONN as the trigger.
 */
package com.sollevel.conn.states;

import android.content.Context;

import com.sollevel.auth.AuthRecord;
import com.sollevel.cert.CertKey;
import com.sollevel.cert.CertificateManager;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.event.CredentialsEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.conn.wlan.payload.WifiNetworkPayload;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectFailure;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.Payload;
import com.sollevel.device.StringUtils;

import java.util.HashMap;

public class ConnectingState extends BaseConnectionState
{

    public ConnectingState(ConnectionManager sm)
    {
        super("ConnectingState", sm);
    }

    /**
     * This method is used get the credentials for 802.1x connection.
     *
     * @param network
     * @param connEvent
     * @return
     */
    private Credentials getConnectCredentials(WifiNetwork network, CredentialsEvent connEvent)
    {

        String outerNai = null;
        String nai = null;
        String profile = null;

        // The auth record feeds both getAuthCreds and setupAuthenticationAccumulator; when it is
        // null the accumulator records AuthMethod.Other and no directoryId.
        AuthRecord authRecord = network.getCurrentAuthRecord();
        // getAuthCreds fills this map as an out-parameter, and the keys NAI, PASSWORD and
        // OUTER_NAI are read back below; an absent key gives null for that value.
        HashMap<String, String> nais = new HashMap<>();
        String sessionId = connManager.getCurrentSessionId();

        String algorithm = connManager.getISEELAlgorithm();
        String keyVersion = connManager.getISEELKeyVersion();
        String pubKey = connManager.getISEELPublicKey();
        // The event's credentials serve both as input to getAuthCreds and as the template for the
        // rebuilt EAP credentials.
        Credentials credentialsToUse = connEvent.getCredentials();

        connManager.getAuthCreds(authRecord, sessionId, credentialsToUse, nais, pubKey, keyVersion, algorithm);

        if (nais != null)
        {
            nai = nais.get("NAI");
            profile = nais.get("PASSWORD");
            outerNai = nais.get("OUTER_NAI");
        }

        // Credentials not supplied through the API are rebuilt with the event's prefix, username
        // and domain but with the password returned under PASSWORD, so the map must be filled
        // first; API credentials are used unchanged.
        Credentials authCredentials;

        //construct the credentials for EAP connection with the returned
        //password.

        if (!credentialsToUse.isCredentialsFromAPI())
        {
            authCredentials = new Credentials(credentialsToUse.getCustomerPrefix(), credentialsToUse.getUsername(), profile, credentialsToUse.getDomain(), false);

        }
        else
        {
            authCredentials = credentialsToUse;
        }
        //save nai information
        network.setEapInnerIdenity(nai);
        // The inner identity is the NAI value and the outer identity the OUTER_NAI value; either
        // stays null if the map lacked it.
        network.setEapOuterIdenity(outerNai);
        //start the loginLatency at this point of time.
        setupAuthenticationAccumulator(authRecord, nai, sessionId);

        return authCredentials;
    }


    /**
     * Sets LINK_CONNECTING on the network before building the event, so listeners reading the
     * network see the same status. Unlike broadcastConnectionStatus, the trigger is a parameter
     * rather than connManager.getConnectMode(), so inherited connections can be reported as
     * OS_CONN. The event carries error code 0, this state's accumulator and the current session
     * id, and is delivered on the main thread.
     */
    private void broadcastConnectingEvent(ConnectionTrigger connMode, WifiNetwork myNetwork)
    {
        ConnectionEvent connEvent = ConnectionEvent.LINK_CONNECTING;
        myNetwork.setConnectionStatus(connEvent);
        OMConnectionEvent connectingEvent =new OMConnectionEvent(connEvent, myNetwork, connMode, 0, getAccumulator(), connManager.getCurrentSessionId(), null);
        EventCenter.getInstance().broadcastOnMainThread(connectingEvent);

    }

    /**
     * Only a CredentialsEvent payload changes anything here; any other payload leaves the
     * accumulator and network untouched.
     */
    private void updateConnectionInfo(Payload payload)
    {
        if (payload instanceof CredentialsEvent)
        {
            CredentialsEvent credEvent = (CredentialsEvent) payload;
            WifiNetwork network = (WifiNetwork) credEvent.getNetwork();

            //Accumulate that we received device connecting event
            ConnectionAccumulatorHelper.getInstance(appContext).onConnectingState(getAccumulator());

            //Associate connection info with accumulator
            ConnectionAccumulatorHelper.getInstance(appContext).setConnectionInfo((WifiNetwork) credEvent.getNetwork(), credEvent.getConnectionMode(), appContext, getAccumulator(), connManager.getCurrentSessionId());

            // The user-probe flag is copied from the auth record only when one exists; otherwise
            // the network keeps its previous value.
            if(network.getCurrentAuthRecord() != null)
            {
                network.setUserProbeEnabled(network.getCurrentAuthRecord().isThemisUserProbe());
            }
        }
    }

     /**
     * Check if the certificate is valid. If it is not valid, the network status is set to
     * certificate expired and a DISABLE connection event is recorded.
     *
     * @param network
     *          WifiNetwork
     * @param appContext
     *          application context for CertificateManager
     * @return
     *          true if expired, otherwise false
     */
    protected static boolean isCertificateError(WifiNetwork network, Context appContext)
    {
        // Only 802.1x networks with a CA file name in their EAP config are checked, so every other
        // network returns false. When CertificateManager finds no valid cert for that file, the
        // network is marked CERTIFICATE_EXPIRED and a DISABLE record is broadcast before returning
        // true.
        if ((network.networkRecord != null) && network.networkRecord.is8021X())
        {
            String certFileName = null;
            WifiNetworkRecord.EapConfig eapConfig = network.networkRecord.getEapConfig();
            if (eapConfig != null)
                certFileName = eapConfig.getCaFileName();

            if (!StringUtils.isNullOrEmpty(certFileName))
            {
                CertKey certKey = new CertKey(certFileName);
                CertificateManager cm = new CertificateManager(appContext);
                if (cm.getValidCertUname(certKey) == null)
                {
                    network.setConnectionStatus(ConnectionEvent.CERTIFICATE_EXPIRED);
                    recordConnectionEvent(network, ConnectionManager.SwitchType.DISABLE);
                    return true;
                }
            }
        }
        return false;
    }

    protected void incrementSessionId(WifiNetwork network)
    {
        connManager.incrementSessionId(network.getCurrentAuthRecord());
    }

    /**
     * Process when the connection is inherited instead of being initiated here:
     * broadcasts the connecting event for the OS connection.
     *
     * @param payload
     */
    protected void inheritConnection(WifiNetworkPayload payload)
    {
        // No session id is advanced, no certificate check is made and no connect call is made; the
        // connection is only reported.
        WifiNetwork network = payload.getWifiNetwork();
        broadcastConnectingEvent(ConnectionTrigger.OS_CONN, network);
    }

    /**
     * Initiate a connection to the network. First do a sanity check, then initiate connection.
     *
     * @param connEvent
     */
    protected void initiateConnection(CredentialsEvent connEvent)
    {
        WifiStateMachine networkManager = super.getWifiSM();
        WifiNetwork network = (WifiNetwork) connEvent.getNetwork();
        // The session id must be advanced first, because updateConnectionInfo and
        // broadcastConnectingEvent both read connManager.getCurrentSessionId(); the other order
        // would tag their records with the previous session.
        incrementSessionId(network);
        updateConnectionInfo(connEvent);
        broadcastConnectingEvent(connEvent.getConnectionMode(), network);

        // The certificate check runs after LINK_CONNECTING is broadcast, so listeners see
        // connecting and then the failure. On failure the event carries this state's accumulator,
        // and connect is never called.
        if (isCertificateError(network, appContext))
        {
            ConnectionFailedEvent connFailedEvent = new ConnectionFailedEvent(ConnectFailure.EAP_CERTIFICATE_FAILURE, connEvent.getConnectionMode(), network);
            connFailedEvent.setAccumulator(getAccumulator());
            super.postEvent(connFailedEvent);
            return;
        }
        
        Credentials credentialsToUse = connEvent.getCredentials();
        // Access types other than X8021 pass the event's credentials to connect unchanged.
        AuthMethod authMethod = network.getAccessType();

        // if this is an 802.1x connection, get the EAP credentials
        if (authMethod.equals(AuthMethod.X8021))
        {
            credentialsToUse = getConnectCredentials(network, connEvent);
        }

        networkManager.connect(network, credentialsToUse);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        Payload payload = super.getPayload();

        // A null payload is only logged; no event is posted and no connection is started.
        if (payload == null)
        {
            ConnectionLogger.e(label, "received null payload during connection initiation");
            return;
        }
        if (payload instanceof CredentialsEvent)
        {
            initiateConnection((CredentialsEvent) payload);
        }
        else if (payload instanceof WifiNetworkPayload)
        {
            inheritConnection((WifiNetworkPayload) payload);
        }
        else 
        {
            ConnectionLogger.e(label, String.format("received unknown payload %s during connection initiation", payload.getClass().getSimpleName()));
        }
    }
}
