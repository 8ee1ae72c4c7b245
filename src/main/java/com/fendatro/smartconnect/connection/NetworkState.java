/*
 * Snapshot of device networks: the active network, a list of WiFi networks and an error code, with
 * most accessors synchronized on the instance. clone builds a deep copy for handing out, while
 * getNetworkList and setNetworkList share the live list.
 */
package com.fendatro.smartconnect.connection;

import java.util.ArrayList;

/**
 * NetworkState represents the state of the network configured on the Device
 *
 */

public class NetworkState {

	private Network2 activeNetwork;
	private ArrayList<WifiNetwork> networkList = new ArrayList<WifiNetwork>();
	private int errorCode = 0;


	synchronized void clear() {
		activeNetwork = null;
		networkList.clear();
		errorCode = 0;
	}

	synchronized void setActiveNetwork(Network2 activeNetwork) {
		this.activeNetwork = activeNetwork;
	}

	public synchronized NetworkState clone() {

		NetworkState target = new NetworkState();

		if (activeNetwork != null) {
			// Any active network that is not a WifiNetwork is copied as a MobileNetwork.
			if (activeNetwork instanceof WifiNetwork) {
				WifiNetwork wifiNetwork = (WifiNetwork)activeNetwork;
				target.activeNetwork = wifiNetwork.clone();				
			} else {
				MobileNetwork mobileNetwork = (MobileNetwork) activeNetwork;
				target.activeNetwork = mobileNetwork.clone();
			}
		} else {
			target.activeNetwork = null;
		}

		for (WifiNetwork network : networkList) {
			target.networkList.add(network.clone());
		}

		target.errorCode = errorCode;

		return target;
	}

	/**
	 * Returns the live list, not a copy, so callers see and can change this object's contents.
	 */
	public synchronized ArrayList<WifiNetwork> getNetworkList() {
		return networkList;
	}

	public void setErrorCode(int code) {
		errorCode = code;
	}

	public synchronized void setNetworkList(ArrayList<WifiNetwork> networkList) {
		this.networkList = networkList;
	}

	public synchronized String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append("Networks=");
		sb.append(networkList.size());
		if (activeNetwork != null) {
			sb.append("ActiveNetwork=[");
			sb.append(activeNetwork.toString());
			sb.append("] ");
		}

		sb.append(", NetworkList=[");
		for (WifiNetwork network : networkList) {
			sb.append(network.toCompactString());
			sb.append(" ");
		}
		sb.append("]");

		// An error code of 0 means no error, so it is left out of the text.
		if (errorCode != 0) {
			sb.append(", Error : ");
			sb.append(errorCode); 
		}
		return sb.toString();
	}
}
