/*
 * Runs one background event thread that keeps three views of nearby Wi-Fi networks: a sorted
 * collection of networks that may be shown, a list of networks filtered out by policy, and an OM
 * store that holds every scanned access point, including repeated SSIDs. Listeners on the shared
 * EventCenter turn bus events into private events posted to this thread, and onEvent sends each
 * one to its handler. Scan results rebuild all three views in updateNetworkList, while provision,
 * ACA and debug-mode changes rebuild them through NetworkRefresher. Connection progress marks the
 * active and mobile-data networks, and Themis responses set ranking state and re-sort the
 * collection. Changes to the collections are guarded by the NetworkService monitor, and each
 * change ends by broadcasting an OMAvailableNetworksEvent that carries a clone of the collection.
 */
package com.sollevel.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.activation.ProvisionManager.ProvisionResult;
import com.sollevel.activation.ProvisionManager.ProvisionState;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.NetworkListStore;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.conn.ConnectionInfo;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.cell.CellNetworkInfo;
import com.sollevel.conn.cell.NetworkUtil;
import com.sollevel.conn.wlan.WifiConnectionInfo;
import com.sollevel.conn.wlan.WifiConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.EventHandlerThread;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMMinThemisRankingChangedEvent;
import com.sollevel.events.OMPreferenceCheckedEvent;
import com.sollevel.events.OMPreferredNetworkEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecentConnectionHistoryEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMWiFiNetworkExclusiveChangeEvent;
import com.sollevel.events.wifi.OMWiFiRssiEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.l.netcharacterization.NetworkCharacterizationLogger;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.receivers.ProvisionReceiver;
import com.sollevel.themis.NetworkEntry;
import com.sollevel.themis.ThemisApResponse;
import com.sollevel.themis.ThemisHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Service that keeps the collections of available, filtered and OM networks up to date
 * from Wi-Fi scan results, connection events and Themis responses.
 */

public final class NetworkService extends EventHandlerThread implements ProvisionReceiver.ProvisionCallback
{
    /**
     * Lazily created singleton, assigned only inside the synchronized getInstance.
     */
    private static NetworkService          instance;

    /**
     * Null until initialize or a successful provision callback creates it, and set back to null by
     * onSuspendState, so every use below checks it first.
     */
    private ThemisHandler                  themisManager;
    /**
     * Read from ClientSettings at construction and updated by PreferenceCheckedListener;
     * getNetwork uses it to choose between loading the FHIS record and loading directory info.
     */
    private boolean                        fhisDebugMode;
    /**
     * Compared with each incoming DS preference so that only a real change triggers a network
     * refresh.
     */
    private boolean                        dsDebugMode;
    /**
     * These four listeners are kept in fields so that unregisterEventListeners can unsubscribe the
     * same instances that registerEventListeners subscribed.
     */
    private PreferenceCheckedListener      preferenceListener;
    private AcaStateListener               acaStateListener;
    private ThemisFindApListener           findApListener;
    private MinRankingChangedListener      rankingChangedListener;

    // all networks currently available, accessible via the fetchNetwork() method
    private NetworkCollection              networkCollection;

    /**
     * Filled from every scan entry, including extra access points of an already seen SSID; it also
     * answers frequency lookups by SSID and BSSID and supplies the networks Themis post-processes.
     */
    private OMNetworkStore                 omNetworks;
    private Context                        context;
    /**
     * Guards initialize so the thread is started and the listeners are subscribed at most once.
     */
    private boolean                        started;
    /**
     * Delivers provision events to onProvisionCallback; registered at the end of initialize.
     */
    private ProvisionReceiver              eventSubscriber;
    /**
     * Set while the radio reports the disabled state; onScanComplete drops scan lists while it is
     * true.
     */
    private boolean                        wifiDisabled = false;
    /**
     * True when the stored activation state is 3 or after onSuspendState; while it is true no
     * ThemisHandler is created.
     */
    private boolean                        suspended  = false;

    /**
     * Orders each new list before it replaces the contents of networkCollection.
     */
    private NetworkSorter                  networkAssessor;
    /**
     * Chosen on each RECEIVED_IP just before addLinkAccumulators reads it, so it is set whenever
     * link data is added.
     */
    private FrequencyProvider              frequencyProvider;
    /**
     * Set when FHIS debug mode is switched off; the next getNetwork that loads directory info
     * clears the NetworkListStore cache once and then resets it.
     */
    private boolean                        fhisCachePending;
    // collection of networks filtered (rejected) because not allowed to connect to.
    // cleared whenever the networks are refreshed so that previously filtered networks
    // can be checked again and added to the available networks collection.
    private NetworkList                    filteredNetworks;
    /**
     * Prevents a second ThemisHandler; onResumeState resets it so the next successful provision
     * creates a new one.
     */
    private boolean                        themisInitialized = false;
    /**
     * Only ever OR-ed to true in updateNetworkList, when a scanned network reports that it is
     * preferred.
     */
    private boolean                        hasPreferredNetwork;
    
    /**
     * This class implements a listener that listens for wi-fi status change events.
     */
    private class WifiStateListener extends EventReceiver<OMWiFiStateChangeEvent>
    {
        /**
         * Runs on the thread that delivers the bus event, so it only wraps the new radio state and
         * leaves the handling to the service thread.
         */
        @Override
        public void onEvent(OMWiFiStateChangeEvent e)
        {
            WifiRadioEvent wee = new WifiRadioEvent(e.getCurrentWiFiState());
            postEvent(wee);
        }
    }

    /**
     * This class implements a listener that listens for wi-fi rssi change events.
     */
    private class WifiRssiListener extends EventReceiver<OMWiFiRssiEvent>
    {
        /**
         * Passes the raw RSSI value through unchanged; onWifiRssiChanged applies it to the active
         * network.
         */
        @Override
        public void onEvent(OMWiFiRssiEvent e)
        {
            WifiRssiChangeEvent wce = new WifiRssiChangeEvent(e.getRssi());
            postEvent(wce);
        }
    }

    /**
     * Refreshes directly on the delivering thread instead of posting an event; refreshNetworks
     * takes the service lock itself.
     */
    private class MinRankingChangedListener extends EventReceiver<OMMinThemisRankingChangedEvent>
    {
        @Override
        public void onEvent(OMMinThemisRankingChangedEvent e)
        {
            NetworkCharacterizationLogger.info("OM.NetworkService", "received minimum ranking changed event, updating networks.");
            new NetworkRefresher().refreshNetworks();
        }
    }

    /**
     * Rebuilds the lists after the three ACA outcomes tested below and ignores every other state.
     */
    private class AcaStateListener extends EventReceiver<OMAcaStateChangeEvent>
    {
        @Override
        public void onEvent(OMAcaStateChangeEvent acaStateChangeEvent)
        {
            if ( acaStateChangeEvent != null )
            {
                OMAcaStateChangeEvent.AcaState acaState = acaStateChangeEvent.getAcaState();
                if(acaState == OMAcaStateChangeEvent.AcaState.aca_success || acaState == OMAcaStateChangeEvent.AcaState.reverted_to_manual_assigned
                   || acaState == OMAcaStateChangeEvent.AcaState.aca_reissue_success )
                {
                    NetworkCharacterizationLogger.info("OM.NetworkService", "received OMAcaStateChangeEvent AcaStateType = ", acaState, " , update networks");
                    // The store cache is cleared before the refresh, so the networks rebuilt next
                    // start from an emptied cache.
                    NetworkListStore.getInstance(context).clearCache();
                    new NetworkRefresher().refreshNetworks();
                }
                
            }
        }
    }
    /**
     * A Listener that listens for OMWiFiNetworkExclusiveEvent
     */
    private class ExclusiveChangeListener extends EventReceiver<OMWiFiNetworkExclusiveChangeEvent>
    {
        /**
         * Runs on the delivering thread; the SSID match is case-insensitive, and an SSID not in
         * the collection only has its filtered-list effect.
         */
        @Override
        public void onEvent(OMWiFiNetworkExclusiveChangeEvent e)
        {
            if(e != null)
            {
                String ssid = e.getSsid();
                boolean isExclusiveOn = e.isExclusiveOn();
                NetworkCharacterizationLogger.debug("OM.NetworkService", "exclusive ssid: ", ssid, ", isExclusiveOn: ", isExclusiveOn);
                WifiNetwork eNetwork = networkCollection.getNetworkCaseInsensitive(ssid);
                if(eNetwork != null)
                {
                    eNetwork.setExclusive(isExclusiveOn);
                }
                // When an exclusive network is switched off we may have to show other networks
                // so clear the filtered networks to allow recharacterization to happen
                if(!isExclusiveOn){
                    filteredNetworks.clear();
                }
            }
        }
    }

    /**
     * Updates only a network that is already in the collection, matched case-insensitively; an
     * event for any other SSID is ignored.
     */
    private class PreferredNetworkListener extends EventReceiver<OMPreferredNetworkEvent>
    {
        @Override
        public void onEvent(OMPreferredNetworkEvent e)
        {
            if(e != null)
            {
                String ssid = e.getSsid();
                boolean isPreferred = e.isPreferred();
                NetworkCharacterizationLogger.debug("OM.NetworkService", "ssid:", ssid, ", isPreferred:", isPreferred);
                WifiNetwork pNetwork = networkCollection.getNetworkCaseInsensitive(ssid);
                if(pNetwork != null)
                {
                    pNetwork.setPreferred(isPreferred);
                }
            }
        }
    }
    
    // Interface implemented by classes providing frequency data for networks
    private interface FrequencyProvider
    {
        /**
         * Returns the frequency for the specified network
         * @param network
         * @return the frequency for the specified network
         */
        double getFrequency(WifiNetwork network);
    }

    // Returns the frequency of the current Wi-Fi connection, or -1.0 if there is none.
    // This class is only used for Android SDK versions >= 21.
    private class WifiFrequencyProvider implements FrequencyProvider
    {
        /**
         * Ignores its argument and reports the frequency of the current Wi-Fi connection, so it
         * only fits the network that just received an IP address.
         */
        @Override
        public double getFrequency(WifiNetwork network)
        {
            WifiConnectionInfo wifiConInfo;
            ConnectionManager connManager = ConnectionManager.getInstance(context);
            wifiConInfo = connManager.getWifiConnectionInfo();
            return wifiConInfo != null ? wifiConInfo.getFrequency() : -1.0;
        }
    }

    // Returns the frequency value for a Wi-Fi network provided by the frequency map.
    // This class is only used for Android SDK versions < 21.
    private class LegacyFrequencyProvider implements FrequencyProvider
    {
        /**
         * Looks the network up in omNetworks by SSID and BSSID, which only works for networks
         * added by the last scan.
         */
        @Override
        public double getFrequency(WifiNetwork network)
        {
            return getFrequencyValue(network.getSSID(), network.getBSSID());
        }
    }

    /**
     * Copies the request list, scan-list response and response code into a private event so
     * recharacterization runs on the service thread.
     */
    private class ThemisFindApListener extends EventReceiver<OMThemisFindAPResponseEvent>
    {
        @Override
        public void onEvent(OMThemisFindAPResponseEvent findApResp)
        {
            if ( findApResp != null)
            {
                NetworkCharacterizationLogger.info("OM.NetworkService", "OMThemisFindAPResponseEvent received ");
                ThemisScanListResponseEvent scanListResponseEvent = new ThemisScanListResponseEvent(findApResp.getNetworkRequestList(),findApResp.getScanListResponse(),findApResp.getResponseCode());
                postEvent(scanListResponseEvent);
            }

        }
    }

    private class ConnectionEventListener extends EventReceiver<OMConnectionEvent>
    {
        ConnectionEventListener() { }

        @Override
        public void onEvent(OMConnectionEvent ce)
        {
            // Every field of the bus event is copied so that onConnectionProgress and the later
            // broadcast see the same values.
            ConnectionProgressEvent ec = new ConnectionProgressEvent(ce.getStatus(),ce.getNetwork(),ce.getConnectionMode(),ce.getStatusCode(),ce.getAccumulator(),ce.getCurrentSessionId(),ce.getExtras());
            postEvent(ec);
        }
    }

    // listener for OMWiFiScanResultEvent
    private class ScanResultListener extends EventReceiver<OMWiFiScanResultEvent>
    {
        ScanResultListener() { }

        /**
         * The scan list is passed along by reference, not copied, and is read later on the service
         * thread.
         */
        @Override
        public void onEvent(OMWiFiScanResultEvent wifiScanEvent)
        {
            List<ScanResult> networkList = wifiScanEvent.getNetworkScanList();
            ScanCompleteEvent sce;
            sce = new ScanCompleteEvent(networkList);
            postEvent(sce);
        }
    }

    private class PreferenceCheckedListener extends EventReceiver<OMPreferenceCheckedEvent>
    {
        @Override
        public void onEvent(OMPreferenceCheckedEvent e)
        {
            EventHandlerThread.Event newEvent;

            // An FHIS change posts an event on every notification, even when the value did not
            // change; turning it off also marks the directory cache for clearing.
            if (e.getPreferenceType().equals(OMPreferenceCheckedEvent.PreferenceType.FHIS_DEBUG_MODE))
            {
                fhisDebugMode = e.isEnabled();
                if ( !fhisDebugMode )
                    fhisCachePending = true;
                newEvent = new FhisDebugModeChangeEvent();
            }
            else if (e.getPreferenceType().equals(OMPreferenceCheckedEvent.PreferenceType.DS_DEBUG_MODE))
            {
                // A DS notification equal to the current mode returns early without posting
                // anything.
                boolean dsModeOn = e.isEnabled();
                if(dsDebugMode != dsModeOn)
                {
                    dsDebugMode = dsModeOn;
                    newEvent = new DsDebugModeChangeEvent();
                }
                else
                    return;
            }
            else
            {
                return;
            }
            postEvent(newEvent);
        }
    }

    /**
     * Does nothing while no ThemisHandler exists, for example while suspended.
     */
    public void deleteAllCachedData()
    {
        if ( themisManager != null)
        {
            NetworkCharacterizationLogger.info("OM.NetworkService", "Deleting Themis cached data");
            themisManager.deleteAllCachedData();
        }
    }

    /**
     * Rebuilds every list from the most recent scan results and keeps the active network in step
     * with the rebuilt objects.
     */
    private class NetworkRefresher
    {
        NetworkRefresher()
        {

        }

        /**
         * Swaps the active network for its rebuilt object. For example, an active network "Home"
         * that is absent from the new collection but present in filteredNetworks with the same
         * security is replaced by the filtered copy, and it keeps the old connection status.
         */
        private void updateActiveNetwork(ActiveNetworkInfo ani)
        {
            WifiNetwork curNetwork = ani.getNetwork();
            // try and get a fresh copy of the active network from the networks list
            WifiNetwork updatedNetwork = networkCollection.getNetwork(curNetwork.ssid);
            if (updatedNetwork == null)
            {
                NetworkCharacterizationLogger.info("OM.NetworkService", "network not found in scanned collection, looking in filtered list");
                updatedNetwork = filteredNetworks.getNetwork(curNetwork.ssid, curNetwork.security);
            }
            if (updatedNetwork == null)
            {
                NetworkCharacterizationLogger.error("OM.NetworkService", "network not found in filtered collection, will use older active network");
                updatedNetwork = curNetwork;
            }
            // now copy the current connection status to the updated network to make sure the
            // connection status is as recent as possible
            updatedNetwork.setConnectionStatus(curNetwork.getConnectionStatus());
            ani.setNetwork(updatedNetwork);
            NetworkCharacterizationLogger.info("OM.NetworkService", "updated active network information with new configuration");
        }

        // rebuild the network lists from the latest scan results
        void refreshNetworks()
        {
            NetworkCharacterizationLogger.info("OM.NetworkService", "updating networks after profile/DB update");
            // Java monitors are reentrant, so the debug-mode handlers that already hold this lock
            // can call in here safely.
            synchronized(NetworkService.this) // avoid Connection events interfering with the clearing of the network list
            {
                // The collection is emptied first, so the snapshot taken in updateNetworkList is
                // empty and every scanned network is treated as new and loaded fresh.
                networkCollection.clearNetworks();
                filteredNetworks.clear();
                omNetworks.clearNetworks();
                WifiUtil wifiManager = WifiUtil.getInstance(context);
                // Uses the last results held by WifiUtil; no new scan is started here.
                List<ScanResult> scanResults = wifiManager.getScanResult();
                // updateNetworkList already broadcasts ScanCompleted, so each refresh sends that
                // event and then the ProvisionCompleted event below.
                updateNetworkList(scanResults);
                // update active network so it has the connection status so UI can display it correctly
                ActiveNetworkInfo ani = networkCollection.getActiveNetworkInfo();
                if (ani != null)
                    updateActiveNetwork(ani);
                // notify UI so it can update the main connection status and network list display
                dispatchEvent(OMAvailableNetworksEvent.UpdateType.ProvisionCompleted);
            }
            NetworkCharacterizationLogger.info("OM.NetworkService", "networks updated after profile/DB update");
        }    
    }

    /**
     * Carries a radio state from WifiStateListener to onWifiRadioChanged on the service thread.
     */
    private class WifiRadioEvent extends EventHandlerThread.Event
    {
        private final int radioState;

        public WifiRadioEvent(int radioState)
        {
            super("WiFiRadioEvent");
            this.radioState = radioState;
        }

        public int getRadioState() { return radioState; }
    }

    private class WifiRssiChangeEvent extends EventHandlerThread.Event
    {
        private final int rssi;

        public WifiRssiChangeEvent(int rssi)
        {
            super("WiFiRssiChangeEvent");
            this.rssi = rssi;
        }

        public int getRssi() { return rssi; }
    }

    /**
     * Carries the scan list from ScanResultListener to onScanComplete; the list may be null or
     * empty.
     */
    private class ScanCompleteEvent extends EventHandlerThread.Event
    {
        private final List<ScanResult> scannedNetworks;

        public ScanCompleteEvent(List<ScanResult> scannedNetworks)
        {
            super("ScanCompleteEvent");
            this.scannedNetworks = scannedNetworks;
        }

        public List<ScanResult> getScannedNetworks()
        {
            return scannedNetworks;
        }
    }

    private class DsDebugModeChangeEvent extends EventHandlerThread.Event
    {
        public DsDebugModeChangeEvent()
        {
            super("DSDebugModeChangeEvent");
        }
    }

    private class FhisDebugModeChangeEvent extends EventHandlerThread.Event
    {
        public FhisDebugModeChangeEvent()
        {
            super("FhisDebugModeChangeEvent");
        }
    }

    /**
     * Holds the Themis request list, the response list and the HTTP-style response code;
     * onThemisScanListResponse treats 200 as success.
     */
    private class ThemisScanListResponseEvent extends EventHandlerThread.Event
    {
        ArrayList<ThemisApResponse> scanListResponse ;
        ArrayList<NetworkEntry> networkRequestList ;
        int responseCode ;

        public ThemisScanListResponseEvent(ArrayList<NetworkEntry> list, ArrayList<ThemisApResponse>scanRespList,
                                            int responseCode)
        {
            super("ThemisScanListResponseEvent");
            scanListResponse = new ArrayList<ThemisApResponse>();
            networkRequestList = new ArrayList<NetworkEntry>();
            this.responseCode = -1;
            networkRequestList = list;
            scanListResponse = scanRespList;
            this.responseCode = responseCode;

        }

        public ArrayList<NetworkEntry> getNetworkRequestList() { return networkRequestList; }
        public int getResponseCode() { return responseCode; }
        public ArrayList<ThemisApResponse> getScanListResponse() { return scanListResponse; }
    }

    /**
     * The fields are read directly by onConnectionProgress and broadcastConnectionProgress, which
     * rebuilds the public event from them.
     */
    private class ConnectionProgressEvent extends EventHandlerThread.Event
    {
        private final ConnectionEvent status;
        private final ConnectionInfo connection;
        private final ConnectionTrigger connectionMode;
        private final int statusCode;
        private final CompositeAccumulator accumulator;
        private final String sessionId;
        private final Object extras;
        public ConnectionProgressEvent(ConnectionEvent status, ConnectionInfo connection,
                                        ConnectionTrigger connectionMode, int statusCode,
                                        CompositeAccumulator accumulator, String currentSessionId,Object extras)
        {
            super("ConnectionEvent");
            this.status = status;
            this.connection = connection;
            this.connectionMode = connectionMode;
            this.statusCode = statusCode;
            this.accumulator = accumulator;
            this.sessionId = currentSessionId;
            this.extras = extras;
        }
    }

    private class ConnectionHistoryListener extends EventReceiver<OMRecentConnectionHistoryEvent>
    {
        @Override
        public void onEvent(OMRecentConnectionHistoryEvent e)
        {
            if ( e != null )
            {
                NetworkCharacterizationLogger.info("OM.NetworkService", "received recent history event");
                // The lookup uses the SSID only, and a record for a network that is not in the
                // current collection is ignored.
                WifiNetwork network = networkCollection.getNetwork(e.getConnectionRecord().getSsid());
                if ( network != null )
                {
                    int statusCode = e.getConnectionRecord().getConnectionStatusCode();
                    //If one of the following Success status codes then we assume login and authentication status succeeded
                    if ( statusCode==18050 || statusCode==17050 ||
                            statusCode==22000 || statusCode==26050 )
                        network.OnLoginSuccess();
                }
            }
        }
    }

    /**
     * Returns whatever the OM store holds for this SSID and BSSID pair; LegacyFrequencyProvider
     * relies on it.
     */
    public double getFrequencyValue(String ssid, String bssid)
    {
        return omNetworks.getFrequencyValue(ssid, bssid);
    }

    /**
     * Called once from initialize; these listener instances are not kept, so
     * unregisterEventListeners does not remove them and they stay subscribed across suspend and
     * resume.
     */
    private void registerNetworkListeners()
    {
        EventCenter cs = EventCenter.getInstance();
        cs.subscribe(OMWiFiScanResultEvent.class, new ScanResultListener());
        cs.subscribe(OMConnectionEvent.class, new ConnectionEventListener());
        cs.subscribe(OMPreferredNetworkEvent.class, new PreferredNetworkListener());
        cs.subscribe(OMRecentConnectionHistoryEvent.class, new ConnectionHistoryListener());
        cs.subscribe(OMWiFiRssiEvent.class, new WifiRssiListener());
        cs.subscribe(OMWiFiStateChangeEvent.class, new WifiStateListener());
        cs.subscribe(OMWiFiNetworkExclusiveChangeEvent.class, new ExclusiveChangeListener());
        NetworkCharacterizationLogger.info("OM.NetworkService", "registered for events - success");
    }

    /**
     * Subscribes the field instances so the same objects can later be passed to unsubscribe.
     */
    private void registerEventListeners()
    {
        EventCenter cs = EventCenter.getInstance();
        cs.subscribe(OMPreferenceCheckedEvent.class, preferenceListener);
        cs.subscribe(OMAcaStateChangeEvent.class, acaStateListener);
        cs.subscribe(OMThemisFindAPResponseEvent.class, findApListener);
        cs.subscribe(OMMinThemisRankingChangedEvent.class, rankingChangedListener);
    }

    /**
     * Adds link-speed and frequency leaves for a network that just got an IP address. For example,
     * a link speed of 72 gives "72Mbps" and a frequency of 2437.0 gives "2437.0MHz"; with no Wi-Fi
     * connection info the speed is just "Mbps".
     */
    private void addLinkAccumulators(WifiNetwork network, CompositeAccumulator accumulator)
    {
        LeafAccumulator linkAccumulator;
        double bitRate;
        String bitRateStr;
        double frequency;
        WifiConnectionInfo wifiConnectionInfo = ConnectionManager.getInstance(context).getWifiConnectionInfo();

        bitRateStr = wifiConnectionInfo != null ? String.valueOf(wifiConnectionInfo.getLinkSpeed()) : "";
        // Mbps = Mega bits per second
        bitRateStr += "Mbps";
        linkAccumulator = new LeafAccumulator("linkSpeed", bitRateStr);
        accumulator.addLeafAccumulator(linkAccumulator);
        frequency = frequencyProvider.getFrequency(network);
        // The providers return -1.0 when they have no value, and in that case no frequency leaf is
        // added.
        if (frequency != -1.0)
        {
            linkAccumulator = new LeafAccumulator("frequency", String.valueOf(frequency + "MHz"));
            accumulator.addLeafAccumulator(linkAccumulator);
        }
    }

    /**
     * Listeners receive the clone made by getNetworkCollection, not the live collection that this
     * thread keeps changing.
     */
    private void dispatchEvent(OMAvailableNetworksEvent.UpdateType updateType)
    {
        OMAvailableNetworksEvent evt = new OMAvailableNetworksEvent(getNetworkCollection(), updateType);
        EventCenter cs = EventCenter.getInstance();
        cs.broadcast(evt);
    }

    /**
     * Runs on the service thread, holding the lock so scans and refreshes cannot change the
     * collection halfway through.
     */
    private void onConnectionProgress(ConnectionProgressEvent se)
    {
        if (se == null)
        {
            NetworkCharacterizationLogger.error("OM.NetworkService", "encountered null connection progress event argument");
            return;
        }
        synchronized(this)
        {
            ConnectionInfo mdsConn;
            ConnectionInfo conn = se.connection;

            if (conn instanceof WifiNetwork)
            {
                updateNetworkForConnection(se);
                // A walled-garden connection makes Themis reprocess every OM network.
                if (se.status == ConnectionEvent.CONNECTED_WALLED && themisManager != null)
                {
                    themisManager.postProcessNetworks(omNetworks.getAllOMNetworks());
                }
            }
            else if (conn instanceof CellNetworkInfo)
            {
                // Clear Mds network if Mds is now disconnected.
                if (se.status == ConnectionEvent.DISCONNECTED)
                {
                    networkCollection.clearMdsNetwork();
                    NetworkCharacterizationLogger.info("OM.NetworkService", "DISCONNECTED - removed MDS network");
                }
                // Set Mds network if Mds connection is available.
                else if (se.status == ConnectionEvent.CONNECTED && themisManager != null)
                {
                    mdsConn = se.connection;
                    networkCollection.setMdsNetwork((CellNetworkInfo)mdsConn);
                    NetworkCharacterizationLogger.info("OM.NetworkService", "CONNECTED - added MDS network");
                    themisManager.postProcessNetworks(omNetworks.getAllOMNetworks());
                }
            }
            // Every non-null event is broadcast, whatever its connection type, and then the
            // available-networks update follows.
            broadcastConnectionProgress(se);

            // notify listeners of the available networks after the connection status change
            dispatchEvent(OMAvailableNetworksEvent.UpdateType.ConnectionStatusUpdate);
        }
    }

    // records the Wi-Fi connection status on the active network
    private void updateNetworkForConnection(ConnectionProgressEvent se)
    {
        // Callers pass only events whose connection is a WifiNetwork, so this cast holds.
        WifiNetwork network = (WifiNetwork) se.connection;
        ConnectionEvent status = se.status;
        CompositeAccumulator accumulator = se.accumulator;
        NetworkCharacterizationLogger.debug("OM.NetworkService", String.format("Network=%s Status=%s", network.ssid, status.toString()));
        // The active network is set even for DISCONNECTED so listeners see the final status before
        // it is cleared on the next line. A network stopped for a missing key never reached the
        // link either, so it goes back among the listed networks for the next connect.
        networkCollection.setActiveNetwork(se.connectionMode, (WifiNetwork) se.connection, status, se.statusCode, se.extras);
        if (status == ConnectionEvent.DISCONNECTED || status == ConnectionEvent.WIFI_KEY_REQUIRED)
        {
            networkCollection.clearActiveNetwork();
            return;
        }
        if (status == ConnectionEvent.RECEIVED_IP)
        {
            // Link frequency comes from the current connection on SDK 21 and later, and from the
            // OM store's per-BSSID frequency on older SDKs.
            frequencyProvider = DeviceIdentity.getAndroidSdkVersion() < 21 ? new LegacyFrequencyProvider() : new WifiFrequencyProvider();
            addLinkAccumulators(network, accumulator);
            // A Wi-Fi IP address with no mobile data active means any recorded MDS network is
            // stale.
            if (!NetworkUtil.isMdsConnected(context))
            {
                networkCollection.clearMdsNetwork();
            }
        }
    }

    /**
     * Any DS mode change, on or off, rebuilds the lists so they are characterized again under the
     * new mode.
     */
    private void onDsDebugModeChange(DsDebugModeChangeEvent e)
    {
        synchronized(this) // avoid Connection events interfering with the clearing of the network list
        {
            NetworkRefresher nr = new NetworkRefresher();
            nr.refreshNetworks();
        }
    }

    /**
     * Rebuilds the lists so that getNetwork reloads each network with or without FHIS fields.
     */
    private void onFhisDebugModeChange(FhisDebugModeChangeEvent e)
    {
        synchronized(this) // avoid Connection events interfering with the clearing of the network list
        {
            NetworkRefresher nr = new NetworkRefresher();
            nr.refreshNetworks();
        }
    }

    private void onScanComplete(ScanCompleteEvent se)
    {
        synchronized(this)
        {
            // Scan lists that arrive while the radio is disabled are dropped, so the cleared lists
            // stay empty.
            if ( !wifiDisabled )
                updateNetworkList(se.getScannedNetworks());
        }
    }

    /**
     * Null is ignored. Otherwise the directory record and the connection-manager policy for the
     * SSID are loaded onto the network itself.
     */
    private void loadDirectoryInfo(WifiNetwork network)
    {
        if (network != null)
        {
            NetworkCharacterizationLogger.info("OM.NetworkService", "loadDirectoryRecord for Network=", network.ssid);
            network.loadDirectoryRecord(context);
            // get the CM policy for this network from the config manager
            network.setCmPolicy(ConfigManager.getInstance(context).getCMPolicy(network.ssid));
        }
    }

    /**
     * Loads the FHIS fields of a network, used when FHIS debug mode is ON
     * @param network the WifiNetwork for which information should be loaded
     */
    private void loadFhisRecord(WifiNetwork network)
    {
        // Null is ignored; the FHIS fields are loaded onto the network object itself.
        if (network != null)
        {
            NetworkCharacterizationLogger.info("OM.NetworkService", "loadFhisRecord for Network=", network.ssid);
            network.initFhisNetworkFields(context);
        }
    }

    /**
     * Checks if a network should be filtered out or not on the basis
     * of CM Policy and network record, e.g. 802.1x networks without directory records.
     * @param network the network for which filtering needs to be done
     * @return true if the network is to be filtered, and false otherwise
     */
    private boolean isFilteredNetwork(WifiNetwork network)
    {
        if (network == null)
        {
            return true;
        }
        // A policy flagged as do-not-show hides the network whatever its record says.
        if(network.getCmPolicy() != null && network.getCmPolicy().getDoNoShow())
        {
            return true;
        }
        // Filter 802.1x network without directory record or set as exclusive
        if(network.networkRecord != null && network.networkRecord.is8021X() && ((network.networkRecord.getSource() != WifiNetworkRecord.NetworkSource.DIRECTORY) || network.isExclusive()))
        {
            NetworkCharacterizationLogger.debug("OM.NetworkService", String.format("Filtered network: %s(%s-%s)", network.ssid, network.security, network.bssid));
            return true;
        }
        
        return false;
    }

    /**
     * Runs without the lock and updates only the active network's rank from the raw RSSI.
     */
    private void onWifiRssiChanged(WifiRssiChangeEvent wce)
    {
        networkCollection.setActiveNetworkRank(wce.getRssi());
    }

    private void onWifiRadioChanged(WifiRadioEvent wre)
    {
        int wifiRadioState = wre.getRadioState();
        NetworkCharacterizationLogger.info("OM.NetworkService", String.format("Wi-Fi status changed: %s", WifiConnectionManager.getHumanReadableWifiState(wifiRadioState)));
        // State 1 is the value this method logs as disabled; any other state clears the flag so
        // that later scans are accepted again.
        if (wifiRadioState == 1)
        {
            NetworkCharacterizationLogger.info("OM.NetworkService", "WIFI disabled - removing all networks from list");
            // The lists are cleared before the flag is set and the event is sent, so listeners
            // receive the emptied collection.
            clearNetworksOnWifiDisabled();
            wifiDisabled = true;
            dispatchEvent(OMAvailableNetworksEvent.UpdateType.ScanCompleted);
        }
        else
        {
            wifiDisabled = false;
        }
    }


    /**
     * Rebuilds the collection and the OM store from a scan list, reusing objects from the previous
     * collection so that their loaded directory data and status are kept.
     */
    private void updateNetworkList(List<ScanResult> networks)
    {
        WifiNetwork wifiNetwork;

        NetworkCharacterizationLogger.debug("OM.NetworkService", "updating network list - start");
        NetworkCharacterizationLogger.incrementCounter();

        // An empty or missing list is handled like a disabled radio, and ScanCompleted is still
        // broadcast at the end.
        if (networks == null || networks.size() == 0)
        {
            NetworkCharacterizationLogger.verbose("OM.NetworkService", "received empty scan list");
            clearNetworksOnWifiDisabled();
        }
        else
        {
            // nMap holds networks new in this scan and eMap holds networks reused from the
            // snapshot; both are keyed by SSID, so there is one entry per SSID.
            HashMap<String, WifiNetwork> nMap = new HashMap<String, WifiNetwork>();
            HashMap<String, WifiNetwork> eMap = new HashMap<String, WifiNetwork>();
            ArrayList<WifiScanResult> newOMNetworks = new ArrayList<WifiScanResult>(); 
            ArrayList<WifiScanResult> existingOMNetworks = new ArrayList<WifiScanResult>(); 
            // The first scan entry for an SSID creates or updates its network, and later entries
            // with that SSID only add access points, even when their security differs.
            List<String> ssidHistory = new ArrayList<String>();
            List<WifiNetwork> ssidDupList = new ArrayList<WifiNetwork>();

            // snapshot of the previous collection of networks, used to tell new networks
            // from the already known ones in the newly scanned list
            NetworkCollection snapshot = networkCollection.snapshot();

            for (ScanResult scanResult : networks)
            {
                // Scan entries with a null or empty SSID are skipped entirely.
                if(!StringUtils.isNullOrEmpty(scanResult.SSID))
                {    
                    wifiNetwork = new WifiNetwork();
                    wifiNetwork.updateFromScanResult(scanResult);
                    
                    if (!ssidHistory.contains(scanResult.SSID))
                    {
                        ssidHistory.add(scanResult.SSID);
                        // The match needs both SSID and security, so an SSID whose security has
                        // changed becomes a new network.
                        WifiNetwork foundNet = snapshot.getNetwork(wifiNetwork.ssid, wifiNetwork.security);

                        // A network not found in the previous collection is new, and it is
                        // added to a separate list.
                        if (foundNet == null)
                        {
                            nMap.put(wifiNetwork.getSSID(), wifiNetwork);
                            wifiNetwork.addAccessPoint(wifiNetwork.bssid, wifiNetwork.signalLevel, wifiNetwork.frequency);
                            newOMNetworks.add(new WifiScanResult(wifiNetwork));
                            hasPreferredNetwork = hasPreferredNetwork || wifiNetwork.isPreferred();
                        }
                        else
                        {
                        	// update network signal and frequency
                            foundNet.setSignal(scanResult.level);
                            foundNet.setFrequency(scanResult.frequency);
                            foundNet.setBssid(scanResult.BSSID);
                            foundNet.addAccessPoint(foundNet.bssid, foundNet.signalLevel, foundNet.frequency);
                            eMap.put(foundNet.getSSID(), foundNet);
                            wifiNetwork = foundNet;
                            existingOMNetworks.add(new WifiScanResult(foundNet));
                            hasPreferredNetwork = hasPreferredNetwork || foundNet.isPreferred();
                        }                        
                        
                        // Android maps the RSSI onto levels 0 to 3 here; for example, a strong
                        // signal gives 3.
                        wifiNetwork.setUISignalLevel(calculateSignalLevel(wifiNetwork.signalLevel,4));
                    }
                    else
                    {
                        // update non-distinct access point entries.
                        WifiNetwork updateNetwork = nMap.containsKey(wifiNetwork.getSSID()) ? nMap.get(wifiNetwork.getSSID()) : eMap.get(wifiNetwork.getSSID());
                        if (updateNetwork != null)
                        {
                            updateNetwork.addAccessPoint(wifiNetwork.bssid, wifiNetwork.signalLevel, wifiNetwork.frequency);
                        }
                        
                        // omNetworks still holds the previous scan at this point, so a repeated
                        // BSSID already known there is reused with fresh signal and frequency.
                        WifiNetwork omNetwork = omNetworks.getWiFiNetwork(wifiNetwork.ssid, wifiNetwork.bssid);
                        if (omNetwork !=null)
                        {
                            wifiNetwork = omNetwork;
                            wifiNetwork.setSignal(scanResult.level);
                            wifiNetwork.setFrequency(scanResult.frequency);
                        }
                        
                        // Repeated entries stay out of networkCollection but are added to the OM
                        // store below, so per-BSSID lookups can still find them.
                        ssidDupList.add(wifiNetwork);
                    }

                }
            }

            // The order of existing networks before new ones is only provisional, since the sort
            // decides the final order.
            ArrayList<WifiNetwork> fullList = new ArrayList<WifiNetwork>();
            fullList.addAll(eMap.values());
            fullList.addAll(nMap.values());

            networkAssessor.sort(fullList);
            // The collection is emptied and refilled only after sorting, so it is never left half
            // built.
            networkCollection.clearNetworks();
            networkCollection.addAll(fullList);

            // The OM store is rebuilt from this scan only, with the first entry of each SSID first
            // and then the repeated access points.
            omNetworks.clearNetworks();
            omNetworks.addAllNetworks(existingOMNetworks);
            omNetworks.addAllNetworks(newOMNetworks);
            omNetworks.addWifiNetworks(ssidDupList);
            
            NetworkCharacterizationLogger.info("OM.NetworkService", "Received ", networkCollection.toString());
            if (themisManager != null)
            {
                // Themis post-processes the rebuilt OM networks only when a handler exists.
                themisManager.postProcessNetworks(omNetworks.getAllOMNetworks());
            } 
        }
        dispatchEvent(OMAvailableNetworksEvent.UpdateType.ScanCompleted);
    }

    /**
     * Returns a clone, or null when the network is neither listed nor the active network; any
     * exception while looking it up is logged and null is returned.
     */
    public WifiNetwork fetchNetwork(String ssid, String security)
    {
        synchronized(this) // avoid scan results or connection events interfering with obtaining information about a selected network
        {
            WifiNetwork network = null;
            try
            {
                WifiNetwork foundNetwork = networkCollection.getNetwork(ssid, security);
                if(foundNetwork == null)
                {
                    // if not found in network collection fall back to the active network
                    WifiNetwork activeNetwork = getActiveNetwork();
                    // The active-network fallback needs exact, case-sensitive matches on both SSID
                    // and security.
                    if(activeNetwork != null && ssid.compareTo(activeNetwork.ssid) == 0 && security.compareTo(activeNetwork.security) == 0)
                        network = activeNetwork.clone();
                }
                else
                    network = foundNetwork.clone();
            }
            catch(Exception e)
            {
                NetworkCharacterizationLogger.error("OM.NetworkService", "error while fetching network: ", e.getMessage());
            }

            return network;
        } // synchronized
    }

    /**
     * Stores a ranking status for the SSID in the OM store; the Themis handlers below use it to
     * mark each stage.
     */
    public void setThemisRankingStatus(String ssid, int rankingStatus)
    {
    	omNetworks.setThemisRankingStatus(ssid, rankingStatus);
    }
    
    /**
     * Does nothing while no ThemisHandler exists.
     */
    public void updateThemisResponseFromCache(WifiNetwork wifiNetwork)
    {
    	if (themisManager != null)
           themisManager.updateThemisResponseFromCache(wifiNetwork);
    }
    
    /**
     * Tells whether any request entry names this SSID, ignoring case; null entries are skipped,
     * and a failure such as a null list is logged and yields false.
     */
    private boolean containsThemisRequest(ArrayList<NetworkEntry> networkEntries, String ssid)
    {
        boolean rval = false;

        try
        {
            Iterator<NetworkEntry> entryIterator = networkEntries.iterator();
            while(entryIterator.hasNext())
            {
                NetworkEntry networkEntry = entryIterator.next();
                if (networkEntry != null)
                    if (networkEntry.name.compareToIgnoreCase(ssid) == 0)
                    {
                        rval = true;
                        break;
                    }
            }
        }
        catch(Exception e)
        {
            if ( e!= null)
                NetworkCharacterizationLogger.error("OM.NetworkService", "Exception:", e.getMessage());
        }

        return rval;
    }

    /**
     * Returns the first response whose name matches the SSID ignoring case, or null when none
     * matches or the iteration fails.
     */
    private ThemisApResponse findThemisResponse(ArrayList<ThemisApResponse> themisResponses, String ssid)
    {
        ThemisApResponse rValue = null;

        try
        {
            Iterator<ThemisApResponse> responseIterator = themisResponses.iterator();
            while(responseIterator.hasNext())
            {
                ThemisApResponse trsp = responseIterator.next();
                if (trsp != null)
                    if (trsp.name.compareToIgnoreCase(ssid) == 0)
                    {
                        rValue = trsp;
                        break;
                    }
            }
        }
        catch(Exception e)
        {
            if ( e!= null)
                NetworkCharacterizationLogger.error("OM.NetworkService", "Exception:", e.getMessage());
        }

        return rValue;
    }

    /**
     * Marks every listed network that was part of a failed Themis request. Networks with an empty
     * Themis response get status 100 and the others get 50, with directory info loaded first when
     * it is missing.
     */
    public void updateNetworksFromThemisFailedResponse(ArrayList<NetworkEntry> thmsNetworkRequest)
    {
        NetworkCharacterizationLogger.info("OM.NetworkService", "set networks on failed themis response");

        try
        {
            // getAllNetworks returns a copy, so the loop does not iterate the live list.
            List<WifiNetwork> wifiNetworks = networkCollection.getAllNetworks();
            Iterator<WifiNetwork> networkIterator = wifiNetworks.iterator();

            while(networkIterator.hasNext())
            {
                WifiNetwork wNetwork = networkIterator.next();
                if (wNetwork != null)
                {
                    // only networks that were part of the failed Themis request are updated
                    if (containsThemisRequest(thmsNetworkRequest, wNetwork.ssid))
                    {
                        if (!wNetwork.isDirectoryInformationLoaded())
                            loadDirectoryInfo(wNetwork);

                        if(wNetwork.hasEmptyThemisNetworksResponse()) {
                            setThemisRankingStatus(wNetwork.ssid, 100);
                        } else {
                            setThemisRankingStatus(wNetwork.ssid, 50);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            if ( e!= null)
                NetworkCharacterizationLogger.error("OM.NetworkService", "Exception:", e.getMessage());
        }
    }

    /**
     * Applies each matching Themis response to its network and caches it. The status is set to 2
     * before the response is applied and to 50 once it is cached.
     */
    private void recharacterizeNetworks(Context con,ArrayList<ThemisApResponse> themisResponses)
    {
        NetworkCharacterizationLogger.info("OM.NetworkService", "recharacterize networks on themis response");

        try
        {
            List<WifiNetwork> wifiNetworks = networkCollection.getAllNetworks();
            Iterator<WifiNetwork> networkIterator = wifiNetworks.iterator();

            // The loop also stops if themisManager becomes null, since updateCache below needs it.
            while(networkIterator.hasNext() && (themisManager != null))
            {
                WifiNetwork wNetwork = networkIterator.next();
                if (wNetwork != null)
                {
                    ThemisApResponse thmsResp = findThemisResponse(themisResponses, wNetwork.ssid);
                    if (thmsResp != null)
                    {
                        if (!wNetwork.isDirectoryInformationLoaded())
                            loadDirectoryInfo(wNetwork);
                        setThemisRankingStatus(wNetwork.ssid,2);
                        wNetwork.setThemisMinSignalLevel(thmsResp.maxSegmentSize);
                        NetworkCharacterizationLogger.info("OM.NetworkService", "Setting Rank for Network=", wNetwork.ssid);
                        wNetwork.setThemisNetworksResponse(con,thmsResp);
                        themisManager.updateCache(wNetwork,thmsResp);
                        setThemisRankingStatus(wNetwork.ssid,50);
                    }
                }
            }
        }
        catch(Exception e)
        {
            if ( e!= null)
                NetworkCharacterizationLogger.error("OM.NetworkService", "Exception:", e.getMessage());
        }
    }

    private void onThemisScanListResponse(ThemisScanListResponseEvent scanListEvent)
    {
        if ( scanListEvent != null)
        {
                // Success needs code 200 and at least one listed network; anything else, including
                // 200 with an empty collection, takes the failure path.
                if ((scanListEvent.getResponseCode() == 200) && (networkCollection.getNetworkCount() > 0))
                {
                    NetworkCharacterizationLogger.debug("OM.NetworkService", "onThemisScanListResponse for networks Success");
                    recharacterizeNetworks(context,scanListEvent.getScanListResponse());
                }
                else
                    updateNetworksFromThemisFailedResponse(scanListEvent.getNetworkRequestList());

                // Re-sorting after the rankings change lets the assessor use the new Themis data;
                // an empty collection is neither sorted nor broadcast.
                if (networkCollection.getNetworkCount() > 0)
                {
                    // getAllNetworks returns a copy, so the sorted copy replaces the collection.
                    synchronized(this)
                    {
                        ArrayList<WifiNetwork> sortedNetworks = networkCollection.getAllNetworks();
                        networkAssessor.sort(sortedNetworks);
                        networkCollection.clearNetworks();
                        networkCollection.addAll(sortedNetworks);
                    }
                    dispatchEvent(OMAvailableNetworksEvent.UpdateType.AssessmentUpdate);
                }
        }
    }

    /**
     * Only a completed provision that succeeded is handled; every other state and result is
     * ignored.
     */
    @Override
    public void onProvisionCallback(OMProvisionEvent event)
    {
        ProvisionState  opType      = event.getOperationState();
        ProvisionResult result      = event.getResult();

        
        if ( opType == ProvisionState.PROVISION_COMPLETED && result==ProvisionResult.SUCCESS)
        {
            NetworkCharacterizationLogger.info("OM.NetworkService", "provision completed event received, will update network collection");

            NetworkRefresher nr = new NetworkRefresher();
            // The lists are rebuilt before the handler is created, so the first Themis
            // post-processing runs from inside this refresh only if a handler already exists.
            nr.refreshNetworks();
            if (!themisInitialized && !suspended)
            {
                themisManager = new ThemisHandler(context);
                // registerEventListeners() only subscribes the preference, ACA, find-AP and ranking
                // listeners; it runs only when a ThemisHandler is created, and onSuspendState()
                // unsubscribes the same four listeners.
                registerEventListeners();
                themisInitialized = true;
            }
        }
    }

    /**
     * Looks the SSID up in the OM store rebuilt by the last scan.
     */
    public WifiScanResult getOMNetwork(String ssidName)
    {
        return omNetworks.getOMNetwork(ssidName);
    }
    
    /**
     * Returns the BSSIDs the OM store holds for the SSID, including access points added from
     * repeated scan entries.
     */
    public List<String> getAssociatedBSSIDs(String ssid)
    {
        return omNetworks.getAssociatedBSSIDs(ssid);
    }
    
    // return collection of all available networks - used when updating main UI
    public NetworkCollection getNetworkCollection()
    {
        // A clone, so callers cannot change the collection this thread maintains.
        return networkCollection.clone();
    }

    // return the WifiNetwork corresponding to the active connection
    public WifiNetwork getActiveNetwork()
    {
        // Returns the live active network object, not a copy, or null once a disconnect has
        // cleared it.
        ActiveNetworkInfo ani = networkCollection.getActiveNetworkInfo();
        if  ( ani != null ) // in case active network is cleared on disconnection
            return ani.getNetwork();
        else
            return null;
    }

    // return the ActiveNetworkInfo object representing the active network
    // and its metadata
    public ActiveNetworkInfo getActiveNetworkInfo()
    {
        return networkCollection.getActiveNetworkInfo();
    }

    // return the MdsNetwork if Mobile data connection is available.
    public CellNetworkInfo getMdsNetwork()
    {
        return networkCollection.getMdsNetwork();
    }

    // in case of network configuration or profile changes
    // and to access Directory information
    public WifiNetwork getNetwork(String ssid, String security)
    {
        // Returns a clone of the listed network. A network out of range is rebuilt from SSID and
        // security, characterized, and either added to the collection or moved to the filtered
        // list.
        synchronized(this) // avoid scan results interfering with obtaining information about a selected network
        {
            WifiNetwork network = networkCollection.getNetwork(ssid, security);
            // check if network has gone out of range
            if (network == null)
            {
                // create a default network with only SSID and security set
                network = new WifiNetwork(ssid, "", "", 0, 0.0, security);

                // A network already filtered is not characterized again, and the bare default
                // network is returned until a refresh empties the filtered list.
                if (filteredNetworks.getNetwork(ssid, security) ==null) // not found in filtered collection
                {
                    // fhis debug mode loads FHIS information, otherwise directory information is loaded
                    if (fhisDebugMode)
                    {
                        loadFhisRecord(network);
                    }
                    else
                    {
                        if (fhisCachePending)
                        {
                            NetworkCharacterizationLogger.info("OM.NetworkService", "Clearing networks cache - Fhis debug mode event OFF");
                            NetworkListStore.getInstance(context).clearCache();
                            fhisCachePending = false;
                        }
                    
                        loadDirectoryInfo(network);
                    }
                    // For example, an 802.1X network loaded without a directory record is put in
                    // filteredNetworks, and the caller gets the standalone default copy.
                    if (!isFilteredNetwork(network))
                    {
                        networkCollection.addNetwork(network);
                    }
                    else
                    {
                        filteredNetworks.add(network);
                        NetworkCharacterizationLogger.info("OM.NetworkService", "***Filtered network:", network.ssid);
                    }

                    // use the collection's copy if the network was added to it
                    WifiNetwork addedNetwork = networkCollection.getNetwork(ssid, security);
                    if (addedNetwork != null)
                    {
                        network = addedNetwork;
                    }
                }
            }
            return network.clone();
        } // synchronized
    }

    /**
     * Android's mapping of an RSSI onto 0 to numLevels minus 1; updateNetworkList uses four
     * levels.
     */
    public int calculateSignalLevel(int rssi, int numLevels){
        return WifiManager.calculateSignalLevel(rssi, numLevels);
    }

    /**
     * Runs on the service thread for every posted event; an event of any other type is ignored.
     */
    @Override
    protected void onEvent(EventHandlerThread.Event se)
    {
        if (se instanceof ScanCompleteEvent)
            onScanComplete((ScanCompleteEvent)se);
        else if (se instanceof WifiRadioEvent)
            onWifiRadioChanged((WifiRadioEvent)se);
        else if (se instanceof WifiRssiChangeEvent)
            onWifiRssiChanged((WifiRssiChangeEvent)se);
        else if (se instanceof ConnectionProgressEvent)
            onConnectionProgress((ConnectionProgressEvent)se);
        else if(se instanceof FhisDebugModeChangeEvent)
            onFhisDebugModeChange((FhisDebugModeChangeEvent)se);
        else if(se instanceof ThemisScanListResponseEvent)
            onThemisScanListResponse((ThemisScanListResponseEvent)se);
        else if(se instanceof DsDebugModeChangeEvent)
            onDsDebugModeChange((DsDebugModeChangeEvent)se);
    }


    // NetworkService provides access to connection-related information
    // for the UI via these singleton methods.
    private NetworkService(Context ctx)
    {
        // Names the handler thread, which initialize starts at the end of this constructor.
        super("OM.NetworkService");
        context = ctx;
        started = false;

        networkCollection = new NetworkCollection();
        networkAssessor = new NetworkSorter();
        filteredNetworks = new NetworkList();
        omNetworks = new OMNetworkStore();

        fhisDebugMode = (ClientSettings.getInstance(context)).isFhisDebugModeON();
        dsDebugMode = ClientSettings.getInstance(context).isDSDebugModeON();
        preferenceListener = new PreferenceCheckedListener();
        acaStateListener = new AcaStateListener();
        findApListener = new ThemisFindApListener();
        rankingChangedListener = new MinRankingChangedListener();
        int appActivatedState = ClientSettings.getInstance(context).getAppActivatedState();
        // Activation state 3 starts the service suspended, so no ThemisHandler is created until a
        // resume and a later successful provision.
        if(appActivatedState == 3)
        {
            suspended = true;
        }
        initialize();
    }

    /**
     * Returns the single instance of the NetworkService. If it is not created yet
     * then it creates a new one
     * @param ctx Android application context
     * @return singleton instance of NetworkService
     */
    public static synchronized NetworkService getInstance(Context ctx)
    {
        // The context is used only on the first call; later calls return the existing instance
        // whatever context they pass.
        if (instance == null)
        {
            instance = new NetworkService(ctx);
        }
        return instance;
    }

    /**
     * Drops the ThemisHandler and the four Themis-related listeners; the network listeners and the
     * provision receiver stay subscribed.
     */
    public synchronized void onSuspendState()
    {
        if (themisManager != null)
        {
            themisManager.uninitialize();
            themisManager = null;
        }
        unregisterEventListeners();
        suspended = true;
        NetworkCharacterizationLogger.debug("OM.NetworkService", "Suspend NetworkService");
    }

    /**
     * Creates nothing itself; clearing both flags lets the next successful provision callback
     * build a new ThemisHandler and subscribe the listeners again.
     */
    public synchronized void onResumeState()
    {
        themisInitialized = false;
        suspended = false;
        NetworkCharacterizationLogger.debug("OM.NetworkService", "Resumed NetworkService");
    }

    /**
     * Removes only the field-held listeners that registerEventListeners added.
     */
    private void unregisterEventListeners()
    {
        EventCenter cs = EventCenter.getInstance();
        cs.unsubscribe(preferenceListener);
        cs.unsubscribe(acaStateListener);
        cs.unsubscribe(findApListener);
        cs.unsubscribe(rankingChangedListener);
    }

    /**
     * Starts the thread, then creates Themis unless suspended, then subscribes the network
     * listeners and finally the provision receiver; started keeps this from running twice.
     */
    private void initialize()
    {
        if (!started)
        {
            super.start();

            if (!themisInitialized && !suspended)
            {
                themisManager = new ThemisHandler(context);
                registerEventListeners();
                themisInitialized = true;
            }

            registerNetworkListeners();
            started = true;
            // register for provision events
            eventSubscriber = new ProvisionReceiver();
            eventSubscriber.register(this);
        }
    }

    /**
     * Rebuilds the public event from every field and delivers it on the main thread, so UI
     * listeners do not run on the service thread.
     */
    private void broadcastConnectionProgress(ConnectionProgressEvent ce)
    {
        OMConnectionProgressEvent cpe = new OMConnectionProgressEvent(ce.status,ce.connection,ce.connectionMode,
                ce.statusCode,ce.accumulator,ce.sessionId,ce.extras);
        EventCenter cs = EventCenter.getInstance();
        cs.broadcastOnMainThread(cpe);
    }

    // From Android SDK 23 on only the active network is kept, otherwise all networks are cleared
    private void clearNetworksOnWifiDisabled()
    {
        // From SDK 23 on the active network stays in the collection, the OM list and the filtered
        // list while every other network is cleared.
        if (DeviceIdentity.getAndroidSdkVersion() >= 23){
            // The active network is read first because it comes from the collection that keepOnly
            // trims next.
            WifiNetwork activeNetwork = getActiveNetwork();
            networkCollection.keepOnly(activeNetwork);
            omNetworks.replaceWithSsidNetwork(activeNetwork);
            filteredNetworks.clearExcept(activeNetwork);
        } else {
            // Below SDK 23 the active network is cleared as well, so nothing remains listed.
            networkCollection.clearActiveNetwork();
            networkCollection.clearNetworks();
            omNetworks.clearNetworks();
            filteredNetworks.clear();
        }
    }
}
