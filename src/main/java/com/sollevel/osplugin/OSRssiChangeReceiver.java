/*
 * Turns RSSI_CHANGED_ACTION broadcasts into OMWiFiRssiEvent posts on the main thread, carrying the
 * new signal level.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.sollevel.device.Logger2;
import com.sollevel.events.wifi.OMWiFiRssiEvent;

/**
 * The OSRssiChangeReceiver class is used to handle RSSI
 * change events from the OS.
 */
class OSRssiChangeReceiver extends OSEventReceiver {
	
	private void handleRssiChange(Intent intent) {
		if (intent != null) {
			// Falls back to -65 when the intent has no EXTRA_NEW_RSSI value, so an event is still
			// sent.
			int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -65);
			 
			Logger2.debug("OM.OSEventReceiver", "onRssiChange: " + rssi);
			broadcastEvent(new OMWiFiRssiEvent(rssi));			
		}		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if ((intent != null) && (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION))) {
				handleRssiChange(intent);
		}
	}
}
