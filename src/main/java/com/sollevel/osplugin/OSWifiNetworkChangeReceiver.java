/*
 * Handles Wi-Fi NETWORK_STATE_CHANGED_ACTION broadcasts by reading the NetworkInfo and BSSID
 * extras, mapping the coarse and detailed states through OSUtil, and posting an
 * OMWiFiNetworkChangedEvent on the main thread.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.sollevel.credentials.LinkState;
import com.sollevel.credentials.NetworkState;
import com.sollevel.device.Logger2;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;

/**
 * The OSWifiNetworkChangeReceiver class is used to handle Wi-Fi
 * network state change events from the OS.
 */
public class OSWifiNetworkChangeReceiver extends OSEventReceiver {
	private static String logTag = "OM.OSWifiNetworkChangeReceiver";

	/**
	 * Handles the NETWORK_STATE_CHANGED_ACTION for a single Wi-Fi network.
	 */
	private void handleNetworkStateChange(Intent intent) {
		if (intent != null) {
			// Expects the EXTRA_NETWORK_INFO parcelable to be present; its getState and
			// getDetailedState feed the two OSUtil mappings.
			NetworkInfo wifiNetworkInfo = (NetworkInfo) intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// The BSSID is passed through unchanged and is null when the intent carries no such
			// extra.
			String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
			Logger2.info(logTag, "onNetworkStateChange: ", wifiNetworkInfo.toString(), "BSSID: ", bssid);
			NetworkState networkState = OSUtil.mapNetworkState(
					wifiNetworkInfo.getState());
			LinkState state = OSUtil.mapDetailedState(wifiNetworkInfo.getDetailedState());
			broadcastEvent(new OMWiFiNetworkChangedEvent(bssid, networkState, state));
		}		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Other actions are ignored after the base class has logged them.
		if ((intent != null) && (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))) {
				handleNetworkStateChange(intent);
		}
	}
}
