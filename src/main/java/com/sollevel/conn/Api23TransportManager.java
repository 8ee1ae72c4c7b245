/*
 * Requests a cellular or Wi-Fi network from the platform on API 23 and above, binds the process to
 * it when it comes up and broadcasts its availability. requestNetwork registers this object as the
 * callback, and onAvailable and onLost then update the shared state (transport type, connected
 * flag and current network) and broadcast available or lost events. releaseNetwork unregisters the
 * callback, unbinds the process and clears that state, and both requestNetwork and onLost call it.
 * evaluate passes the app's own internet check for the current network to the platform.
 */
package com.sollevel.conn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.sollevel.credentials.TransportType;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.events.OMTransportLostEvent;
import com.sollevel.l.logging.ConnectionLogger;

@SuppressLint("NewApi")
public class Api23TransportManager extends ConnectivityManager.NetworkCallback implements NetworkTransport.TransportManager {

	private static String TAG = "OM.NetworkTransportManager_API23";

	private ConnectivityManager connectivityManager;

	private TransportNetwork activeNetwork;

	/**
	 * Type of the last successful request. NONE means no callback is registered, and
	 * releaseNetwork then skips unregistering.
	 */
	private TransportType transportType = TransportType.NONE;

	private Network transportNetwork;
	
	/**
	 * Holds the result of bindProcessToNetwork in onAvailable, so it stays false if binding fails
	 * even though the network arrived.
	 */
	private Boolean connected = false;
	
	Api23TransportManager(ConnectivityManager connectivityManager) {

		this.connectivityManager = connectivityManager;

		transportNetwork = null;

	}

	/**
	 * Maps the app's transport type to a platform transport constant. Only cellular and Wi-Fi are
	 * mapped; any other type is logged and yields 0.
	 */
	private int toAndroidTransportType(TransportType transportType) {

		int type;

		switch (transportType)
		{
			case TRANSPORT_NETWORK_CELLULAR:
				type = NetworkCapabilities.TRANSPORT_CELLULAR;
				break;
			case TRANSPORT_NETWORK_WIFI:
				type = NetworkCapabilities.TRANSPORT_WIFI;
				break;
			default:
				type = 0;
				ConnectionLogger.e(TAG, "unsupported type:", transportType);
		}

		return type;

	}

	/**
	 * Returns false only when there is no connectivity service. With no active network it logs and
	 * still returns true.
	 */
	@Override
	public boolean evaluate(boolean isHasInternet) {

		ConnectionLogger.d(TAG, "evaluateNetwork");

		boolean result = true;

		if (connectivityManager != null) {

			if (activeNetwork != null) {

				Network network = activeNetwork.getNetwork();
				ConnectionLogger.i(TAG, new Object[]{String.format("reportNetworkConnectivity on network %d as %b", network.hashCode(), isHasInternet)});
				// Tells the system whether the app found working internet on this network, as a
				// hint about that network's connectivity.
				connectivityManager.reportNetworkConnectivity(network, isHasInternet);

			} else {
				ConnectionLogger.e(TAG, "no active transport network");
			}

		} else {

			ConnectionLogger.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
			result = false;

		}

		return result;

	}

	@Override
	public Network getTransportNetwork() {
		return transportNetwork;
	}

	@Override
	public void onAvailable(Network network) {

		if (network != null) {

			ConnectionLogger.i(TAG, new Object[]{"onAvailable,", "Network:", network.toString()});

			super.onAvailable(network);

			// bindProcessToNetwork sends this process's traffic over the new network. A false
			// result leaves connected false, so requestNetwork will not report AVAILABLE.
			connected = connectivityManager.bindProcessToNetwork(network);
			activeNetwork = new TransportNetwork(network);
			transportNetwork = network;
			EventCenter.getInstance().broadcast(new OMTransportAvailableEvent(activeNetwork));

		} else {

			ConnectionLogger.e(TAG, "invalid active transport network");

		}
	}

	@Override
	public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {

		ConnectionLogger.v(TAG, "onLinkPropertiesChanged,", "Network:", network.toString(),
		        "LinkProperties:", linkProperties.toString());

		super.onLinkPropertiesChanged(network, linkProperties);

	}

	@Override
	public void onLosing(Network network, int maxMsToLive) {

		ConnectionLogger.i(TAG, new Object[]{"onLosing,", "Network:", network.toString(),
		        "maxMsToLive:", maxMsToLive});

		super.onLosing(network, maxMsToLive);

	}

	@Override
	public void onLost(Network network) {

		if (network != null) {

			ConnectionLogger.i(TAG, new Object[]{"onLost,", "Network:", network.toString()});

			super.onLost(network);

			EventCenter.getInstance().broadcast(new OMTransportLostEvent(new TransportNetwork(network)));
			// Releasing unregisters the callback and resets the type to NONE, so no further
			// callbacks arrive and a new requestNetwork call is needed.
			releaseNetwork();

			connected = false;
			transportNetwork = null;

			// Unbinds again here because releaseNetwork skips its own unbind when the type is
			// already NONE.
			connectivityManager.bindProcessToNetwork(null);
			activeNetwork = null;

		} else {

			ConnectionLogger.e(TAG, "invalid active transport network");

		}
	}

	/**
	 * Returns true when there was nothing to release or the release happened, and false only when
	 * there is no connectivity service.
	 */
	public boolean releaseNetwork() {

		ConnectionLogger.d(TAG, "releaseNetwork");

		boolean result = true;

		if (connectivityManager != null) {

			if (transportType != TransportType.NONE) {
				connectivityManager.unregisterNetworkCallback(this);
				transportType = TransportType.NONE;
				transportNetwork = null;
				connected = false;
				activeNetwork = null;
				connectivityManager.bindProcessToNetwork(null);
				return true;
			}

		} else {

			ConnectionLogger.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
			result = false;

		}

		return result;
	}

	@Override
	public NetworkTransport.RequestStatus requestNetwork(TransportType type) {

		// connected turns true only in onAvailable, so a repeat call for the same type while the
		// request is still pending releases it and requests again.
		if (connected && transportType == type)
			return NetworkTransport.RequestStatus.AVAILABLE;

		try {

			if (connectivityManager != null) {

				NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();

				networkRequestBuilder.addTransportType(toAndroidTransportType(type));

				networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

				NetworkRequest networkRequest = networkRequestBuilder.build();

				if (networkRequest != null) {

					ConnectionLogger.i(TAG, new Object[]{"requestNetwork:", type});
					// A second registration of this callback while it is active can throw, so any
					// earlier registration is released first.
					releaseNetwork();
					connectivityManager.requestNetwork(networkRequest, this);
					// Recorded only after the platform call returns. If that call throws, the
					// catch below returns NOT_REQUESTED with the type still NONE from
					// releaseNetwork.
					transportType = type;
					return NetworkTransport.RequestStatus.REQUESTED;

				} else {

					ConnectionLogger.e("not a valid network request");
					return NetworkTransport.RequestStatus.NOT_REQUESTED;

				}

			} else {

				ConnectionLogger.e(TAG, "failed to get", Context.CONNECTIVITY_SERVICE, "service");
				return NetworkTransport.RequestStatus.NOT_REQUESTED;

			}

		} catch (Exception e) {

			ConnectionLogger.e(TAG, e.getMessage());
			return NetworkTransport.RequestStatus.NOT_REQUESTED;

		}
	}

}
