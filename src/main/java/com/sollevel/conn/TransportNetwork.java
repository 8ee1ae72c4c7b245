/*
 * Wraps a platform Network so managers and transport events can pass it around as one type.
 */
package com.sollevel.conn;

import android.net.Network;

public class TransportNetwork {

	private static String TAG = "OM.ActiveTransportNetwork";

	private Network network;

	TransportNetwork(Network aNetwork) {

		network = aNetwork;

	}

	public Network getNetwork() {

		return network;

	}
}
