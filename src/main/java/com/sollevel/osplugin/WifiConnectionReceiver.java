/*
 * Logs the supplicant connected flag from the connection-change broadcast after the base handling,
 * without broadcasting any engine event.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.sollevel.device.Logger2;

/**
 * The WifiConnectionReceiver class handles the OS supplicant
 * connection change broadcast (connection to the supplicant
 * established or lost).
 */
class WifiConnectionReceiver extends OSEventReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (intent != null) {
			String action = intent.getAction();
			if ((action != null) && (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION))) {
				// A broadcast that lacks the extra is logged as disconnected, since false is the
				// default here.
				boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
				Logger2.info("OM.OSEventReceiver", "supplicant connection changed, connected: ", connected);
			}
		}
	}
}
