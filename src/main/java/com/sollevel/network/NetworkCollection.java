package com.sollevel.network;

import com.sollevel.conn.cell.CellNetworkInfo;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class represents current STM Networks
 */
public final class NetworkCollection {
    /**
     * The lock is static, so every NetworkCollection instance, including snapshots and clones,
     * serializes on one shared monitor.
     */
    private static final Object lock = new Object();
    private ArrayList<WifiNetwork> networks = new ArrayList<WifiNetwork>();
    private ActiveNetworkInfo activeNetwork;
    private CellNetworkInfo mdsNetwork;

    NetworkCollection() {
    }

    /**
     * Produces a form like "ssid<bssid-i(ocn=N)>" for an encrypted network, or "ssid<bssid-o>" for
     * an open one. The connection status is added only when it is not DISCONNECTED.
     */
    private String describeNetwork (WifiNetwork network) {
        StringBuffer description = new StringBuffer();
        boolean isEncrypted = network.supportsAuthentication();

        description.append(String.format("%s<%s", network.ssid, network.bssid));

        description.append(isEncrypted ?
                String.format("-i(ocn=%d)>", network.getThemisDerivedConfidence()) : "-o>");

        if (network.getConnectionStatus() != ConnectionEvent.DISCONNECTED) {
            description.append(String.format("(%s)", network.getConnectionStatus()));
        }
        return description.toString();
    }

    /**
     * The snapshot shares the same WifiNetwork objects and calls clearAccessPoints on them first,
     * so the live list loses its access points too. It is not a deep copy.
     */
    NetworkCollection snapshot() {
        synchronized (lock) {
            NetworkCollection snapshot;
            snapshot = new NetworkCollection();
            Iterator<WifiNetwork> iterator;
            iterator = networks.iterator();
            WifiNetwork network;
            while(iterator.hasNext()) {
                network = iterator.next();
                network.clearAccessPoints();
                snapshot.networks.add(network);
            }
            snapshot.activeNetwork = activeNetwork;
            snapshot.mdsNetwork = mdsNetwork;
            return snapshot;
        }
    }

    /**
     * set rank on the network
     * @param rank signal strength of the user connected network
     */
    void setActiveNetworkRank(int rank) {
        // This is not under the lock. It throws if the active info has a null network.
        if (activeNetwork != null) {
            activeNetwork.getNetwork().signalLevel = rank;
        }
    }

    /**
     * sets the MDS network
     * @param network mobile network information
     */
    void setMdsNetwork(CellNetworkInfo network) {
        mdsNetwork = network;
    }

    /**
     * removes all networks from the list(cold and hot)
     * except the supplied network
     * @param network network to keep
     */
    void keepOnly(WifiNetwork network) {
        // The lookup happens outside the lock. If the SSID is unknown, every network is removed.
        WifiNetwork target = null;
        if (network != null) {
            target = getNetwork(network.getSSID());
        }
        synchronized (lock) {
            networks.clear();
            if (target != null) {
                networks.add(target);
            }
        }
    }

    /**
     * sets the active network to 'HOT'
     * @param connectionMode connect trigger
     * @param wifiNetwork network to connect to
     * @param connectionStatus connection event
     * @param statusCode http response status code
     * @param extras any other information
     */
    void setActiveNetwork(ConnectionTrigger connectionMode,
                                 WifiNetwork wifiNetwork, ConnectionEvent connectionStatus,
                                 int statusCode, Object extras) {
        // Null networks and empty SSIDs are ignored, so an active network is never created without
        // an SSID.
        if(null == wifiNetwork) return;

        WifiNetwork network;

        if (StringUtils.isNullOrEmpty(wifiNetwork.ssid)) {
            Logger2.e("OM.NetworkCollection", "SSID null/empty not setting Active network");
            return;
        }

        // The first update adopts the matching listed network by SSID when one exists. Later
        // updates copy into the already active object, even if the SSID is now different.
        if (null == activeNetwork) {
            activeNetwork = new ActiveNetworkInfo();
            network = this.getNetwork(wifiNetwork.ssid);
        } else {
            network = activeNetwork.getNetwork();
        }
        activeNetwork.update(connectionMode, network, wifiNetwork, connectionStatus, statusCode, extras);
        Logger2.d("OM.NetworkCollection", "set Active network success");
    }

    /**
     *  add a list of networks
     * @param availableNetworks networks to add
     */
    void addAll(ArrayList<WifiNetwork> availableNetworks) {
        synchronized (lock) {
            networks.addAll(availableNetworks);
        }
    }
    /**
	 * get total network count
	 * @return total number of networks in the bean
	 */
	int getNetworkCount() {
		synchronized (lock) {
			return networks.size();
		}
	}

    String describeMds(CellNetworkInfo mdsNetwork) {
        String status = mdsNetwork.isRoaming() ? "(ROAMING)" : "(CONNECTED)";
        return String.format("MDS<%s:%s>", mdsNetwork.getSimOperatorName(), status);
    }

    /**
     * add a network to the list of existing networks
     * @param network network to be added
     */
    void addNetwork(WifiNetwork network) {
        synchronized (lock) {
            networks.add(network);
        }
    }

    /**
     * clears active network
     */
    void clearActiveNetwork() {
        activeNetwork = null;
        Logger2.d("OM.NetworkCollection", "removed ActiveNetworkInfo");
    }

    /**
     * This is a shallow copy. The new list holds the same network objects, and the active and MDS
     * objects are shared.
     */
    @Override
    public NetworkCollection clone() {
        final NetworkCollection collection;
        synchronized (lock) {
            collection = new NetworkCollection();
            collection.networks.addAll(networks);
            collection.activeNetwork = activeNetwork;
            collection.mdsNetwork = mdsNetwork;
        }
        return collection;
    }

    /**
     * clears the MDS network
     */
    void clearMdsNetwork() {
        if (mdsNetwork != null) {
            mdsNetwork = null;
        }
    }
    /**
     * clears the networks (both HOT and COLD)
     */
    void clearNetworks() {
        synchronized (lock) {
            networks.clear();
        }
    }   
    /**
     * gives the network based on a bssid
     * @param bssid searches the network with this bssid
     * @return network
     */
    public WifiNetwork findNetwork(String bssid) {
        // The match ignores case against bssidStripped, so the caller must pass a bssid that is
        // stripped the same way.
        final String shortBssid = bssid;

        synchronized (lock) {
            Iterator<WifiNetwork> iterator = networks.iterator();
            while (iterator.hasNext()) {
                WifiNetwork network = iterator.next();

                if (shortBssid.compareToIgnoreCase(network.bssidStripped) == 0) {
                    return network;
                }
            }
        }
        return null;
    }

    /**
     * gives the active network
     * @return a reference to the active network
     */
    public ActiveNetworkInfo getActiveNetworkInfo() {
        return  activeNetwork;
    }

    /**
     * gives all networks (both HOT and COLD)
     * @return the collection of all networks
     */
    public ArrayList<WifiNetwork> getAllNetworks() {
        synchronized (lock) {
            ArrayList<WifiNetwork> collection;
            collection = new ArrayList<WifiNetwork>();
            collection.addAll(networks);
            return collection;
        }
    }

    /**
     * gives the COLD networks
     * @return the collection of COLD networks
     */
    public ArrayList<WifiNetwork> getColdNetworks() {
        // Only the first occurrence of the active network, found by equals, is removed. All other
        // networks count as cold.
        synchronized (lock) {
            ArrayList<WifiNetwork> coldNetworks;
            coldNetworks = new ArrayList<WifiNetwork>();

            coldNetworks.addAll(networks);
            if (activeNetwork != null) {
                int index = networks.indexOf(activeNetwork.getNetwork());
                if (index != -1) {
                    coldNetworks.remove(index);
                }
            }
            return coldNetworks;
        }
    }

    /**
     * gives the MDS network
     * @return reference to mds network
     */
    public CellNetworkInfo getMdsNetwork() {
        return  mdsNetwork;
    }

    /**
     * gives the network by name
     * @param ssid network name to search for
     * @return the Network
     */
    public WifiNetwork getNetwork(String ssid) {
        // Returns the first exact, case-sensitive SSID match. A null ssid throws
        // NullPointerException.
        synchronized (lock) {
            Iterator<WifiNetwork> iterator = networks.iterator();
            while (iterator.hasNext()) {
                    WifiNetwork network = iterator.next();
                    String networkSSID = network.ssid;
                    if (ssid.compareTo(networkSSID) == 0) {
                        return network;
                    }
            }
        }
        return null;
    }

    /**
     * gives a network by name and security type
     * @param ssid network name to search for
     * @param security network security type
     * @return a network
     */
     public WifiNetwork getNetwork(String ssid, String security) {
        String networkSSID = null;
        String networkSecurity = null;
        WifiNetwork network;
        synchronized (lock) {
            Iterator<WifiNetwork> iterator = networks.iterator();
            while (iterator.hasNext()) {
                network = iterator.next();
                networkSSID = network.ssid;
                networkSecurity = network.security;
                if ((ssid.compareTo(networkSSID) == 0)
                        && (security.compareTo(networkSecurity) == 0)
                        && (!network.isExclusive())) {
                    return network;
                }
            }
         }
        return null;
    }

    /**
     * a case insensitive search for network name
     * @param ssid network name to search for
     * @return the network
     */
    public WifiNetwork getNetworkCaseInsensitive(String ssid) {
        synchronized (lock) {
            Iterator<WifiNetwork> iterator = networks.iterator();
            while (iterator.hasNext()) {
                WifiNetwork network = iterator.next();
                if (ssid.equalsIgnoreCase(network.ssid)) {
                    return network;
                }
            }
        }
        return null;
    }

    /**
     * This reads activeNetwork and mdsNetwork without the lock, so a concurrent clear can throw
     * here.
     */
    public String toString() {
        StringBuffer description = new StringBuffer();

        description.append("Networks=").append(getNetworkCount());

        if (activeNetwork != null) {
            description.append("`Hot=[");
            description.append(describeNetwork(activeNetwork.getNetwork()));
            description.append("] ");
        }

        description.append(" `Cold=[");
        if (mdsNetwork != null) {
            description.append(describeMds(mdsNetwork)).append(" ");
        }
        WifiNetwork network;
        Iterator<WifiNetwork> iterator;
        iterator = getColdNetworks().iterator();
        while (iterator.hasNext()) {
            network = iterator.next();
            description.append(describeNetwork(network)).append(" ");
        }

        description.append("]");
        return description.toString();
    }

    /**
     * update the network information
     * @param target network information
     */
    public void updateNetwork(WifiNetwork target) {
        // Calling getNetwork under the same lock works because Java monitors are reentrant.
        synchronized (lock) {
            final String targetSsid;
            WifiNetwork network;

            targetSsid = target.getSSID();

            network = getNetwork(targetSsid);

            // If the SSID is not in the list, the target's data is copied into the active network,
            // but only when their SSIDs match exactly.
            if (null == network) {
                if (null == activeNetwork) return;
                network = activeNetwork.getNetwork();
                if (network == null || targetSsid.compareTo(network.ssid) != 0) {
                    return;
                }
            }
            network.copy(target);
        }
    }
}
