/*
 * Serves as the transport manager below API 21. It holds no state, ignores its connectivity
 * service, never requests a network, returns no network and reports false from evaluate.
 */
package com.sollevel.conn;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;

import com.sollevel.credentials.TransportType;

@SuppressLint("NewApi")
public class LegacyTransportManager implements NetworkTransport.TransportManager {

	protected static String TAG = "OM.NetworkTransportManager";

	LegacyTransportManager(ConnectivityManager connectivityManager) {
	}

	@Override
	public boolean evaluate(boolean isHasInternet) {
		return false;
	}

	@Override
	public Network getTransportNetwork() {
		return null;
	}

	@Override
	public NetworkTransport.RequestStatus requestNetwork(TransportType transportType) {
		return NetworkTransport.RequestStatus.NOT_REQUESTED;
	}

}
