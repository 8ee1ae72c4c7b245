/*
 * Immutable value pairing a Wi-Fi network with the trigger that asked for it and whether a
 * geofence should be created.
 */
package com.sollevel.conn;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionTrigger;

class ConnectionRequest {

	private final WifiNetwork network;
	private final boolean createGeofence;
	private final ConnectionTrigger connectionMode;
	
	ConnectionRequest(WifiNetwork network, ConnectionTrigger connectionMode, boolean createGeofence){
		this.connectionMode = connectionMode;
		this.network = network;
		this.createGeofence = createGeofence;
	}
	
	public ConnectionTrigger getConnectionMode(){
		return connectionMode;
	}

	public WifiNetwork getNetwork() {
		return network;
	}

	public boolean shouldCreateGeofence(){
		return createGeofence;
	}

	@Override
	public String toString() {
		// Only the network goes into this text, so the mode and geofence flag do not appear in it,
		// and the network must not be null here.
		StringBuffer clientInfo = new StringBuffer("Pending connection request info: ");
		clientInfo.append(network.toString());
		return clientInfo.toString();
	}
}
