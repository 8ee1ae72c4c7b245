/*
 * Groups scan entries that share one SSID, keyed by BSSID so a later entry for the same access
 * point replaces the earlier one; readers get a fresh list copied under the instance lock.
 */
package com.sollevel.network;

import com.sollevel.conn.wlan.WifiNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/**
 * helper class to keep wifi scan results for a particular SSID
 */
public class WifiScanResult 
{
	public String ssid;
	/**
	 * The key is each entry's bssid; HashMap order means getWifiNetworks returns access points in
	 * no fixed order.
	 */
	private HashMap<String, WifiNetwork> wifiNetworksByBssid = new HashMap<String,WifiNetwork>();

	
	public WifiScanResult(WifiNetwork wifiNetwork)
	{
		ssid = wifiNetwork.ssid;
		addWifiNetwork(wifiNetwork);
	}
	
	public synchronized void addWifiNetwork(WifiNetwork wifiNetwork)
	{
		wifiNetworksByBssid.put(wifiNetwork.bssid, wifiNetwork);
	}
	
	public synchronized List<WifiNetwork> getWifiNetworks()
	{
		List<WifiNetwork> wifiNetworks = new ArrayList<WifiNetwork>();
		Set<Entry<String,WifiNetwork>> entries = wifiNetworksByBssid.entrySet();
		for(Entry<String,WifiNetwork> entry : entries)
		{
			wifiNetworks.add(entry.getValue());
		}
		return wifiNetworks;
	}
}
