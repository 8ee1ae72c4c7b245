/*
 * Requests a cellular or Wi-Fi network from the platform on API 21 and 22. When that network comes
 * up, it becomes the process default network and an availability event is broadcast.
 * requestNetwork registers this object as the callback, and onAvailable and onLost then update the
 * shared state (transport type, connected flag and current network) and broadcast available or
 * lost events. releaseNetwork unregisters the callback and clears that state, and both
 * requestNetwork and onLost call it. evaluate reports the current network to the platform as bad.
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
public class Api21TransportManager extends ConnectivityManager.NetworkCallback implements NetworkTransport.TransportManager {

	private static String TAG = "OM.NetworkTransportManager_API21";

	private ConnectivityManager connectivityManager;

	private TransportNetwork activeNetwork;

	/**
	 * Type of the last successful request. NONE means no callback is registered, and
	 * releaseNetwork uses this to decide whether to unregister.
	 */
	private TransportType transportType = TransportType.NONE;

	private Network transportNetwork;
	
	/**
	 * Set from the result of making the network the process default in onAvailable, so it stays
	 * false if that call fails even though the network arrived.
	 */
	private Boolean connected = false;
	
	Api21TransportManager(ConnectivityManager connectivityManager) {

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
	 * Reports the current network as bad to the platform whatever isHasInternet says. It returns
	 * false only when there is no connectivity service, and true even when no network is active.
	 */
	@Override
	public boolean evaluate(boolean isHasInternet) {

		ConnectionLogger.d(TAG, "evaluateNetwork");

		boolean result = true;

		if (connectivityManager != null) {

			if (activeNetwork != null) {

				connectivityManager.reportBadNetwork(activeNetwork.getNetwork());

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

			// setProcessDefaultNetwork sends this process's traffic over the new network, and its
			// boolean result becomes the connected flag that requestNetwork checks.
			connected = ConnectivityManager.setProcessDefaultNetwork(network);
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
			// Releasing here unregisters the callback and resets the type to NONE, so no further
			// callbacks arrive for this request and a new requestNetwork call is needed.
			releaseNetwork();

			connected = false;
			transportNetwork = null;

			// Done again here because releaseNetwork skips its own reset when the type is already
			// NONE.
			ConnectivityManager.setProcessDefaultNetwork(null);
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
				ConnectivityManager.setProcessDefaultNetwork(null);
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
		// request is still pending goes on to release it and request again.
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
					// Registering the same callback again while it is still registered can throw,
					// so any earlier registration is released first.
					releaseNetwork();
					connectivityManager.requestNetwork(networkRequest, this);
					// The type is recorded only after the request succeeds, so a failed request
					// leaves the type as NONE.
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
