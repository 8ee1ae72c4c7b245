package com.sollevel.network;

import com.sollevel.conn.wlan.WifiNetwork;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stores the result of a Wi-Fi network scan for OM specific networks only.
 */
public class OMNetworkStore {

	/**
	 * Every access to this list goes through the lock below; getAllOMNetworks hands out a copy for
	 * that reason.
	 */
	private ArrayList<WifiScanResult> omNetworks = new ArrayList<WifiScanResult>();
	private final Object lock = new Object();

	OMNetworkStore() {
	}

	void clearNetworks() {

		synchronized (lock) {
			omNetworks.clear();
		}

	}

	// function to replace the network list with this one ssid network
	void replaceWithSsidNetwork(WifiNetwork network) {
		// The lookup runs before taking the lock because getOMNetwork takes the same lock itself;
		// the found entry is then kept across the clear.
		WifiScanResult omNetwork = null;
		if (network != null) {
			omNetwork = getOMNetwork(network.getSSID());
		}

		synchronized (lock) {
			omNetworks.clear();
			// A null network, or an SSID not currently stored, leaves the store empty.
			if (omNetwork != null) {
				omNetworks.add(omNetwork);
			}
		}
	}

	void addAllNetworks(ArrayList<WifiScanResult> networks) {
		synchronized (lock) {
			omNetworks.addAll(networks);
		}
	}

	void addWifiNetworks(List<WifiNetwork> networks) {

		synchronized (lock) {
			// Networks whose SSID matches no stored entry are dropped; this never creates a new
			// WifiScanResult.
			for (WifiNetwork wifiNetwork : networks) {
				for (WifiScanResult omNetwork : omNetworks) {
					if (omNetwork.ssid.compareTo(wifiNetwork.ssid) == 0) {
						omNetwork.addWifiNetwork(wifiNetwork);
						break;
					}

				}

			}
		}
	}

	public ArrayList<WifiScanResult> getAllOMNetworks() {
		synchronized (lock) {
			ArrayList<WifiScanResult> networks = new ArrayList<WifiScanResult>();
			networks.addAll(omNetworks);
			return networks;
		}
	}

	/**
	 * An unknown SSID yields an empty list rather than null.
	 */
	public List<String> getAssociatedBSSIDs(String ssid) {
		List<String> bssids = new ArrayList<String>();
		List<WifiNetwork> wifiNetworks = getWifiNetworks(ssid);
		if (wifiNetworks != null) {
			for (Iterator<WifiNetwork> i = wifiNetworks.listIterator(); i.hasNext();) {
				bssids.add(i.next().bssid);
			}
		}
		return bssids;
	}

	/**
	 * Returns -1 when the SSID or BSSID is not found, or when matching entries have no BSSID.
	 */
	public double getFrequencyValue(String ssid, String bssid) {
		List<WifiNetwork> wifiNetworks = getWifiNetworks(ssid);
		if (wifiNetworks != null) {
			for (WifiNetwork network : wifiNetworks) {
				if (network.getBSSID() != null) {
					if (network.getBSSID().equals(bssid)) {
						return network.getFrequency();
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Returns a single WifiScanResult from the scan result list
	 * 
	 * @param ssid
	 *            - the name of the network
	 * @return the WiFiscanResult for the specified SSID
	 */
	public WifiScanResult getOMNetwork(String ssid) {
		synchronized (lock) {
			for (WifiScanResult omNetwork : omNetworks) {
				// ssid must not be null, or compareTo throws.
				if (ssid.compareTo(omNetwork.ssid) == 0) {
					return omNetwork;
				}
			}
			// we hit the end of the list without finding the SSID we were
			// looking for
			return null;
		}
	}

	public WifiNetwork getWiFiNetwork(String ssid, String bssid) {
		WifiNetwork network = null;
		synchronized (lock) {
			// getWifiNetworks re-enters the same lock from this thread, which Java monitors allow.
			List<WifiNetwork> wifiNetworks = getWifiNetworks(ssid);
			if (wifiNetworks != null) {
				for (WifiNetwork wifiNetwork : wifiNetworks) {
					if (wifiNetwork.getBSSID() != null
							&& wifiNetwork.getBSSID().equals(bssid)) {
						network = wifiNetwork;
						break;
					}
				}
			}
		}

		return network;
	}

	/**
	 * Returns a List of WifiNetworks belonging to the particular SSID scan result
	 * 
	 * @param ssid
	 *            - network SSID name of interest
	 * @return a List of WifiNetworks for the specified SSID
	 */
	public List<WifiNetwork> getWifiNetworks(String ssid) {
		// Returns null for an unknown SSID; callers must check before iterating.
		synchronized (lock) {
			WifiScanResult omNetwork = getOMNetwork(ssid);
			if (omNetwork != null) {
				return omNetwork.getWifiNetworks();
			}
			return null;
		}
	}

	/**
	 * Sets the Themis ranking status on every network with the given SSID.
	 */
	public void setThemisRankingStatus(String ssid, int rankingStatus) {
		List<WifiNetwork> wifiNetworks = getWifiNetworks(ssid);
		if (wifiNetworks != null) {
			for (Iterator<WifiNetwork> i = wifiNetworks.listIterator(); i
					.hasNext();) {
				i.next().setThemisRankingStatus(rankingStatus);
			}
		}
	}

}
