package com.fendatro.smartconnect.connection;

import android.content.Context;

import com.fendatro.smartconnect.SmcException;
import com.sollevel.conn.ConnectionInfo;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.network.NetworkService;
import com.sollevel.osplugin.location.geofence.GeofenceTransition;
import com.sollevel.osplugin.location.geofence.WifiPoiItem;
import com.sollevel.receivers.EventReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks geofenced POI networks and attempts priority connections to them,
 * scheduling a delayed connection attempt when the best candidate is not in range.
 */
public class PoiHandler {
// ------------------------------ FIELDS ------------------------------

    private static final Object listLock = new Object();
    /**
     * Guards the geofenceNetworks map; it is static, so every PoiHandler instance shares one lock
     * even though each has its own map.
     */
    private final Context context;
    /**
     * Guards timer and delayTask together, so a reset and a new schedule never interleave.
     */
    private final Object timerLock = new Object();
    private ConnectionManager connectionManager;
    private NetworkProcessor connectionPolicy;
    private ConnectDelayTask delayTask;
    private GeofenceListener geofenceListener;
    private HashMap<String, WifiPoiItem> geofenceNetworks = new HashMap<String, WifiPoiItem>();
    private Timer timer;

// --------------------------- CONSTRUCTORS ---------------------------

    PoiHandler(Context context, ConnectionManager connectionManager, NetworkProcessor connectionPolicy) {
        this.context = context;
        this.connectionManager = connectionManager;
        this.connectionPolicy = connectionPolicy;
        this.geofenceListener = new GeofenceListener();
        // The listener stays subscribed until onSuspendState unsubscribes it; until then geofence
        // events keep changing the map.
        EventCenter.getInstance().subscribe(OMPoiGeofenceEvent.class, geofenceListener);
    }

// -------------------------- OTHER METHODS --------------------------

    /**
     * Picks the best geofenced network from the supplied list and attempts a priority connection to it.
     *
     * @param networks
     * @return -1 = connection attempt started
     * 2 = no matching network but geofence items exist
     * 0 = no connection attempt made
     */
    int autoConnect(List<com.sollevel.conn.wlan.WifiNetwork> networks) {
        // Picking and connecting are one step, so two scans handled at once cannot both start a
        // connection.
        synchronized (this) {
            com.sollevel.conn.wlan.WifiNetwork bestNetwork = pickBestNetwork(networks);

            if (bestNetwork != null) {
                // A best network that is not saved returns false here and drops out of the map, so
                // the next call picks among the rest.
                if (tryPriorityConnect(bestNetwork)) {
                    return -1;
                }
            } else if (hasGeofenceItems()) {
                return 2;
            }
            return 0;
        }
    }

    /**
     * Disconnects from the current auto-connected Wi-Fi network
     * if it is not one of the geofenced networks.
     */
    private void disconnectIfNoPoi() {
        // Only a Wi-Fi connection that this code started (AUTO_CONN) is dropped; user-started or
        // mobile connections stay up.
        Network2 activeNetwork = connectionManager.getActiveNetwork();
        if (activeNetwork instanceof WifiNetwork) {
            if (connectionManager.isWifiEnabled() && !containsSsid(((WifiNetwork) activeNetwork).getSsid())) {
                if (connectionManager.getConnectionTrigger() == ConnectionTrigger.AUTO_CONN) {
                    try {
                        connectionManager.disconnect(true, 20);
                    } catch (SmcException e) {
                        ConnectionLogger.e("SMCPOIHandler", "Exception ", e.toString());
                    }
                }
            }
        }
    }

    /***
     Returns the WifiNetwork found in the supplied list with a matching SSID for the
     WifiPoiItem.
     * @param networks
     * @param wifiPoiItem
     * @return the matching network, or null if none matches
     */
    private com.sollevel.conn.wlan.WifiNetwork findMatchingNetwork(List<com.sollevel.conn.wlan.WifiNetwork> networks, WifiPoiItem wifiPoiItem) {
        if (networks != null) {
            for (com.sollevel.conn.wlan.WifiNetwork n : networks) {
                // The first network in the list with the same SSID wins; other BSSIDs for that
                // SSID are ignored.
                if (n.isSsidSame(wifiPoiItem.getSsid())) {
                    return n;
                }
            }
        }
        return null;
    }

    /**
     * Returns the WifiPoiItem for the requested ssid from the HashMap
     * @param ssid
     * @return WifiPoiItem
     */
    private WifiPoiItem getGeofenceItem(String ssid) {
        synchronized (listLock) {
            return geofenceNetworks.get(ssid);
        }
    }

    private boolean hasGeofenceItems() {
        // Read without listLock, so the result can be stale by the time the caller acts on it.
        return geofenceNetworks != null &&
               geofenceNetworks.size() > 0;
    }

    /**
     * Returns true if the ssid is one of the geofenced networks
     * @param ssid
     * @return boolean is true if ssid is in geofenceNetworks HashMap is true, false otherwise
     */
    private boolean containsSsid(String ssid) {
        synchronized (listLock) {
            return geofenceNetworks.containsKey(ssid);
        }
    }

    /***
     * Cycles through the HashMap of Geofenced locations and identifies the best choice
     * that is eligible to connect based on scoring.
     * @param networks
     * @return WifiNetwork
     */
    private com.sollevel.conn.wlan.WifiNetwork pickBestNetwork(List<com.sollevel.conn.wlan.WifiNetwork> networks) {
        synchronized (listLock) {
            List<ScoredNetwork> networksList = new ArrayList<ScoredNetwork>();
            ScoredNetwork bestMatch = null;

            com.sollevel.conn.wlan.WifiNetwork bestNetwork = null;
            if (geofenceNetworks != null && geofenceNetworks.size() > 0) {
                // Every geofence item gets an entry, including those with no network in range
                // (network null), so the comparator must handle nulls.
                for (WifiPoiItem candidate : geofenceNetworks.values()) {
                    com.sollevel.conn.wlan.WifiNetwork match = findMatchingNetwork(networks, candidate);

                    networksList.add(new ScoredNetwork(match, candidate));
                }

                // The comparator sorts ascending by weight, then by signal level, and a present
                // network ranks above a missing one; reversing puts the highest weight first.
                Collections.sort(networksList, new PriorityComparator());
                Collections.reverse(networksList);

                if (networksList.size() > 0) {
                    bestMatch = networksList.get(0);

                    // The top item has no network in range. The next entry in the list is handed
                    // to the timer, but its network may also be null.
                    if (bestMatch == null || bestMatch.network == null) {
                        ScoredNetwork closestMatch = null;
                        // get the next best match just to add to timer later
                        for (int i = 1; i < networksList.size(); i++) {
                            // Entries are never null, so this always takes index 1 whenever the
                            // list has two or more items.
                            if (networksList.get(i) != null) {
                                closestMatch = networksList.get(i);
                                break;
                            }
                        }

                        if (closestMatch != null) {
                            // add to timer later
                            if (connectionPolicy.isEligibleNetwork(closestMatch.network)) {
                                scheduleDelayedConnect(closestMatch.network);
                            }
                        }
                    } else {
                        // Only the top entry can be returned; a lower entry that is in range is
                        // never connected directly here.
                        bestNetwork = bestMatch.network;
                    }
                }
            }

            return bestNetwork;
        }
    }

    /**
     * Connects to the given network if it is saved and eligible. A network that is not saved
     * is reported through a POI update and removed from the geofenced networks.
     * @param network
     * @return true if a connection was started
     */
    private boolean tryPriorityConnect(com.sollevel.conn.wlan.WifiNetwork network) {
        Network2 activeNetwork = connectionManager.getActiveNetwork();
        boolean success = false;

        // An unsaved network cannot be joined. Listeners are told through a POI update, and the
        // SSID leaves the map so it is not picked again.
        if (!connectionManager.hasSavedNetwork(network)){
            broadcastPoiUpdate(getGeofenceItem(network.getSSID()));
            removeSsid(network.getSSID());
        } else {
            // Try connect only if the network is eligible, wifi is enabled
            // and connection trigger is not USER. Meaning user has not
            // explicitly disconnected the network in last session.
            if (connectionManager.isWifiEnabled() && network != null
                    && activeNetwork != null && activeNetwork instanceof WifiNetwork
                    && connectionPolicy.isEligibleNetwork(network)
                    && connectionManager.getConnectionTrigger() != ConnectionTrigger.USER_CONN) {

                // Connect if the active network is not geofenced OR
                // the network is secured and saved.
                if (!containsSsid(((WifiNetwork) activeNetwork).getSsid())
                        || (network.isSecured() && connectionManager.hasSavedNetwork(network))) {
                    success = true;
                }
            }

            if (success) {
                ConnectionLogger.i("SMCPOIHandler", "Priority network : ", network.toString());
                // The result of startConnection replaces success, so the method returns true only
                // when a connection actually began.
                success = connectionManager.startConnection(ConnectionTrigger.AUTO_CONN, network);
            }
        }

        return success;
    }

    /**
     Schedules a delayed connection attempt to the given network, unless one is already
     pending for the same SSID.
     * @param network
     */
    private void scheduleDelayedConnect(com.sollevel.conn.wlan.WifiNetwork network) {
        // Skips rescheduling while a task for the same SSID is still pending, so repeated scans do
        // not keep pushing the five-minute delay back.
        if (delayTask != null && delayTask.isActive() && delayTask.getNetwork().isSsidSame(network.getSSID())) {
            return;
        }
        resetTimer();
        // set timer
        synchronized (timerLock) {
            timer = new Timer();
            delayTask = new ConnectDelayTask(network);
            ConnectionLogger.i("SMCPOIHandler", "Starting timer for ", network.getSSID());
            // 300000 ms is a five-minute delay, and the task runs once.
            timer.schedule(delayTask, 300000L);
        }
    }

    /***
     Broadcasts an OMPoiUpdateEvent for the given WifiPoiItem.
     * @param wifiPoiItem
     */
    private void broadcastPoiUpdate(WifiPoiItem wifiPoiItem) {
        OMPoiUpdateEvent notify = new OMPoiUpdateEvent(wifiPoiItem);
        EventCenter.getInstance().broadcast(notify);
    }

    /***
     Resets the timer.
     */
    void resetTimer() {
        synchronized (timerLock) {
            if (timer != null) {
                ConnectionLogger.i("SMCPOIHandler", "Resetting timer");
                // Clearing delayTask lets the next schedule go ahead even for the same SSID;
                // cancel stops the pending task from running.
                delayTask = null;
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    /***
     Increments the attempt count of the geofence item matching the network.
     * @param network
     */
    void onConnectionAttempt(ConnectionInfo network) {
        synchronized (listLock) {
            if (network instanceof com.sollevel.conn.wlan.WifiNetwork) {
                com.sollevel.conn.wlan.WifiNetwork cxNetwork = (com.sollevel.conn.wlan.WifiNetwork) network;
                if (geofenceNetworks.containsKey(cxNetwork.getSSID())) {
                    // Keyed by SSID, so all BSSIDs of one network count toward a single item's
                    // attempts.
                    geofenceNetworks.get(cxNetwork.getSSID()).incrementAttempts();
                }
            }
        }
    }

    /**
     * Unsubscribes the geofenceListener.
     */
    public void onSuspendState() {
        // The constructor is the only place that subscribes, so resuming requires a new
        // PoiHandler.
        EventCenter.getInstance().unsubscribe(geofenceListener);
    }

    /**
     Removes a given SSID from the list of geofence networks.
     * @param ssid
     */
    private void removeSsid(String ssid) {
        synchronized (listLock) {
            if (geofenceNetworks.containsKey(ssid)) {
                // When the key is absent, HashMap.remove does nothing, so the containsKey check
                // does not change the outcome.
                geofenceNetworks.remove(ssid);
            }
        }
    }

// -------------------------- INNER CLASSES --------------------------

    /**
     * Timer task that attempts a connection to a network
     * at the expiration of the timer if that network can
     * still be fetched.
     */
    private class ConnectDelayTask extends TimerTask {
        private final com.sollevel.conn.wlan.WifiNetwork network;

        /**
         * Set false only after run finishes, so isActive stays true until the attempt is over, and
         * also after the timer is cancelled.
         */
        private boolean active = true;

        ConnectDelayTask(com.sollevel.conn.wlan.WifiNetwork network) {
            this.network = network;
        }

        /**
         * Returns true if this task has not yet fired.
         *
         * @return is network active
         */
        boolean isActive() {
            return active;
        }

        com.sollevel.conn.wlan.WifiNetwork getNetwork() {
            return network;
        }

        /**
         * Fetches the network again and attempts a priority connection to it.
         * The task is active until it fires.
         */
        @Override
        public void run() {
            if (network != null) {
                ConnectionLogger.i("AutoConnectMgr.DelayTimerTask", "Timed out! Attempting connection to ", network.getSSID());
                // The network is fetched again by SSID and security, so the attempt uses current
                // scan data rather than the five-minute-old snapshot.
                com.sollevel.conn.wlan.WifiNetwork n = NetworkService.getInstance(context).fetchNetwork(network.getSSID(), network.getSecurity());
                if (n != null) {
                    // Runs on the Timer thread without synchronizing on PoiHandler, so it can
                    // overlap with autoConnect.
                    tryPriorityConnect(n);
                }
            }
            active = false;
        }
    }

    /***
     Inner Class for scoring
     */
    private class ScoredNetwork {

        private final com.sollevel.conn.wlan.WifiNetwork network;
        private final WifiPoiItem geofenceItem;

        private ScoredNetwork(com.sollevel.conn.wlan.WifiNetwork network, WifiPoiItem geofenceItem) {
            this.network = network;
            this.geofenceItem = geofenceItem;
        }
    }

    /***
     Event Listener for POI events.
     */
    private class GeofenceListener extends EventReceiver<OMPoiGeofenceEvent> {
                /***
                 Adds the given items to the geofenceNetworks map keyed by SSID, replacing
                 any existing item with the same SSID
                 * @param items
                 */
                private void addItems(List<WifiPoiItem> items) {
                    synchronized (listLock) {
                        for (WifiPoiItem item : items) {
                            if (geofenceNetworks.containsKey(item.getSsid())) {
                                geofenceNetworks.remove(item.getSsid());
                            }
                            // Removing first has no effect on the result; put alone replaces the
                            // value for an existing SSID.
                            geofenceNetworks.put(item.getSsid(), item);
                        }
                    }
                }

        /**
         * Loops through list of WifiPoiItems and removes them from the geofenceNetworks map
         * @param items
         */
        private void removeItems(List<WifiPoiItem> items) {
            synchronized (listLock) {
                for (WifiPoiItem item : items) {
                    if (geofenceNetworks.containsKey(item.getSsid())) {
                        geofenceNetworks.remove(item.getSsid());
                    }
                }
            }
        }

        @Override
                public void onEvent(OMPoiGeofenceEvent event) {
                    // On entry the current network may have stopped being a POI target, so an
                    // auto-made connection to a non-geofenced SSID is dropped.
                    if (event.getTransitionType() == GeofenceTransition.ENTRY) {
                        addItems(event.getPoiItems());
                        // and disconnect if necessary
                        disconnectIfNoPoi();
                    } else if (event.getTransitionType() == GeofenceTransition.EXIT) {
                        removeItems(event.getPoiItems());
                    }

                    // Reads the map without listLock while other threads may be changing it.
                    ConnectionLogger.i("SMCPOIHandler", "Priority List ", geofenceNetworks.values().toString());
                }
            }

    private class PriorityComparator implements Comparator<ScoredNetwork> {

        @Override
        public int compare(ScoredNetwork lhs, ScoredNetwork rhs) {
            // Weight decides first; signal level matters only between equal weights when both
            // sides are in range.
            if (lhs.geofenceItem.getWeight() < rhs.geofenceItem.getWeight()) {
                return -1;
            } else if (lhs.geofenceItem.getWeight() > rhs.geofenceItem.getWeight()) {
                return 1;
            } else if (lhs.network != null && rhs.network != null) {
                if (lhs.network.getSignalLevel() < rhs.network.getSignalLevel()) {
                    return -1;
                } else if (lhs.network.getSignalLevel() > rhs.network.getSignalLevel()) {
                    return 1;
                }
                return 0;
            } else if (lhs.network != null) {
                return 1;
            } else {
                return -1;
            }
        }
    }

}
