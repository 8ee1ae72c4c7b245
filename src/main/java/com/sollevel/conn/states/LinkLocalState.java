/*
 * Broadcasts a LINK_LOCAL connection event for the network carried in the WifiNetworkPayload when
 * the state is entered; it posts nothing to the state machine and defines no exit handling of its
 * own.
 */
package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.payload.WifiNetworkPayload;
import com.sollevel.credentials.ConnectionEvent;

public class LinkLocalState extends BaseConnectionState {
	
	public LinkLocalState(ConnectionManager conn) {
		super("LinkLocalState", conn);
	}

	@Override
	public void onEnter() {
		super.onEnter();

		WifiNetworkPayload payload = (WifiNetworkPayload) getPayload();
		WifiNetwork wn = payload.getWifiNetwork();
		// notify listeners of the link-local state
		broadcastConnectionEvent(ConnectionEvent.LINK_LOCAL, wn);
	}
	
}
