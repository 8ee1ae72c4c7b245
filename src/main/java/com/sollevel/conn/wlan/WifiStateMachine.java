package com.sollevel.conn.wlan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.util.LazySsidManager;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectDoneEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.conn.wlan.payload.WifiNetworkPayload;
import com.sollevel.conn.wlan.state.ConnectedState;
import com.sollevel.conn.wlan.state.ExitState;
import com.sollevel.conn.wlan.state.IdleState;
import com.sollevel.conn.wlan.state.LinkConnectingState;
import com.sollevel.conn.wlan.state.LinkDisconnectedState;
import com.sollevel.conn.wlan.state.LinkDisconnectingState;
import com.sollevel.conn.wlan.state.LinkInitiatedState;
import com.sollevel.conn.wlan.state.ObtainingIPState;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.StringUtils;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.Iterator;
import java.util.List;

/**
 * This encapsulates WiFiConnectionManager and Wifi Event Handlers
 */
public class WifiStateMachine extends StateMachine implements WifiConnectionManager.WifiLinkListener
{
    public enum LockType {
        WIFI_FULLPOWER_LOCK,
        WIFI_SCAN_LOCK
    };

    public static final String TAG = "OM.WifiStateMachine";

    private IdleState idleState;
    private AnyState disconnectedState;
    private LinkInitiatedState initiatedState;
    private LinkConnectingState connectingState;
    private ObtainingIPState obtainingIpState;
    private ConnectedState connectedState;
    private LinkDisconnectingState disconnectingState;
    private LinkDisconnectedState failedState;
    private ExitState finalState;

    private boolean initialized = false;
    private WifiNotificationListener listener;
    private WifiConnectionManager wifiAdapter;

    /*
     * Handles Wi-Fi scan broadcasts once initialized
     */
    private WifiHandler wifiScanner;

    /*
     * LinkDisconnectedEvent whose posting is currently being delayed
     */
    private WifiLinkEvent delayedDisconnectEvent;

    public WifiStateMachine(Context context, WifiNotificationListener listener)
    {
        super(context, TAG, TAG);
        this.listener = listener;
        wifiAdapter = new WifiConnectionManager(context, this);
    }

    /**
     * Returns the Wi-Fi network carried by the state's payload.
     * @param state
     * @return
     */
    private WifiNetwork getNetworkFromState(com.sollevel.statemachine.State state)
    {
        return ((WifiNetworkPayload)state.getPayload()).getWifiNetwork();
    }
    
    private void notifyListener(WifiLinkEvent event)
    {
        if(listener != null)
            listener.onWifiNotification(event);
        else
            ConnectionLogger.e(TAG, "Unable to notify ConnectionManager on connection progress. Callback is null.");
    }

    private void removeAndroidConfigsBySsid(String ssid)
    {
        // Null or empty SSIDs are ignored, so nothing is removed for them.
        if (ssid != null && ssid.length() > 0)
        {
            List<WifiConfiguration> configuredAPs = getConfiguredAccessPts();
            if (configuredAPs != null && configuredAPs.size() > 0)
            {
                String configSsid;
                for (WifiConfiguration config : configuredAPs)
                {
                    configSsid = WifiNetwork.stripSsidQuotes(config.SSID);
                    if (configSsid.equals(ssid))
                    {
                        ConnectionLogger.i(TAG, "removing ssid from Android ", ssid);
                        // don't remove Android lazy hidden ssid
                        if (!config.hiddenSSID)
                             delete(config, false);
                    }
                }
            }
        }
    }

    /**
     * Returns whether the connection info reports a hidden SSID; false if it cannot be read.
     */
    private boolean isHiddenSsid(WifiInfo wifiInfo)
    {
        boolean isHidden = false;
        if (wifiInfo != null)
        {
            try
            {
                isHidden = wifiInfo.getHiddenSSID();
            }
            catch (Exception e)
            {ConnectionLogger.e(TAG, e.getMessage());}
        }
        return isHidden;
    }

    /**
     * Notifies the listener of a failed attempt to associate with a network.
     *
     * @return true
     */
    private boolean handleAssociationFailed(LinkAssociationFailedEvent linkAssociationFailedEvent)
    {
        notifyListener(linkAssociationFailedEvent);
        return true;
    }

    /**
     * handleAuthenticating()
     */
    private boolean handleAuthenticating(LinkAuthenticatingEvent authenticatingEvent)
    {
        notifyListener(authenticatingEvent);
        return true;
    }

    /**
     * Notifies the listener that authentication failed.
     */
    private boolean handleAuthenticationFailed(LinkAuthenticationFailed linkAuthenticationFailed)
    {
        notifyListener(linkAuthenticationFailed);
        return true;
    }

    /**
     * Notifies the listener of a LinkConnected event, ignoring duplicates
     * while already in the connected state.
     * @return
     */
    private boolean handleConnected(LinkConnectedEvent linkConnectedEvent)
    {
        if (getCurrentState() == connectedState)
        {
            ConnectionLogger.i(TAG, "already LinkConnected, ignoring duplicate");
            return false;
        }
        else
        {
            notifyListener(linkConnectedEvent);
            return true;
        }
    }

    /**
     * Notifies the listener that a connection attempt is in progress.
     * @return true
     */
    private boolean handleConnecting(LinkConnectingEvent connectingEvent)
    {
        notifyListener(connectingEvent);
        return true;
    }

    /**
     * Accepts the disconnect-done event without notifying the listener.
     * @param event
     * @return true
     */
    private boolean handleDisconnectDone(LinkDisconnectDoneEvent event)
    {
        return true;
    }

    /**
     * Notifies the listener of a disconnect unless the state machine is idle.
     * @param theEvent
     * @return false when idle, else true
     */
    private boolean handleDisconnected(LinkDisconnectedEvent theEvent)
    {
        if (theEvent == delayedDisconnectEvent)
            delayedDisconnectEvent = null;

        if(getCurrentState() == idleState)
        {
            return false;
        }

        notifyListener(theEvent);
        return true;
    }

    /**
     * Method posts DisconnectingEvent.
     *
     * @param event
     * @return true
     */
    private boolean handleDisconnecting(LinkDisconnectingEvent event)
    {
        notifyListener(event);
        return true;
    }

    /**
     * Notifies the listener that obtaining an IP address failed.
     * @return true
     */
    private boolean handleIpFailed(LinkIPFailedEvent msg)
    {
        notifyListener(msg);
        return true;
    }

    /**
     * Accepts the initiated event without notifying the listener.
     * @return true
     */
    private boolean handleInitiated(LinkInitiatedEvent initiatedEvent)
    {
        return true;
    }

    /**
     * handle when Obtaining Ip address
     * @return true
     */
    private boolean handleObtainIpAddr(ObtainIPAddrEvent obtainIPAddrEvent)
    {
        notifyListener(obtainIPAddrEvent);
        return true;
    }

    /**
     * handleKeyInvalid()
     *
     * @param keyInvalidEvent
     * @return true
     */
    private boolean handleKeyInvalid(WifiKeyInvalidEvent keyInvalidEvent)
    {
        notifyListener(keyInvalidEvent);
        return true;
    }

    /**
     * handleKeyRequired
     * @param requireKeyEvent
     * @return true
     */
    private boolean handleKeyRequired(WifiKeyRequiredEvent requireKeyEvent)
    {
        notifyListener(requireKeyEvent);
        return true;
    }

    /**
     * Posts a link event. If a LinkDisconnectedEvent is being delayed, it is
     * posted right away when the new event is for a different network, and a
     * further LinkDisconnectedEvent for the same network is dropped.
     * @param wifiLinkEvent
     */
    private void processLinkEvent(WifiLinkEvent wifiLinkEvent)
    {
        boolean isPostEvent = true;
        //if we are wait for the disconnected event
        if (delayedDisconnectEvent != null)
        {
            // on a network switch, post the delayed disconnected event now
            if (isNetworkSwitch(wifiLinkEvent))
            {
                // The key-invalid event is given the network of the current state and is posted
                // before the held disconnect. This way it is handled while the machine is still in
                // initiated or connecting state, where it has a transition to failedState.
                if(wifiLinkEvent instanceof WifiKeyInvalidEvent)
                {
                    // the key invalid event carries the network of the current state
                    ((WifiNetworkPayload)wifiLinkEvent.getPayload()).setWifiNetwork(getNetworkFromState(this.getCurrentState()));
                    ConnectionLogger.i(TAG, "Got WifiKeyInvalidEvent. Broadcasting this first");
                    super.postEvent(wifiLinkEvent);
                    isPostEvent = false;
                }
                // remove the timer first
                removeEvent(90210);
                
                ConnectionLogger.i(TAG, "Broadcasting delayed LinkDisconnected because we received " + wifiLinkEvent.getName());
                super.postEvent(delayedDisconnectEvent);
            }
            else
            {
                // if we receive another LinkDisconnectedEvent just ignore it
                if (wifiLinkEvent instanceof LinkDisconnectedEvent)
                {
                    ConnectionLogger.i(TAG, "Ignoring second instance of LinkDisconnected");
                    return;
                }
            }
        }

        // remove the timer
        removeEvent(90210);
        delayedDisconnectEvent = null;
        if( isPostEvent)
            super.postEvent(wifiLinkEvent);
    }

    /**
     * Returns true if the event is for a different network than the one
     * carried by the current state.
     *
     * @param newEvent
     */
    private boolean isNetworkSwitch(WifiLinkEvent newEvent)
    {

        boolean isNetworkSwitch = false;
        com.sollevel.statemachine.State currentState = getCurrentState();

        if (currentState !=  null &&
            currentState.getPayload() != null &&
            currentState.getPayload() instanceof WifiNetworkPayload) 
        {
            WifiNetwork previousNetwork = getNetworkFromState(currentState);
            WifiNetwork newNetwork = ((WifiNetworkPayload)newEvent.getPayload()).getWifiNetwork();

            isNetworkSwitch = !newNetwork.isSsidSame(previousNetwork);
            ConnectionLogger.i(TAG, String.format("Current State :%s , Current Network : %s, Connecting network : %s, isNetworkSwitch : %s",
                                        currentState.toString(), previousNetwork.toString(), newNetwork.toString(), isNetworkSwitch));
        }
        return isNetworkSwitch;
    }

    public boolean acquireLock(LockType lockType)
    {
        WifiConnectionManager.WifiLockManager lockManager;
        switch (lockType)
        {
            case WIFI_FULLPOWER_LOCK:
                lockManager = wifiAdapter.fullLockManager;
                break;
            case WIFI_SCAN_LOCK:
                lockManager = wifiAdapter.highPerfLockManager;
                break;
            default:
                return false;
        }
        return lockManager.acquire();
    }

    /**
     * Calculates the signal strength based on a received Received Signal Strength Indicator (RSSI)
     * @param rssi RSSI of a received signal.
     * @param numLevels The number of levels to consider in the calculated level, such as 3.
     */
    public int calculateSignalLevel(int rssi, int numLevels)
    {
        return wifiAdapter.calculateSignalLevel(rssi, numLevels);
    }

    /**
     * Start the connection to the Network passed.
     *
     * @param network
     * @param credentials
     */
    public void connect(WifiNetwork network, Credentials credentials)
    {
        ConnectionLogger.i(TAG, "associating to access point: ", network.ssid);
        wifiAdapter.connect(network, credentials);
        ConnectionLogger.i(TAG, "initiated association procedure");
    }

    /**
     * Create all of the state objects that are linked to the state machine
     * diagram.
     *
     * @see com.sollevel.statemachine.StateMachine#createStates()
     */
    @Override
    protected void createStates()
    {
        idleState = new IdleState(this);
        disconnectedState = new AnyState(this);
        initiatedState = new LinkInitiatedState(this);
        connectingState = new LinkConnectingState(this);
        obtainingIpState = new ObtainingIPState(this);
        connectedState = new ConnectedState(this);
        disconnectingState = new LinkDisconnectingState(this);
        failedState = new LinkDisconnectedState(this);
        finalState = new ExitState(this);

    }

    /**
     * delete accessPoint based on the configuration
     * @param configuration
     * @param safeRemoveOnly
     */
    public void delete(WifiConfiguration configuration, boolean safeRemoveOnly)
    {
        synchronized (this)
        {
            wifiAdapter.delete(configuration, safeRemoveOnly);
        }
    }

    /**
     * delete accessPoint based on the given network
     *
     * @param wifiNetwork
     * @param safeRemoveOnly
     */
    public boolean delete(WifiNetwork wifiNetwork, boolean safeRemoveOnly)
    {
        synchronized (this)
        {
            return wifiAdapter.delete(wifiNetwork, safeRemoveOnly);
        }
    }

    public void disableNetwork(WifiNetwork network)
    {
        ConnectionLogger.i(TAG, "Disabling network..");
        wifiAdapter.disableNetwork(network);
    }

    /**
     * disconnect the WIFI connection, logging a failure.
     */
    public void disconnect()
    {
        synchronized (this)
        {
            if (!wifiAdapter.disconnect())
                ConnectionLogger.e(TAG, "disconnect returns: ", false);
        }
    }

    public WifiConfiguration findWifiConfiguration(WifiNetwork wifiNetwork) {
        return wifiAdapter.findConfiguration(wifiNetwork);
    }

    /**
     * Returns a list of current configured Network.
     *
     * @return
     */
    public List<WifiConfiguration> getConfiguredAccessPts()
    {
        return wifiAdapter.getConfiguredAccessPt();
    }

    /**
     * Returns the current connection info
     * @return
     */
    @SuppressLint("NewApi")
    public WifiConnectionInfo getConnectionInfo()
    {
        WifiInfo wifiInfo = wifiAdapter.getConnectionInfo();

        if (wifiInfo != null)
        {
            int frequency = -1;

            // getFrequency exists only from API 21. On older devices the frequency is reported as
            // -1.
            if (DeviceIdentity.getAndroidSdkVersion() >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                //frequency is valid only on API level 21 and above
                frequency = wifiInfo.getFrequency();
            }

            return new WifiConnectionInfo(
                    wifiInfo.getSSID(), wifiInfo.getBSSID(), isHiddenSsid(wifiInfo), wifiInfo.getIpAddress(),
                    wifiInfo.getLinkSpeed(), wifiInfo.getMacAddress(),
                    wifiInfo.getNetworkId(), wifiInfo.getRssi(), frequency);
        }
        else
        {
            ConnectionLogger.e(TAG, "getConnectionInfo() is null!");
            return new WifiConnectionInfo("", "", false, 0, 0, "", -1, 0, -1);
        }
    }

    public DhcpInfo2 getDhcpInfo()
    {
        DhcpInfo dhcpVars = wifiAdapter.getDhcpInfo();

        if (dhcpVars != null)
        {
            return new DhcpInfo2(
            dhcpVars.dns1, dhcpVars.dns2, dhcpVars.gateway, dhcpVars.ipAddress, dhcpVars.leaseDuration, dhcpVars.serverAddress);
        }

        ConnectionLogger.e(TAG, "DHCPInfo is null");
        return null;
    }

    @Override
    public com.sollevel.statemachine.State getFinalState()
    {
        return finalState;
    }

    /**
     * Returns the initial state for the state machine.
     *
     * @see com.sollevel.statemachine.StateMachine#getInitialState()
     */
    @Override
    public com.sollevel.statemachine.State getInitialState()
    {
        return idleState;
    }

    /**
     * Returns the current IP Address
     * @return
     */
    public String getIpAddress()
    {
        WifiInfo wifiInfo = wifiAdapter.getConnectionInfo();
        if (wifiInfo != null)
            return StringUtils.ipAddressToString(wifiInfo.getIpAddress());
        else
        {
            ConnectionLogger.e(TAG, "ConnectionInfo is null!");
            return "";
        }
    }

    /**
     * Initiates the System and receiver for Monitoring WifiScan Broadcast Messages
     */
    public void initialize(Context context, boolean startNow, boolean skipRegister)
    {
        // Only the first call has any effect. Later calls keep the first context and flags.
        if(initialized == false)
        {
            super.start();
            wifiAdapter.initialize();
            wifiScanner = new WifiHandler(context, startNow);
            if (!skipRegister)
                wifiScanner.registerEvent();
            initialized = true;
        }
    }

    /**
     * Define transition rules for state machine.
     * Transition rules specify that given we are in state A
     *                              and we receive event that type:class B
     *                              then transition to state C
     * @see com.sollevel.statemachine.StateMachine#initializeTransitionTable()
     */
    @Override
    protected void initializeTransitionTable()
    {
        addTransition(LinkInitiatedEvent.class, idleState, initiatedState);

        addTransition(LinkConnectingEvent.class, initiatedState, connectingState);
        addTransition(LinkConnectingEvent.class, idleState, connectingState);
        addTransition(LinkConnectingEvent.class, connectedState, connectingState);

        addTransition(ObtainIPAddrEvent.class, connectingState, obtainingIpState);

        // Also uses the AnyState, so a connect event reaches connectedState from any state.
        // handleConnected still rejects it when the machine is already connected.
        addTransition(LinkConnectedEvent.class, disconnectedState, connectedState);
        addTransition(LinkConnectedEvent.class, obtainingIpState, connectedState);

        addTransition(LinkIPFailedEvent.class, obtainingIpState, failedState);

        addTransition(LinkAssociationFailedEvent.class, initiatedState, failedState);
        addTransition(LinkAssociationFailedEvent.class, connectingState, failedState);
        addTransition(LinkAssociationFailedEvent.class, obtainingIpState, failedState);

        addTransition(WifiKeyInvalidEvent.class, initiatedState, failedState);
        addTransition(WifiKeyInvalidEvent.class, connectingState, failedState);

        addTransition(LinkDisconnectingEvent.class, connectedState, disconnectingState);
        addTransition(LinkDisconnectingEvent.class, obtainingIpState, disconnectingState);
        addTransition(LinkDisconnectingEvent.class, connectingState, disconnectingState);

        // disconnectedState is an AnyState, so a disconnect from any state leads to failedState.
        addTransition(LinkDisconnectedEvent.class, disconnectedState, failedState);  // direct drop from any state

        // failedState returns to idle only on LinkDisconnectDoneEvent, which handleDisconnectDone
        // accepts without notifying the listener.
        addTransition(LinkDisconnectDoneEvent.class, failedState, idleState);

        //Will timeout waiting for disconnected to idle..
        setStateTimeout(disconnectingState, 3);

    }

    public boolean isAssociated()
    {
        return wifiAdapter.isAssociated();
    }

    public boolean isConnectedOrConnecting()
    {
        return wifiAdapter.isConnectedOrConnecting();
    }

    public boolean isIdle()
    {
        return getCurrentState() == idleState;
    }

    /**
     * determine if a pre-shared key is available for the WIFI Network
     */
    public boolean isPskAvailable(WifiNetwork wifiNetwork)
    {
        return wifiAdapter.isPskAvailable(wifiNetwork);
    }

    /**
     * Called by StateMachine when receive a message from Looper
     *
     * @see com.sollevel.statemachine.StateMachine#onEvent(StateMachineEvent)
     */
    @Override
    protected boolean onEvent(StateMachineEvent event)
    {
        Class parsedEvent = event.getClass();

        if (parsedEvent.equals(LinkInitiatedEvent.class))
            return handleInitiated((LinkInitiatedEvent)event);

        else if (parsedEvent.equals(LinkConnectingEvent.class))
            return handleConnecting((LinkConnectingEvent)event);

        else if (parsedEvent.equals(ObtainIPAddrEvent.class))
            return handleObtainIpAddr((ObtainIPAddrEvent)event);

        else if (parsedEvent.equals(LinkIPFailedEvent.class))
            return handleIpFailed((LinkIPFailedEvent)event);

        else if (parsedEvent.equals(LinkConnectedEvent.class))
            return handleConnected((LinkConnectedEvent)event);

        else if (parsedEvent.equals(LinkAssociationFailedEvent.class))
            return handleAssociationFailed((LinkAssociationFailedEvent)event);

        else if(parsedEvent.equals(WifiKeyRequiredEvent.class))
            return handleKeyRequired((WifiKeyRequiredEvent)event);

        else if(parsedEvent.equals(WifiKeyInvalidEvent.class))
            return handleKeyInvalid((WifiKeyInvalidEvent)event);

        else if (parsedEvent.equals(LinkAuthenticatingEvent.class))
            return handleAuthenticating((LinkAuthenticatingEvent)event);

        else if(parsedEvent.equals(LinkAuthenticationFailed.class))
            return handleAuthenticationFailed((LinkAuthenticationFailed)event);

        else if  (parsedEvent.equals(LinkDisconnectingEvent.class))
            return handleDisconnecting((LinkDisconnectingEvent)event);

        else if  (parsedEvent.equals(LinkDisconnectedEvent.class))
            return handleDisconnected((LinkDisconnectedEvent)event);

        else if  (parsedEvent.equals(LinkDisconnectDoneEvent.class))
            return handleDisconnectDone((LinkDisconnectDoneEvent)event);

        return false;
    }

    public void onResumeState()
    {
        if(wifiScanner != null)
        {
            wifiScanner.registerEvent();
            wifiScanner.startPeriodicWifiScan();
        }
    }

    public void onSuspendState()
    {
        if(wifiScanner != null)
        {
            wifiScanner.unregisterEvent();
            wifiScanner.removeFutureWifiScans();
        }
    }

    /**
     * onWifiLinkNotification
     *
     * Function that is used as a callback from the WifiConnectionManager.
     * Used to receive link events and then post events.
     * A LinkDisconnectedEvent received while initiating or connecting is posted after a delay.
     *
     * @param event
     */
    @Override
    public void onWifiLinkNotification(WifiLinkEvent event)
    {
        if ((getCurrentState() == connectingState ||
            getCurrentState() == initiatedState) && event instanceof LinkDisconnectedEvent )
        {
            WifiLinkEvent delayEvent = event;
            delayedDisconnectEvent = delayEvent;
            ConnectionLogger.i(TAG, "Delaying " + event.getName());
            // Posted with a 2000 ms delay under id 90210. processLinkEvent uses the same id to
            // cancel it.
            super.postEvent(delayEvent, 2* 1000L, 90210);
        }
        else
            processLinkEvent(event);
    }

    public boolean releaseLock(LockType lockType)
    {
        WifiConnectionManager.WifiLockManager lockManager;
        switch (lockType)
        {
            case WIFI_FULLPOWER_LOCK:
                lockManager = wifiAdapter.fullLockManager;
                break;
            case  WIFI_SCAN_LOCK:
                lockManager  = wifiAdapter.highPerfLockManager;
                break;
            default:
                return false;
        }
        return lockManager.release();
    }

    /**
     * Removes expired lazy SSID entries other than the current SSID and
     * deletes their Android configurations.
     *
     * @param lazySsids
     */
    public void removeConfiguredNetworks(List<LazySsidManager.LazySsidInfo> lazySsids)
    {
        if (lazySsids != null && lazySsids.size() > 0)
        {
            long currentTimeMs = System.currentTimeMillis();
            // The current SSID comes from getConnectionInfo, which yields an empty string when no
            // info is available. In that case no lazy entry matches it and none is kept on that
            // basis.
            String currentSsid = getConnectionInfo().getSSID();
            for (Iterator<LazySsidManager.LazySsidInfo> iter = lazySsids.iterator(); iter.hasNext();)
            {
                LazySsidManager.LazySsidInfo ssid = iter.next();
                long expirationMs = ssid.expirationMillis;
                // An entry is removed only when it is past its expiry time and is not the network
                // in use. Removal goes through the iterator, so the caller's list is changed in
                // place.
                if (!ssid.ssid.equals(currentSsid) && currentTimeMs >= expirationMs)
                {
                    ConnectionLogger.i(TAG, "flushing lazy entry ", ssid.toString());
                    iter.remove();
                    removeAndroidConfigsBySsid(ssid.ssid);
                }
            }
        }
    }

    /**
     * Disconnect from WifiNetwork.
     * First attempts to remove the network's configuration, then the active configuration.
     * If neither is removed, the network is disabled on Marshmallow or higher
     * and the Wi-Fi connection is disconnected.
     *
     * @param network access point to remove from system.
     *
     */
    public void removeNetworkConfigOrDisable(WifiNetwork network)
    {
        synchronized (this)
        {
            ConnectionLogger.i(TAG, "initiating  disconnect to: ", network.ssid);
            boolean success = wifiAdapter.removeNetworkConfig(network);
            if (!success)
            {
                success = wifiAdapter.removeActiveNetworkConfig();
            }
            if (!success && DeviceIdentity.getAndroidSdkVersion() >= Build.VERSION_CODES.M)
            {
                ConnectionLogger.i(TAG, "Disabling Network for MarshMallow and above");
                wifiAdapter.disableNetwork(network);
            }
            if (!success)
            {
                wifiAdapter.disconnect();
            }
        }
    }

    /**
     * save the network configuration
     *
     * @param network
     * @param credentials
     */
    public boolean saveNetwork(WifiNetwork network, Credentials credentials)
    {
        synchronized (this)
        {
            return wifiAdapter.saveConfiguration(network, credentials);
        }
    }

    /**
     * Updates the wireless access key used for the given network.
     *
     * @param network of the SSID to update the key for.
     * @return true if the key was updated sucessfully
     */
    public boolean updateKey(WifiNetwork network)
    {
        return wifiAdapter.updatekey(network);
    }

    /**
     * Interface for Notification Callback
     */
    public interface WifiNotificationListener
    {
        void onWifiNotification(WifiLinkEvent wifiLinkEvent);
    }
}
