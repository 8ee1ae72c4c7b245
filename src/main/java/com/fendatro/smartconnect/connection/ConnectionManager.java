/*
 * Bridges the lower-level connection, network and provisioning services to SmartConnect clients
 * through a single event thread. Bus events arrive in the inner receiver classes, are wrapped into
 * private Event types and posted with postEvent. onEvent then routes each one to a handler that
 * updates cached state (current network, last status and error codes, mode, Wi-Fi state, network
 * list) and posts callbacks to every registered listener on that listener's Handler, or on the
 * main looper when none was given. Most public calls run on the caller's thread and share that
 * cached state under the instance monitor, while each listener map is guarded by its own lock.
 * Auto-connect and QoE handling begin only after a successful provisioning callback, and the
 * suspend and resume calls stop and restart the underlying services.
 */
package com.fendatro.smartconnect.connection;

import android.content.Context;
import android.os.Handler;

import com.fendatro.smartconnect.SmartConnectConfig.SpeedTestMode;
import com.fendatro.smartconnect.SmcException;
import com.fendatro.smartconnect.latency.LatencyTestStats;
import com.fendatro.smartconnect.latency.SpeedTestStats;
import com.fendatro.smartconnect.speedtest.QoeController;
import com.sollevel.ResourceIds;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.activation.ProvisionManager.ProvisionResult;
import com.sollevel.activation.ProvisionManager.ProvisionState;
import com.sollevel.conn.ConnectionInfo;
import com.sollevel.conn.ConnectionManager.SwitchType;
import com.sollevel.conn.cell.CellNetworkInfo;
import com.sollevel.conn.cell.NetworkUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.UserPreferences;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.EventHandlerThread;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMSpeedTestCompleteEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.network.ActiveNetworkInfo;
import com.sollevel.network.NetworkCollection;
import com.sollevel.network.NetworkService;
import com.sollevel.notify.AcaMigrationCallback;
import com.sollevel.osplugin.location.LocationUtils;
import com.sollevel.permissions.PermissionChecker;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.receivers.ProvisionReceiver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Implementation of SmartConnect APIs
 */
public class ConnectionManager extends EventHandlerThread implements WiFiController,
        ProvisionReceiver.ProvisionCallback {
    /**
     * Holds the one instance handed out by getInstance; it is assigned on the first call and never
     * replaced afterwards.
     */
    private static ConnectionManager instance = null;

    private Context context = null;
    /**
     * Fallback dispatch target: listeners registered with a null Handler get their callbacks
     * posted to the application's main looper.
     */
    private Handler mainHandler = null;
    /**
     * Receives provisioning events; the constructor registers this object as its callback, which
     * is what drives onProvisionCallback.
     */
    private ProvisionReceiver eventBus = null;
    /**
     * Created in the constructor but started only in onProvisionCallback after a successful
     * provisioning, and stopped in onSuspendState; connect and disconnect use it to suspend
     * auto-connect.
     */
    private NetworkProcessor autoConnectController;
    /**
     * Set only in onProvisionCallback, so it stays null until provisioning succeeds; onResumeState
     * tolerates null here, while onSuspendState calls it directly and so expects provisioning to
     * have run.
     */
    private QoeController profileManager;
    /**
     * The four receivers are created with the object and subscribed in subscribeToEvents; each one
     * only wraps its bus event and posts it to this thread's queue.
     */
    private ConnectionProgressListener connectionProgressListener = new ConnectionProgressListener();
    private AvailableNetworksListener availableNetworksListener = new AvailableNetworksListener();
    private WifiStateChangeListener wifiStateChangeListener = new WifiStateChangeListener();
    private WifiRssiListener wifiRssiListener = new WifiRssiListener();

    /**
     * Last mapped status and error codes; -1 means no connection event with a mappable status has
     * been handled yet. They keep their old values when a later event's status maps to -1, and
     * getConnectionState reports them.
     */
    private int lastConnectionStatusCode = -1;
    private int lastErrorCode = -1;
    /**
     * Mode code from ConnectionCodes.getModeCode for the latest handled event; unlike the two
     * codes above it is updated even when the status maps to -1.
     */
    private int connectionMode = -1;
    private Object connectionExtras = null;
    /**
     * Rebuilt by dispatchEvent on each scan update and copied out by getNetworks; both are
     * synchronized on the instance, and callers only ever receive clones.
     */
    private com.fendatro.smartconnect.connection.NetworkState networkList = new com.fendatro.smartconnect.connection.NetworkState();
    /**
     * Live network object owned by this class; each path that hands it out clones it first. Set by
     * handleConnectionProgress and getActiveNetwork, and cleared when a DISCONNECTED status is
     * handled.
     */
    private Network2 currentNetwork = null;
    /**
     * Cached radio state, written both by Wi-Fi state events and by getWiFiState, which reads the
     * system value afresh on every call.
     */
    private int wifiState = -1;
    private com.fendatro.smartconnect.connection.NetworkState previousNetwork = null;
    /**
     * Created in onProvisionCallback and set back to null in onSuspendState. The speed-test
     * receiver skips its QoE step when it is null, while startConnection requires it to be set.
     */
    private EnvironmentMonitor qoeHandler;

    private final Object stateLock = new Object();
    /**
     * Each map keys a listener to the Handler its callbacks are posted on, null meaning the main
     * looper. LinkedHashMap insertion order makes callbacks post in registration order, and
     * registering the same listener again only replaces its Handler without moving it.
     */
    private final LinkedHashMap<ConnectionListener, Handler> connectionListeners = new LinkedHashMap<ConnectionListener, Handler>();
    private final LinkedHashMap<ConnectionStatusListener, Handler> connectionStatusListeners = new LinkedHashMap<ConnectionStatusListener, Handler>();
    private final LinkedHashMap<NetworksListener, Handler> networksListeners = new LinkedHashMap<NetworksListener, Handler>();
    private final LinkedHashMap<WifiStateListener, Handler> wifiStateListeners = new LinkedHashMap<WifiStateListener, Handler>();
    private final LinkedHashMap<SignalLevelListener, Handler> signalLevelListeners = new LinkedHashMap<SignalLevelListener, Handler>();
    private final LinkedHashMap<ConnectionQualityListener, Handler> connectionQualityListeners = new LinkedHashMap<ConnectionQualityListener, Handler>();

    /**
     * Singleton backend that performs the actual connects, disconnects, retries and configuration
     * saves; this class forwards calls to it and maps its results into its own codes.
     */
    private com.sollevel.conn.ConnectionManager connectionService;
    private NetworkService networkMonitor;
    /**
     * True while the app is suspended, either from the stored activation state at construction or
     * after onSuspendState; a successful provisioning event is ignored while it is set.
     */
    private boolean suspended = false;
    /**
     * Trigger of the most recent connection attempt started here, read through
     * getConnectionTrigger; startConnection sets the caller's trigger and connect sets USER_CONN.
     */
    private com.sollevel.credentials.ConnectionTrigger connectionTrigger = ConnectionTrigger.UNINITIALIZED;

    /**
     * Event-bus subscriptions come last, after the services, the auto-connect controller and the
     * provisioning receiver exist, so the receivers that post to this thread find those fields
     * already set.
     */
    ConnectionManager(Context context, AcaMigrationCallback migrationCallback) {
        super("SMCConnectionManager");
        super.start();

        setEventLoggingEnabled(false);
        this.context = context;
        this.mainHandler = new Handler(this.context.getMainLooper());
        this.connectionService = com.sollevel.conn.ConnectionManager
                .getInstance(context);
        connectionService.setNotificationsCallback(migrationCallback);
        this.networkMonitor = NetworkService.getInstance(context);
        // 3 marks the app as suspended
        if (ClientSettings.getInstance(this.context).getAppActivatedState() == 3) {
            suspended = true;
        }
        // Only constructed here; the controller stays idle until onProvisionCallback starts it.
        this.autoConnectController = new NetworkProcessor(context, this);
        eventBus = new ProvisionReceiver();
        eventBus.register(this);

        // Speed-test results are handled directly in SpeedTestListener on the thread that delivers
        // them, rather than being posted to this thread like the four events subscribed below.
        EventCenter.getInstance().subscribe(OMSpeedTestCompleteEvent.class, new SpeedTestListener());
        subscribeToEvents();
    }

    /**
     * Clones by concrete type so listeners get their own copy; null, or any Network2 that is
     * neither a WifiNetwork nor a MobileNetwork, yields null.
     */
    private Network2 copyNetwork(Network2 nwk) {
        if (nwk != null) {
            if (nwk instanceof WifiNetwork) {
                return ((WifiNetwork) nwk).clone();
            } else if (nwk instanceof MobileNetwork) {
                return ((MobileNetwork) nwk).clone();
            }
        }
        return null;
    }

    /**
     * Posts the update to each status listener on its own Handler, falling back to the main
     * looper; the listener runs later on that thread, not inside this call.
     */
    private void notifyConnectionStatus(int connectionStatusCode, int errorCode, Network2 network,
            int connectionMode, int errorCodeExtra, Object extras) {

        Logger2.i("SMCConnectionManager",
                new Object[] { String
                        .format(
                                "Connection status update : ConnectionState = %s , ConnectionStatusCode = %s , CurrentNetwork = %s",
                                connectionStatusCode, errorCode,
                                network == null ? "" : network.toString()) });
        final Network2 finalNetwork = network;
        final int finalConnectionMode = connectionMode;
        final int connStatusCode = connectionStatusCode;
        final int connErrorCode = errorCode;
        final int errCodeExtra = errorCodeExtra;
        final Object extraParams = extras;
        // The map lock is held only while posting, so registration calls from other threads wait
        // until every Runnable is queued; the callbacks themselves run without holding it.
        synchronized (connectionStatusListeners) {

            for (final ConnectionStatusListener listener : connectionStatusListeners.keySet()) {
                Handler dispatchHandler = connectionStatusListeners.get(listener);
                if (dispatchHandler == null) {
                    dispatchHandler = mainHandler;
                }
                // cached and final the variables will be captured when
                // runnable
                // is created .
                dispatchHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectionStatusChanged(connStatusCode, connErrorCode,
                                finalNetwork, finalConnectionMode, errCodeExtra, extraParams);
                    }
                });
            }
        }
    }

    /**
     * Runs on the event thread, under the lock getNetworks takes, so no caller sees the list half
     * rebuilt. Rebuilds networkList from scratch, so networks missing from this
     * scan are dropped, and listeners get a clone rather than the live list.
     */
    private synchronized void dispatchEvent(AvailableNetworksEvent event) {
        // The active network is wrapped separately from the scan list; a null active info, or one
        // without a network, leaves the active entry null.
        networkList.clear();
        ActiveNetworkInfo activeNetwork = event.networkList.getActiveNetworkInfo();
        WifiNetwork activeWifiNetwork = null;
        if (activeNetwork != null) {
            com.sollevel.conn.wlan.WifiNetwork awn = activeNetwork.getNetwork();
            if (awn != null) {
                activeWifiNetwork = new WifiNetwork(awn);
            }
        }
        networkList.setActiveNetwork(activeWifiNetwork);

        ArrayList<com.sollevel.conn.wlan.WifiNetwork> wanetworkList = event.networkList
                .getColdNetworks();
        // Null entries in the scanned list are skipped, and a null list yields an empty list
        // rather than null.
        ArrayList<WifiNetwork> scanList = new ArrayList<WifiNetwork>();
        if (wanetworkList != null) {
            for (com.sollevel.conn.wlan.WifiNetwork wn : wanetworkList) {
                if (wn != null) {
                    scanList.add(new WifiNetwork(wn));
                }
            }
        }

        networkList.setNetworkList(scanList);

        // Checked only on Android 6.0 and later: error 1 (no location permission) takes precedence
        // over error 2 (no location provider enabled), so a device lacking both reports 1.
        if (DeviceIdentity.getAndroidSdkVersion() >= android.os.Build.VERSION_CODES.M) {
            if (!PermissionChecker.getInstance(context).hasLocationPermission()) {
                networkList.setErrorCode(1);
            } else if (!LocationUtils.isAnyProviderEnabled(context)) {
                networkList.setErrorCode(2);
            }
        }

        // Listeners receive a clone taken now, so the next scan's clear() cannot alter a list a
        // listener still holds; the bus update type is translated into an event code.
        notifyNetworksAvailable(networkList.clone(),
                ConnectionCodes.getEventCode(event.updateType));
    }

    /**
     * Events from the bus always notify; syncCurrentNetwork reuses the same state update with
     * notification turned off.
     */
    private void handleConnectionEvent(ConnectionEvent event) {
        handleConnectionProgress(event.network, event.status, event.connectionMode,
                event.statusCode, event.extras, true /* always notify */);
    }

    private void handleRssiChanged(RssiChangedEvent event) {

        // The raw RSSI is converted to a level once by the connection service, and every listener
        // receives that same level.
        final int signalLevel = connectionService.getSignalLevel(event.rssi);
        synchronized (signalLevelListeners) {
            for (final SignalLevelListener listener : signalLevelListeners.keySet()) {
                Handler dispatchHandler = signalLevelListeners.get(listener);
                if (dispatchHandler == null) {
                    dispatchHandler = mainHandler;
                }
                // cached and final the variables will be captured when
                // runnable
                // is created .
                dispatchHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onSignalLevelChanged(signalLevel);
                    }
                });

            }
        }
    }

    private void handleWifiStateChanged(WifiStateChangedEvent event) {
        // Only the current state is cached and forwarded; the previous state carried in the event
        // is not passed on to listeners.
        wifiState = event.currentWifiState;
        final int eventWifiState = event.currentWifiState;

        Logger2.i("SMCConnectionManager",
                new Object[] { String.format("Wifi State Change update : CurrentWifiState = %s",
                        ConnectionCodes.getWifiStateName(wifiState)) });

        synchronized (wifiStateListeners) {

            for (final WifiStateListener listener : wifiStateListeners.keySet()) {

                Handler dispatchHandler = wifiStateListeners.get(listener);
                if (dispatchHandler == null) {
                    dispatchHandler = mainHandler;
                }

                dispatchHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onWiFiRadioStateChanged(eventWifiState);
                    }
                });

            }
        }
    }

    /**
     * Every listener is handed the same NetworkState instance, so a listener that modifies it
     * changes what later listeners see.
     */
    private void notifyNetworksAvailable(final NetworkState networks,
            final int connectionStatusCode) {

        synchronized (networksListeners) {
            for (final NetworksListener listener : networksListeners.keySet()) {

                Handler dispatchHandler = networksListeners.get(listener);
                if (dispatchHandler == null) {
                    dispatchHandler = mainHandler;
                }
                dispatchHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNetworksAvailable(networks, connectionStatusCode);
                    }
                });

            }
        }
    }

    private synchronized void handleConnectionProgress(ConnectionInfo network,
            com.sollevel.credentials.ConnectionEvent status, ConnectionTrigger connectionMode,
            int statusCode, Object extras, boolean sendNotification) {
        // Synchronized with the public getters so callers never read the network, codes and mode
        // mid-update. A null network leaves every cached value untouched and sends nothing.
        if (network == null) {
            Logger2.e("SMCConnectionManager", "Network is null!");
            return;
        }

        // A ConnectionInfo that is neither a cell nor a Wi-Fi network keeps the previous
        // currentNetwork, while the codes below still update.
        if (network instanceof CellNetworkInfo) {
            currentNetwork = new MobileNetwork((CellNetworkInfo) network);

        } else if (network instanceof com.sollevel.conn.wlan.WifiNetwork) {
            currentNetwork = new WifiNetwork((com.sollevel.conn.wlan.WifiNetwork) network);
        }

        int newStatusCode = ConnectionCodes.getConnectionStatusCode(status);
        this.connectionMode = ConnectionCodes.getModeCode(connectionMode);
        connectionExtras = extras;

        // The copy, not currentNetwork, is what listeners receive and what gets the timestamp, so
        // the cached object is never exposed or stamped.
        Network2 copyConnectedNetwork = copyNetwork(currentNetwork);
        // A status that maps to -1 updates mode and extras only: the last status and error codes
        // stay as they were and no status notification is sent.
        if (newStatusCode != -1) {
            lastErrorCode = ConnectionCodes.mapErrorCode(newStatusCode, statusCode, extras);
            lastConnectionStatusCode = newStatusCode;
            // 111 is the connecting state
            if (newStatusCode == 111
                    && copyConnectedNetwork instanceof WifiNetwork) {
                ((WifiNetwork) copyConnectedNetwork).setTimestamp(System.currentTimeMillis());
            }
            // Extras of Integer 7 give errCodeExtra 7; null or non-Integer extras give 0, while
            // the raw extras are still passed through unchanged.
            int errCodeExtra = 0;
            if (extras != null && extras instanceof Integer) {
                errCodeExtra = ((Integer) extras).intValue();
            }
            if (sendNotification) {
                notifyConnectionStatus(lastConnectionStatusCode, lastErrorCode,
                        copyConnectedNetwork, this.connectionMode, errCodeExtra, extras);
            }
        }

        // This check reads lastConnectionStatusCode, so when the new status mapped to -1 the
        // connection listeners are told again about the previous connected or disconnected state.
        if (sendNotification && (ConnectionCodes.isConnectedCode(lastConnectionStatusCode)
                || ConnectionCodes.isDisconnectedCode(lastConnectionStatusCode))) {
            notifyConnection(ConnectionCodes
                    .isConnectedCode(lastConnectionStatusCode), copyConnectedNetwork);
        }
        // Cleared only after the notifications above, so listeners still receive a copy of the
        // network that has just disconnected.
        if (status == com.sollevel.credentials.ConnectionEvent.DISCONNECTED) {
            currentNetwork = null; // system is disconnected.

        }

    }

    private void notifyConnection(final boolean connected,
            final Network2 availableNetwork) {

        // Connection listeners get just a connected flag and the network copy, with no status or
        // error codes.
        Logger2.i("SMCConnectionManager", new Object[] { String
                .format("Connection Available = %s, Network = %s", connected,
                        availableNetwork == null ? "" : availableNetwork.toString()) });
        synchronized (connectionListeners) {
            for (final ConnectionListener listener : connectionListeners.keySet()) {
                Handler dispatchHandler = connectionListeners.get(listener);
                if (dispatchHandler == null) {
                    dispatchHandler = mainHandler;
                }

                dispatchHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onConnection(connected, availableNetwork);
                    }
                });
            }
        }
    }

    private void syncCurrentNetwork() {

        // Reconciles cached state with the system without notifying anyone. Wi-Fi takes
        // precedence; a mobile data network is read only when Wi-Fi is not active, and is then
        // recorded as CONNECTED with an UNINITIALIZED trigger and status code -1.
        if (connectionService.isWifiActive()) {
            ActiveNetworkInfo nwkInfo = NetworkService.getInstance(context).getActiveNetworkInfo();
            if (nwkInfo != null && nwkInfo.getNetwork() != null) {
                handleConnectionProgress(nwkInfo.getNetwork(), nwkInfo.getNetwork()
                        .getConnectionStatus(), nwkInfo.getConnectionMode(),
                        nwkInfo.getStatusCode(), nwkInfo.getExtras(), false);
            }
        } else if (NetworkUtil.isMdsConnected(context)) {
            CellNetworkInfo cinfo = NetworkService.getInstance(context).getMdsNetwork();
            if (cinfo != null) {
                handleConnectionProgress(cinfo, com.sollevel.credentials.ConnectionEvent.CONNECTED,
                        ConnectionTrigger.UNINITIALIZED, -1, null, false);
            }
        }
    }

    private void subscribeToEvents() {
        // Each bus event type maps to exactly one receiver, which only forwards into this thread's
        // queue.
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.subscribe(OMConnectionProgressEvent.class, connectionProgressListener);
        eventCenter.subscribe(OMAvailableNetworksEvent.class, availableNetworksListener);
        eventCenter.subscribe(OMWiFiStateChangeEvent.class, wifiStateChangeListener);
        eventCenter.subscribe(OMWiFiRssiEvent.class, wifiRssiListener);
    }

    private void saveNonBroadcastNetworks() {
        // For each stored non-broadcast entry the security is converted to the Android encryption
        // form, the matching network is looked up in the network service, and it is saved as a
        // configuration.
        List<WifiNetworkHelper.NetworkSummary> nbList = WifiNetworkHelper.getInstance(context)
                .getNonBroadcastNetworks();

        if (nbList != null) {
            for (int i = 0; i < nbList.size(); i++) {
                WifiNetworkHelper.NetworkSummary summary = nbList.get(i);
                String security = com.sollevel.conn.wlan.WifiNetwork
                        .ipass2AndroidWifiEncryption(summary.getSecurity());
                com.sollevel.conn.wlan.WifiNetwork wn = networkMonitor.getNetwork(summary.getSSID(),
                        security);
                // Add the non-broadcast network to the saved configurations.
                connectionService.saveNetwork(wn);

            }
        }
    }


    /**
     * The first call creates the instance and starts its thread; later calls return that instance
     * and ignore both arguments.
     */
    public static ConnectionManager getInstance(Context application,
            AcaMigrationCallback migrationCallback) {
        if (instance == null) {
            instance = new ConnectionManager(application, migrationCallback);
        }
        return instance;
    }

    /**
     * UNINITIALIZED until an attempt is started through startConnection or connect.
     */
    ConnectionTrigger getConnectionTrigger() {
        return connectionTrigger;
    }

    /**
     * Broadcasts the processed network list together with the given
     * no-connect reason.
     */
    void broadcastNetworksProcessed(int errNoConnectStatusCode) {
        // Callers pass -1 when a connection attempt goes ahead and a reason code otherwise, such
        // as 3 for a busy interface or 14 for an existing connection; the event also carries the
        // auto-connect controller's current network list.
        Logger2.i("SMCConnectionManager", new Object[] { String
                .format("NoConnectReasonConstant status %d", errNoConnectStatusCode) });

        OMNetworksProcessedEvent omNetworksProcessedEvent = new OMNetworksProcessedEvent(
                autoConnectController.getNetworkList(), errNoConnectStatusCode);
        EventCenter.getInstance().broadcast(omNetworksProcessedEvent);
    }


    /**
     * The two overloads post identically and differ only in which listener callback they reach;
     * SpeedTestListener picks one according to the test mode.
     */
    void notifyConnectionQuality(final LatencyTestStats latencyStats) {

        synchronized (connectionQualityListeners) {

            for (final ConnectionQualityListener listener : connectionQualityListeners.keySet()) {

                Handler dispatchHandler = connectionQualityListeners.get(listener);
                if (dispatchHandler == null) {
                    dispatchHandler = mainHandler;
                }

                dispatchHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onConnectionQualityUpdate(latencyStats);
                    }
                });
            }
        }
    }

    void notifyConnectionQuality(final SpeedTestStats stats) {

        synchronized (connectionQualityListeners) {

            for (final ConnectionQualityListener listener : connectionQualityListeners.keySet()) {

                Handler dispatchHandler = connectionQualityListeners.get(listener);
                if (dispatchHandler == null) {
                    dispatchHandler = mainHandler;
                }

                dispatchHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onConnectionQualityUpdate(stats);
                    }
                });
            }
        }
    }


    /**
     * True when the connection service finds a stored Wi-Fi configuration matching the network.
     */
    boolean hasSavedNetwork(com.sollevel.conn.wlan.WifiNetwork network) {
        return connectionService.findWifiConfiguration(network) != null;
    }

    synchronized boolean startConnection(ConnectionTrigger conType,
            com.sollevel.conn.wlan.WifiNetwork network) {
        // Requires qoeHandler, which is set only between a successful provisioning and the next
        // suspend. When the interface is not free the network is tagged with reason 3, reason 3 is
        // broadcast, and false is returned without changing the trigger.
        if (!qoeHandler.checkActiveInterfaceFreeOrNot()) {
            Logger2.i("SMCConnectionManager", new Object[] { "Active interface in use"
                    + ", will not auto-connect now" });
            network.setNoConnectReason(3);
            broadcastNetworksProcessed(3);
            return false;
        }
        // The trigger is recorded before the connection starts so getConnectionTrigger reports the
        // trigger of the attempt in progress.
        connectionTrigger = conType;
        // The -1 broadcast goes out before the service call, so listeners learn the attempt is
        // proceeding even if initiation then fails.
        broadcastNetworksProcessed(-1);

        Logger2.i("SMCConnectionManager",
                new Object[] { String.format("InitiateConnection to network %s", network.getSSID()) });
        return connectionService.initiateConnection(conType, network);
    }

    boolean isConnectionBusy() {
        // Busy covers both an active Wi-Fi interface and the pre-connect phase, so attempts are
        // rejected before association has completed.
        return connectionService.isWifiActive() || connectionService.isPreConnectPhase();
    }

    synchronized boolean requestConnection(ConnectionTrigger conType, com.sollevel.conn.wlan.WifiNetwork network) {
        // While already connected the call broadcasts 14 and returns false; while only connecting
        // it broadcasts -1 and returns false; otherwise the result of startConnection is returned.
        if (isConnected()) {
            Logger2.d("SMCConnectionManager",
                    "Already connected, connection to this network can't be initiated");
            broadcastNetworksProcessed(14);
            return false;
        }
        if (isConnectionBusy()) {
            Logger2.d("SMCConnectionManager",
                    "In connecting phase, connection to this network can't be initiated");
            broadcastNetworksProcessed(-1);
            return false;
        }
        return startConnection(conType, network);
    }

    boolean isConnected() {
        // Wi-Fi only; a mobile data connection does not count as connected here.
        return connectionService.isWifiConnected();
    }

    boolean isWifiEnabled() {
        return WifiUtil.getInstance(context).isWifiEnabled();
    }

    /**
     * Connects to the network.
     * 
     * @param network
     *            Network to connect to.
     */
    @Override
    public synchronized boolean connect(WifiNetwork network) {

        if (network == null) {
            Logger2.e("SMCConnectionManager",
                    "Cannot connect to null network!");
            return false;
        }

        Logger2.i("SMCConnectionManager",
                new Object[] { "Connect called for " + network.toString() });
        // The service's own network object is looked up by SSID and security and the caller's
        // credential is copied onto it; the caller's WifiNetwork is not passed down.
        com.sollevel.conn.wlan.WifiNetwork wn = networkMonitor.getNetwork(network.getSsid(),
                network.getSecurity());
        if (network.getCredential() != null) {
            wn.setSMCCredential(network.getCredential());
        }
        // A user connect records USER_CONN and suspends auto-connect before initiating; unlike
        // startConnection, it makes no interface-free check.
        connectionTrigger = ConnectionTrigger.USER_CONN;
        broadcastNetworksProcessed(-1);
        if (autoConnectController != null) {
            autoConnectController.suspendAutoConnect(true);
        }
        wn.setManagedQoEFlag(false); // Managed QoE is not started for this
                                     // connection.
        return connectionService
                .initiateConnection(com.sollevel.credentials.ConnectionTrigger.USER_CONN, wn);
    }

    /**
     * Disconnects from the current network it is connected to.
     * 
     * @return Returns true if disconnect is initiated.
     */
    public synchronized boolean disconnect(boolean postResend, Object payload) throws SmcException {
        Logger2.i("SMCConnectionManager", new Object[] { "Disconnect called" });
        // With postResend false auto-connect is suspended so it does not reconnect right away;
        // with postResend true it is left as is. True is returned whenever the service call
        // returns without throwing.
        if (!postResend) {
            autoConnectController.suspendAutoConnect(true);
        }
        this.connectionService.disconnect(SwitchType.SUSPEND, postResend, payload);
        return true;
    }

    public synchronized boolean disconnect(WifiNetwork network, boolean postResend, Object payload)
            throws SmcException {

        // The network is used only for this null check and the log; the service disconnects
        // whatever is current, exactly as the overload above does.
        if (network == null) {
            Logger2.e("SMCConnectionManager",
                    "Cannot disconnect from null network!");
            return false;
        }

        if (!postResend) {
            autoConnectController.suspendAutoConnect(true);
        }
        Logger2.i("SMCConnectionManager",
                new Object[] { "Disconnect called form internal " + network.toString() });

        this.connectionService.disconnect(SwitchType.SUSPEND, postResend, payload);
        return true;
    }

    /**
     * Stores the auto-connect preference.
     * 
     * @param autoConnect
     *            true enables auto-connect.
     */
    @Override
    public synchronized boolean enableAutoConnect(boolean autoConnect) {

        Logger2.i("SMCConnectionManager",
                new Object[] { String.format("Enable AutoConnect = %s", autoConnect) });
        // Only the stored preference changes; the controller is not started or stopped here, and
        // true is always returned.
        UserPreferences.getInstance(context).setAutoconnect(autoConnect);
        return true;
    }

    /**
     * Enables or disables wifi on the device.
     */

    @Override
    public synchronized boolean enableWiFi(boolean enable) {
        Logger2.i("SMCConnectionManager",
                new Object[] { "EnableWifi called with enable = ", enable });
        // The result of the platform toggle request is returned as is.
        return WifiUtil.getInstance(context).enableWiFi(enable);

    }

    public Network2 getActiveNetwork() {
        Network2 activeNetwork = null;

        // Wi-Fi wins over mobile data; when neither exists, the previously cached network is kept
        // and returned as a clone, or null if none was cached.
        com.sollevel.conn.wlan.WifiNetwork wn = networkMonitor.getActiveNetwork();
        if (wn != null) {
            currentNetwork = new WifiNetwork(wn);
        } else {
            CellNetworkInfo cn = networkMonitor.getMdsNetwork();
            if (cn != null) {
                currentNetwork = new MobileNetwork(cn);
            }
        }

        if (currentNetwork != null) {
            activeNetwork = currentNetwork.clone();
        }

        return activeNetwork;
    }

    @Override
    public synchronized ConnectionStatus getConnectionState() {

        ConnectionStatus connectionState = null;

        // Syncing first keeps the reported state accurate even before any connection event has
        // arrived; the returned status holds a clone of the network.
        syncCurrentNetwork();
        Network2 connectedNetwork = null;

        if (currentNetwork != null) {
            connectedNetwork = currentNetwork.clone(); // return a copy of
                                                       // current state object
        }

        connectionState = new ConnectionStatus(connectedNetwork, lastConnectionStatusCode,
                connectionMode, lastErrorCode, connectionExtras);
        Logger2.d(
                "SMCConnectionManager",
                String.format(
                        "Current Connection state : ActiveNetwork = %s , ConnectionState = %s, ErrorCode = %s",
                        connectionState.getActiveNetwork() == null ? "" : connectionState
                                .getActiveNetwork(), lastConnectionStatusCode, lastErrorCode));
        return connectionState;
    }

    @Override
    public synchronized NetworkState getNetworks() {

        // A clone, so callers cannot alter the list that dispatchEvent rebuilds.
        NetworkState cNetworkList = networkList.clone();
        Logger2.i("SMCConnectionManager",
                new Object[] { String.format("NetworkList = %s", cNetworkList.toString()) });
        return cNetworkList;

    }

    @Override
    public synchronized int getWiFiState() {
        // Re-read from the system on each call, overwriting the value cached from state events.
        wifiState = WifiUtil.getInstance(context).getWifiState();

        Logger2.i("SMCConnectionManager", new Object[] { String
                .format("Current WiFi state = %s (%s)", wifiState,
                        ConnectionCodes.getWifiStateName(wifiState)) });

        return wifiState;
    }

    @Override
    protected void onEvent(Event e) {
        // Runs on this thread; each private event type routes to one handler and any other type is
        // ignored.
        if (e instanceof ConnectionEvent) {
            handleConnectionEvent((ConnectionEvent) e);
        } else if (e instanceof AvailableNetworksEvent) {
            dispatchEvent((AvailableNetworksEvent) e);
        } else if (e instanceof WifiStateChangedEvent) {
            handleWifiStateChanged((WifiStateChangedEvent) e);
        } else if (e instanceof RssiChangedEvent) {
            handleRssiChanged((RssiChangedEvent) e);
        }
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent event) {

        final ProvisionState operationState = event.getOperationState();
        final ProvisionResult result = event.getResult();
        // Only a completed, successful provisioning while not suspended starts auto-connect and
        // QoE handling; any other state or result does nothing here.
        if (operationState == ProvisionState.PROVISION_COMPLETED
                && result == ProvisionResult.SUCCESS && !suspended) {
            // when activation succeeds, save non-broadcast networks if
            // required and start AutoConnectController
            if (context.getResources().getBoolean(ResourceIds.BoolIds.save_nb_networks)) {
                saveNonBroadcastNetworks();
            }
            // qoeHandler is created before the controller starts, so startConnection has it
            // available from the moment auto-connect runs; syncCurrentNetwork comes last to pick
            // up a network that is already up.
            profileManager = QoeController.getInstance(context, this);
            qoeHandler = new EnvironmentMonitor(context, this);
            this.autoConnectController.start();
            // The same handler object is registered both for QoE and for connection switching.
            connectionService.registerQoEHandler(qoeHandler);
            connectionService.registerConnectionSwitchHandler(qoeHandler);
            syncCurrentNetwork();
        }
    }

    public void onResumeState() {
        // Clears the flag and resumes the services; the controller and qoeHandler are started and
        // created again only by a later successful provisioning callback.
        suspended = false;
        connectionService.onResumeState();
        networkMonitor.onResumeState();
        if (profileManager != null) {
            profileManager.onResumeState();
        }
    }

    public void onSuspendState() {
        // Expects provisioning to have run, since profileManager and qoeHandler are used directly;
        // qoeHandler drops its subscriptions and is released, so startConnection cannot succeed
        // until provisioning runs again.
        suspended = true;
        autoConnectController.stop();

        connectionService.onSuspendState();
        networkMonitor.onSuspendState();

        profileManager.onSuspendState();
        qoeHandler.unsubscribeAll();
        qoeHandler = null;
    }

    @Override
    public void registerConnectionStatusListener(ConnectionStatusListener listener) {
        // A null Handler here means callbacks are posted to the main looper.
        registerConnectionStatusListener(listener, null);

    }

    public void registerConnectionStatusListener(ConnectionStatusListener listener, Handler handler) {
        // Null listeners are ignored; a repeat registration replaces the Handler for that
        // listener.
        if (listener != null) {
            synchronized (connectionStatusListeners) {
                connectionStatusListeners.put(listener, handler);
            }

        }

    }


    /**
     * Registers the callback to get list of networks available to connect.
     * Registering does not invoke the callback immediately.
     */
    @Override
    public void registerNetworksListener(NetworksListener networkListener) {
        registerNetworksListener(networkListener, null);
    }

    /**
     * Same pattern: null listeners are ignored and a null Handler means the main looper.
     */
    public void registerNetworksListener(NetworksListener networkListener, Handler handler) {

        if (networkListener != null) {
            synchronized (networksListeners) {
                networksListeners.put(networkListener, handler);
            }

        }
    }

    @Override
    public void unregisterNetworksListener(NetworksListener networkListener) {
        // Removing a listener that was never registered does nothing; this is the only unregister
        // method in the class.
        synchronized (networksListeners) {
            networksListeners.remove(networkListener);
        }
    }

    @Override
    public void registerWifiStateListener(WifiStateListener wifiStateListener) {

        registerWifiStateListener(wifiStateListener, null);

    }

    public void registerWifiStateListener(WifiStateListener wifiStateListener, Handler handler) {

        // Null listeners are ignored; a repeat registration replaces the Handler for that
        // listener.
        if (wifiStateListener != null) {
            synchronized (wifiStateListeners) {
                wifiStateListeners.put(wifiStateListener, handler);
            }

        }
    }

    /**
     * Retries the connection on the current network, if the connection
     * service allows a retry.
     * 
     * @param connectionMode
     *            Mode of connection.
     * @return boolean, true if connection could be retried.
     */
    public synchronized boolean retryConnection(int connectionMode) {

        Logger2.i("SMCConnectionManager",
                new Object[] { "called retryConnection, connectionMode=", connectionMode });
        // The service decides whether a retry is allowed; the int mode is converted back into the
        // service's mode type with ConnectionCodes.getConnectionModeOf.
        if (connectionService.canRetryConnection()) {
            return connectionService.retryConnection(ConnectionCodes.getConnectionModeOf(connectionMode));
        } else {
            Logger2.i("SMCConnectionManager",
                    new Object[] { "Cannot retry connection."
                            + " Retry connection will only work if network is in an Associated state or "
                            + "behind a Walled garden" });
            return false;
        }
    }

    /**
     * Switches away from the current active network.
     * 
     * @param switchType
     *            type of switch.
     * @return boolean, always true.
     */
    public synchronized boolean switchNetwork(SwitchType switchType, Object extras) throws SmcException {

        Logger2.i("SMCConnectionManager",
                new Object[] { "Switch from current network called"

                });
        // Forwarded as is; true is returned whenever the service call does not throw.
        connectionService.switchNetwork(switchType, extras);
        return true;
    }

    /**
     * Starts a connectivity test on the current network.
     */
    public synchronized void testConnectivity() {

        // Forwarded to the connection service without a result.
        connectionService.testConnectivity();
    }

    /**
     * Updates the key of the network with the given SSID and security.
     * 
     * 
     * @param network
     *            Network whose Wifi key needs to be updated
     * @return boolean, result of the update; false if the network is null or
     *         has no SSID or security.
     */
    @Override
    public synchronized boolean updateNetworkKey(WifiNetwork network) {

        boolean bReturn = false;

        if (network == null) {
            Logger2.e("SMCConnectionManager", "Cannot update null network!");
            return false;
        }

        Logger2.i("SMCConnectionManager",
                new Object[] { String.format(
                        "Update network key called for : Ssid = %s , Security = %s",
                        network.getSsid(), network.getSecurity()) });
        // A null or empty SSID or security returns false without calling the service.
        if (StringUtils.isNullOrEmpty(network.getSsid())
                || StringUtils.isNullOrEmpty(network.getSecurity())) {
            return false;
        }

        com.sollevel.conn.wlan.WifiNetwork wn = networkMonitor.getNetwork(network.getSsid(),
                network.getSecurity());
        // The key is set on the service's network object, not on the caller's, and that object is
        // what the service updates.
        wn.setPassword(network.getWifiKey());

        bReturn = connectionService.updateNetworkKey(wn);
        Logger2.i("SMCConnectionManager", new Object[] { "Update network returned "
                + bReturn });
        return bReturn;
    }

    /**
     * Carries the raw RSSI; conversion to a signal level happens in handleRssiChanged.
     */
    private class RssiChangedEvent extends Event {
        final int rssi;

        RssiChangedEvent(int rssi) {
            super("RssiChangedEvent");
            this.rssi = rssi;
        }
    }

    /**
     * Both states are kept, but handleWifiStateChanged uses only the current one.
     */
    private class WifiStateChangedEvent extends Event {
        final int previousWifiState;
        final int currentWifiState;

        WifiStateChangedEvent(int previousWifiState, int currentWifiState) {
            super("WiFiStateChangedEvent");
            this.previousWifiState = previousWifiState;
            this.currentWifiState = currentWifiState;
        }
    }

    /**
     * The collection is the clone made in AvailableNetworksListener, so it does not change while
     * queued.
     */
    private class AvailableNetworksEvent extends Event {

        final OMAvailableNetworksEvent.UpdateType updateType;
        final NetworkCollection networkList;

        AvailableNetworksEvent(OMAvailableNetworksEvent.UpdateType updateType, NetworkCollection networkList) {
            super("AvailableNetworksEvent");
            this.updateType = updateType;
            this.networkList = networkList;
        }
    }

    /**
     * Snapshot of the progress event's fields; handleConnectionEvent reads all of them except the
     * accumulator.
     */
    private class ConnectionEvent extends Event {
        final com.sollevel.credentials.ConnectionEvent status;
        final com.sollevel.conn.ConnectionInfo network;
        final ConnectionTrigger connectionMode;
        final int statusCode;
        final CompositeAccumulator accumulator;
        final Object extras;

        ConnectionEvent(com.sollevel.credentials.ConnectionEvent status, ConnectionInfo network,
                ConnectionTrigger connectionMode, int statusCode, CompositeAccumulator accumulator,
                Object extras) {
            super("ConnectionEvent");
            this.status = status;
            this.network = network;
            this.connectionMode = connectionMode;
            this.statusCode = statusCode;
            this.accumulator = accumulator;
            this.extras = extras;
        }
    }

    /**
     * Runs on the bus delivery thread and only queues the raw RSSI for this thread.
     */
    private class WifiRssiListener extends EventReceiver<OMWiFiRssiEvent> {
        @Override
        public void onEvent(OMWiFiRssiEvent event) {
            RssiChangedEvent e = new RssiChangedEvent(event.getRssi());
            postEvent(e);
        }
    }

    private class WifiStateChangeListener extends EventReceiver<OMWiFiStateChangeEvent> {
        @Override
        public void onEvent(OMWiFiStateChangeEvent event) {
            WifiStateChangedEvent e = new WifiStateChangedEvent(event.getPreviousWiFiState(),
                    event.getCurrentWiFiState());
            postEvent(e);
        }
    }

    private class AvailableNetworksListener extends EventReceiver<OMAvailableNetworksEvent> {

        @Override
        public void onEvent(OMAvailableNetworksEvent event) {
            // Cloned on the delivering thread so the queued event keeps the list exactly as it was
            // when published.
            NetworkCollection newList = event.getNetworkList().clone();
            AvailableNetworksEvent e = new AvailableNetworksEvent(event.getUpdateType(), newList);
            postEvent(e);

        }
    }

    private class ConnectionProgressListener extends EventReceiver<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            // Copies every field out of the bus event so the handler reads the values as they were
            // at delivery.
            ConnectionEvent e = new ConnectionEvent(event.getStatus(), event.getNetwork(),
                    event.getConnectionMode(), event.getStatusCode(), event.getAccumulator(),
                    event.getExtras());
            postEvent(e);
        }
    }

    private class SpeedTestListener extends EventReceiver<OMSpeedTestCompleteEvent> {
        @Override
        public void onEvent(final OMSpeedTestCompleteEvent event) {
            // status code 1 marks a successfully completed test
            if (event != null && event.getStatusCode() == 1) {

                // pass speed test event to QoE handler
                Network2 network = getActiveNetwork();
                // Only mobile networks are handed to the QoE handler, and only while it exists;
                // the quality listeners are notified either way.
                if (network != null && network instanceof MobileNetwork && qoeHandler != null) {
                    qoeHandler.onSpeedTestComplete(event, (MobileNetwork) network);
                }

                Logger2.i("SMCConnectionManager", new Object[] { "Received successful test completed posting Connection Quality Result" });
                // Latency-only tests reach the LatencyTestStats callback; every other mode reaches
                // the SpeedTestStats callback.
                if (event.getTestMode() == SpeedTestMode.LATENCY_ONLY) {
                    notifyConnectionQuality((LatencyTestStats) event.getSMCSpeedTestStats());
                } else {
                    notifyConnectionQuality(event.getSMCSpeedTestStats());
                }
            }

        }

    }

    /**
     * Interface is used to serve the connection status to the interested
     * handlers. The client can have ConnectionStatusListener, which will be
     * invoked whenever its connection status changes.
     */
    public interface ConnectionStatusListener {
        /**
         * errorCode is the value mapped by ConnectionCodes.mapErrorCode, and errorCodeExtra is the
         * extras value when it is an Integer, otherwise 0.
         */
        void onConnectionStatusChanged(int connectionStatusCode, int errorCode, Network2 network,
                int connectionMode, int errorCodeExtra, Object extras);
    }

    public interface NetworksListener {
        /**
         * updateType is the event code from ConnectionCodes.getEventCode; networkList may carry
         * error 1 or 2 from the location checks in dispatchEvent.
         */
        void onNetworksAvailable(NetworkState networkList, int updateType);
    }


    public interface NetworksAvailableCallback {
        boolean onNetworksAvailable(final ArrayList<WifiNetwork> networks);
    }

    public interface WifiStateListener {
        /**
         * Receives the current state from the Wi-Fi state event, not the previous one.
         */
        void onWiFiRadioStateChanged(int wifiState);
    }

    public interface ConnectionListener {

        /**
         * connected is true for a connected status code and false for a disconnected one; other
         * codes do not reach this callback.
         */
        void onConnection(boolean connected, Network2 network);
    }

    public interface SignalLevelListener {
        /**
         * signalLevel is the value computed by the connection service from the raw RSSI.
         */
        void onSignalLevelChanged(int signalLevel);
    }

    public interface ConnectionQualityListener {
        /**
         * Exactly one of the two overloads is called per successful speed test, chosen by the test
         * mode.
         */
        void onConnectionQualityUpdate(SpeedTestStats statsUpdate);
        void onConnectionQualityUpdate(LatencyTestStats statsUpdate);
    }

}
