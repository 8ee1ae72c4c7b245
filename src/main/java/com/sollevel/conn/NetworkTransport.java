/*
 * Picks one transport manager by Android SDK level and forwards evaluate, getTransportNetwork and
 * requestNetwork calls to it through a lazily created process-wide instance.
 */
package com.sollevel.conn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.sollevel.credentials.TransportType;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.l.logging.ConnectionLogger;

public class NetworkTransport {

	private static String TAG = "OM.NetworkTransportHelper";

	private static NetworkTransport instance = null;

	private TransportManager manager;

	private NetworkTransport(Context context) {

		// Checked from the highest level down: SDK 23 or later gets the API 23 manager, 21 or 22
		// gets the API 21 one, and anything lower gets the legacy manager. For example, SDK 22
		// fails the first test and passes the second.
		if (DeviceIdentity.getAndroidSdkVersion() >= 23 /*Build.VERSION_CODES.M*/) {
			ConnectionLogger.d(TAG, "creating NetworkTransportManager for API 23 and above");
			manager = new Api23TransportManager(getConnectivityManager(context));
		} else if (DeviceIdentity.getAndroidSdkVersion() >= 21 /*Build.VERSION_CODES.LOLLIPOP*/) {
			ConnectionLogger.d(TAG, "creating NetworkTransportManager for API 21 to 22");
			manager = new Api21TransportManager(getConnectivityManager(context));
		} else {
			ConnectionLogger.d(TAG, "creating NetworkTransportManager for API lower than 21");
			manager = new LegacyTransportManager(getConnectivityManager(context));
		}

	}

	private ConnectivityManager getConnectivityManager(Context context) {

		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

	}

	/**
	 * Only the first call's context is used. Later calls return the existing instance and ignore
	 * their argument.
	 */
	public static NetworkTransport getInstance(Context context) {

		if (instance == null) {
			instance = new NetworkTransport(context);
		}

		return instance;
	}

	public boolean evaluate(boolean isHasInternet) {
		return manager.evaluate(isHasInternet);
	}

	public Network getTransportNetwork() {

		Network network = null;

		if (manager != null) {
			network = manager.getTransportNetwork();
		}

		return network;

	}

	public RequestStatus requestNetwork(TransportType type) {
		return manager.requestNetwork(type);
	}

	interface TransportManager {

		public boolean evaluate(boolean isHasInternet);

		public Network getTransportNetwork();

		public RequestStatus requestNetwork(TransportType type);

	}

	/**
	 * NOT_REQUESTED means the request could not be made, REQUESTED means it was registered and
	 * awaits the platform callback, and AVAILABLE means a network of that type is already
	 * connected.
	 */
	public static enum RequestStatus {

		NOT_REQUESTED, REQUESTED, AVAILABLE

	}



}
