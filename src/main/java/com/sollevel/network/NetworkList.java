package com.sollevel.network;

import com.sollevel.conn.wlan.WifiNetwork;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * this bean, represents a list of networks
 */
public final class NetworkList {
    /**
     * A WifiNetwork list guarded by its own instance lock. Lookups match ssid and security
     * exactly, with case sensitivity.
     */
    private final Object lock = new Object();
    private ArrayList<WifiNetwork> networks = new ArrayList<WifiNetwork>();

    NetworkList() {
    }

    void clear() {
        synchronized (lock) {
            networks.clear();
        }

    }

    void add(WifiNetwork wifiNetwork) {
        synchronized (lock) {
            networks.add(wifiNetwork);
        }
    }

    /**
     * clears all networks except for the supplied one
     * @param wifiNetwork network to keep in the list
     */
    public void clearExcept(WifiNetwork wifiNetwork) {
        // The lookup runs before the lock is taken, so an add between the lookup and the clear is
        // discarded.
        WifiNetwork network = null;
        if (wifiNetwork != null) {
            network = getNetwork(wifiNetwork.getSSID(), wifiNetwork.security);
        }
        synchronized (lock) {
            networks.clear();
            // If the supplied network is not in the list, the list ends up empty.
            if (network != null) {
                networks.add(network);
            }
        }
    }

    /**
     * gives the network based on ssid and security, returns null if no network is found
     * @param ssid network name to search for
     * @param security network type of the network
     * @return a Network that matches the ssid and security type supplied
     */
    public WifiNetwork getNetwork(String ssid, String security) {
        // Returns the first match. A null ssid or security throws NullPointerException, and so
        // does a stored network with a null ssid.
        String networkSSID = null;
        String networkSecurity = null;
        synchronized (lock) {
            Iterator<WifiNetwork> iterator = networks.iterator();
            while (iterator.hasNext()) {
                WifiNetwork network = iterator.next();
                networkSSID = network.ssid;
                networkSecurity = network.security;
                if ((ssid.compareTo(networkSSID) == 0)
                        && (security.compareTo(networkSecurity) == 0)) {
                    return network;
                }
            }
        }
        return null;
    }
}
