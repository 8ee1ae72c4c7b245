/*
 * Reacts to the OS connectivity broadcast by reading the active NetworkInfo, classifying it
 * through OSUtil, and publishing an opt-out event followed by an OMConnectivityEvent. After the
 * first sticky replay of the broadcast, further sticky replays are dropped, tracked by a static
 * flag that each new instance resets.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.credentials.ConnectivityState;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMConnectivityEvent;

/**
 * The OSConnectionReceiver class is used to handle connection status
 * change events from the OS.
 */
class OSConnectionReceiver extends OSEventReceiver {
	/**
	 * Static, so it is shared by all instances; the constructor clears it, which lets a freshly
	 * created receiver process one sticky broadcast again.
	 */
	private static boolean stickyBroadcastHandled = false;
	private ConnectivityManager connectivityManager = null;
	/**
	 * Keeps the last seen type so a disconnect, where no NetworkInfo exists, is still reported
	 * with the previous type, or "unknown" before any connection was seen.
	 */
	private String networkType = "unknown";

	private static String logTag = "OM.OSConnectionReceiver";

	public OSConnectionReceiver() {
		stickyBroadcastHandled = false;
	}

	private void handleConnectivityChange(Context context) {
		ConnectivityManager cm = null;

		if (context == null) {
			Logger2.error(logTag, "invalid context");
			return;
		}

		// With the field null, the cached ConnectivityManager comes from OSInitializer, whose
		// getInstance constructs the initializer if it does not exist yet.
		if (connectivityManager == null) {
			cm = OSInitializer.getInstance(context).getConnectivityManagerInstance(context);
		} else {
			cm = connectivityManager;
		}

		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null) {
				Logger2.info(logTag, "no default network available");
				broadcastConnectivityEvent(ConnectivityState.DISCONNECTED, networkType);
				return;
			}
			Logger2.info(logTag, "NetworkInfo:", info);
			ConnectivityState isConnected = OSUtil.isNetworkConnected(info);
			networkType = OSUtil.getNetworkType(info.getType());
			// The opt-out event goes out through EventCenter.broadcast before the connectivity
			// event, which the base class posts on the main thread.
			setAppOptOut(isConnected, networkType);
			broadcastConnectivityEvent(isConnected, networkType);
		}
	}

	private void broadcastConnectivityEvent(ConnectivityState isConnected, String type) {
		OMConnectivityEvent event = new OMConnectivityEvent(isConnected, type, OMConnectivityEvent.Source.OS);
		broadcastEvent(event);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (intent != null) {
			String action = intent.getAction();
			if ((action != null) && (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))) {
				if (isInitialStickyBroadcast()) {
					if (!stickyBroadcastHandled) {
						stickyBroadcastHandled = true;
					} else {
						Logger2.info(logTag, "ignoring sticky connection intent");
						return;
					}

				}
				handleConnectivityChange(context);
			}
		}
	}

	protected void setAppOptOut(ConnectivityState isConnected, String type) {
		// Opt-out is true only for a connected link whose type is mobile and not Wi-Fi; OSUtil
		// reports a connected mobile link as ONLINE.
		boolean isCellular = (isConnected == ConnectivityState.ONLINE && NetworkUtil.isWiFiType(type) == false && NetworkUtil
				.isMobileType(type));
		OMAppOptOutEvent optout = new OMAppOptOutEvent(isCellular);
		EventCenter.getInstance().broadcast(optout);
	}
}
