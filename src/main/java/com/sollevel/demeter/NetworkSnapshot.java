package com.sollevel.demeter;

import com.sollevel.conn.wlan.WifiNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Represents a periodic snapshot of all available WIFI networks
 * @see DemeterPerceptronController
 */
class NetworkSnapshot
{
	/**
	 * Visible networks of the snapshot, keyed by SSID
	 */
	private HashMap<String, WifiNetwork> networks;
	
	/**
	 * Constructs a snapshot from a list of {@link WifiNetwork} objects
	 * @param networkList
	 */
	public NetworkSnapshot(List<WifiNetwork> networkList)
	{
		networks = new HashMap<String, WifiNetwork>();
		for(WifiNetwork network : networkList)
		{
			// Networks are keyed by SSID, so a later network with the same SSID replaces an
			// earlier one. Each entry is a clone, so later changes to the caller's list do not
			// reach the snapshot.
			networks.put(network.getSSID(), network.clone());
		}
	}
	
	public synchronized HashMap<String, WifiNetwork> getNetworkMap()
	{
		// Returns the live map, not a copy. Callers that change it change this snapshot too.
		return networks;
	}
	
	/**
	 * Computes a comparison of the current network state to the given state
	 * @param cmpSnapshot
	 * @return double, percent overlap, 0.0 - 1.0
	 */
	public synchronized double overlap(NetworkSnapshot cmpSnapshot)
	{
		// A null comparison snapshot counts as full overlap.
		double dOvertlap = 1.0;// 100% overlap
		if (cmpSnapshot != null)
		{	
			// compute separate sets of all available access points 
			HashSet<WifiNetwork.AccessPoint> cmpAccessPoints = new HashSet<WifiNetwork.AccessPoint>();
			for (WifiNetwork network: cmpSnapshot.networks.values())
			{
				cmpAccessPoints.addAll(network.getAccessPointList());
					
			}
			
			if (cmpAccessPoints.size() == 0)
			{
				// An empty comparison set gives 0.0 rather than dividing by zero.
				dOvertlap = 0.0;//no access points in the comparison snapshot
			}
			else
			{
				// count the overlapping access points
				HashSet<WifiNetwork.AccessPoint> accessPoints = new HashSet<WifiNetwork.AccessPoint>();
				for (WifiNetwork network: networks.values())
				{
					accessPoints.addAll(network.getAccessPointList());	
				}
				accessPoints.retainAll(cmpAccessPoints);
				// The share of the comparison snapshot's access points also seen here. For
				// example, 3 shared out of 4 gives 0.75. The measure is not symmetric, so callers
				// compare in both directions.
				dOvertlap = (accessPoints.size()/(double)cmpAccessPoints.size());
			}
		}
		
		return dOvertlap;
	}
}
