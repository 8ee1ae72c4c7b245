/*
 * Translates Android network and supplicant types into the app's own enums and strings. The three
 * map methods convert one enum constant at a time and fall back to an UNINITIALIZED or UNKNOWN
 * value for constants they do not list, while getNetworkType and isNetworkConnected together
 * classify a NetworkInfo as ONLINE, CONNECTED or DISCONNECTED. OSConnectionReceiver and
 * OSWifiNetworkChangeReceiver call these helpers on each broadcast they handle.
 */
package com.sollevel.osplugin;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.SupplicantState;

import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.credentials.ConnectivityState;
import com.sollevel.credentials.LinkState;
import com.sollevel.credentials.NetworkState;
import com.sollevel.credentials.SupplicantState2;
import com.sollevel.device.Logger2;

public class OSUtil {

	private static String logTag = "OM.OSUtil"; 

	static SupplicantState2 mapSupplicantState(SupplicantState state) {
		SupplicantState2 newState = SupplicantState2.UNINITIALIZED;
		// Switching on a null state throws NullPointerException, so callers must pass a real
		// SupplicantState.
		switch (state) {
		case ASSOCIATING:
			newState = SupplicantState2.ASSOCIATING;
			break;
		case ASSOCIATED:
			newState = SupplicantState2.ASSOCIATED;
			break;
		case AUTHENTICATING:
			newState = SupplicantState2.AUTHENTICATING;
			break;
		case COMPLETED:
			newState = SupplicantState2.COMPLETED;
			break;
		case DISCONNECTED:
			newState = SupplicantState2.DISCONNECTED;
			break;
		case DORMANT:
			newState =SupplicantState2.DORMANT;
			break;
		case FOUR_WAY_HANDSHAKE:
			newState = SupplicantState2.FOUR_WAY_HANDSHAKE;
			break;
		case GROUP_HANDSHAKE:
			newState = SupplicantState2.GROUP_HANDSHAKE;
			break;
		case INACTIVE:
			newState = SupplicantState2.INACTIVE;
			break;
		case INTERFACE_DISABLED:
			newState = SupplicantState2.INTERFACE_DISABLED;
			break;
		case INVALID:
			newState = SupplicantState2.INVALID;
			break;
		case SCANNING:
			newState = SupplicantState2.SCANNING;
			break;
		case UNINITIALIZED:
			newState = SupplicantState2.UNINITIALIZED;
			break;
		// Constants not listed keep the UNINITIALIZED default.
		default:
			Logger2.debug(logTag, "unknown state: ", newState.toString());
			break;
		}

		return newState;
	}
	
	/**
	 * Maps the finer DetailedState of a link onto LinkState, one constant at a time.
	 */
	static LinkState mapDetailedState(DetailedState detailedState) {
		LinkState bssState = LinkState.UNKNOWN;
		switch (detailedState) {
		case AUTHENTICATING:
			bssState = LinkState.LINK_AUTHENTICATING;
			break;
		case BLOCKED:
			bssState = LinkState.LINK_BLOCKED;
			break;
		case CAPTIVE_PORTAL_CHECK:
			bssState = LinkState.LINK_CAPTIVE_PORTAL_CHECK;
			break;
		case CONNECTED:
			bssState = LinkState.LINK_CONNECTED;
			break;
		case CONNECTING:
			bssState = LinkState.LINK_CONNECTING;
			break;
		case DISCONNECTED:
			bssState = LinkState.LINK_DISCONNECTED;
			break;
		case DISCONNECTING:
			bssState = LinkState.LINK_DISCONNECTING;
			break;
		case FAILED:
			bssState = LinkState.LINK_FAILED;
			break;
		case IDLE:
			bssState = LinkState.LINK_IDLE;
			break;
		case OBTAINING_IPADDR:
			bssState = LinkState.LINK_OBTAINING_IPADDR;
			break;
		case SCANNING:
			bssState = LinkState.LINK_SCANNING;
			break;
		case SUSPENDED:
			bssState = LinkState.LINK_SUSPENDED;
			break;
		case VERIFYING_POOR_LINK:
			bssState = LinkState.VERIFYING_POOR_LINK;
			break;
		// Unlisted detailed states map to LinkState.UNKNOWN, which is also the starting value.
		default:
			Logger2.debug(logTag, "unknown state: ", detailedState.toString());
			break;
		}
		return bssState;
	}

	static NetworkState mapNetworkState(State networkState) {
		NetworkState wifiState = NetworkState.UNKNOWN;
		// Only five State constants are mapped; any other, such as State.UNKNOWN, stays
		// NetworkState.UNKNOWN.
		switch (networkState) {
		case CONNECTED:
			wifiState = NetworkState.CONNECTED;
			break;
		case CONNECTING:
			wifiState = NetworkState.CONNECTING;
			break;
		case DISCONNECTED:
			wifiState = NetworkState.DISCONNECTED;
			break;
		case DISCONNECTING:
			wifiState = NetworkState.DISCONNECTING;
			break;
		case SUSPENDED:
			wifiState = NetworkState.SUSPENDED;
			break;
		default:
			Logger2.debug(logTag, "unknown state: ", wifiState.toString());
			break;
		}
		return wifiState;
	}
	
	/**
	 * Defaults to "mobile", so every type other than TYPE_WIFI and TYPE_WIMAX, for example
	 * TYPE_ETHERNET, is reported as "mobile".
	 */
	public static String getNetworkType(int type) {
		String networkType = "mobile";
		switch (type) {
		case ConnectivityManager.TYPE_WIFI:
			networkType = "wifi";
			break;
		case ConnectivityManager.TYPE_WIMAX:
			networkType = "wimax";
			break;
		}
		return networkType;
	}
	
	public static ConnectivityState isNetworkConnected(NetworkInfo info) {
		ConnectivityState isConnected = ConnectivityState.DISCONNECTED;
		if (info == null) {
			Logger2.info(logTag, "network info cannot be null");
			return isConnected;
		}
		Logger2.info(logTag, "Network Info: ", info.toString());
		
		// The type name, not the int, is what NetworkUtil.isMobileType inspects below.
		String networkType = getNetworkType(info.getType());

			// A getState() of CONNECTED and a true isConnected() lead to the same result: a
			// mobile-typed link is ONLINE and any other is CONNECTED, e.g. TYPE_WIFI becomes
			// "wifi" and then CONNECTED if isMobileType rejects that name.
			if (info.getState() == State.CONNECTED) {
				if (NetworkUtil.isMobileType(networkType)) {
					isConnected = ConnectivityState.ONLINE;
				} else {
					isConnected = ConnectivityState.CONNECTED;
				}
			} else if (info.isConnected()) {
				if (NetworkUtil.isMobileType(networkType)) {
					isConnected = ConnectivityState.ONLINE;
				} else {
					isConnected = ConnectivityState.CONNECTED;
				}
			} else {
				isConnected = ConnectivityState.DISCONNECTED;
			}

		return isConnected;
	}
	
}
