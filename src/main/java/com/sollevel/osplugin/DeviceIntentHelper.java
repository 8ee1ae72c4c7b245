/*
 * Registers the app's device-level broadcast receivers, one method per receiver kind, each
 * building an IntentFilter for its actions and passing it to the inherited
 * IntentHelper.registerReceiver. Before building a filter, each method asks
 * IntentHelper.isRegistered, whose static map is shared with every other IntentHelper user, so a
 * receiver object already registered is logged and skipped rather than registered twice. A single
 * shared instance is handed out by getInstance.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.sollevel.device.Logger2;
import com.sollevel.osplugin.battery.BatteryReceiver;
import com.sollevel.osplugin.location.LocationProviderReceiver;

/**
 * DeviceIntentHelper for dealing with device-related intents
 * such as screen on/off, battery, locale and shutdown.
 */
class DeviceIntentHelper extends IntentHelper {

	private static String logTag = "OM.DeviceIntentHelper";
	private static DeviceIntentHelper instance = null;
	
	private DeviceIntentHelper() {
	}

	/**
	 * Lazily creates the single instance on the first call and returns that same object
	 * afterwards.
	 */
	public static DeviceIntentHelper getInstance() {
		if (instance == null) {
			instance = new DeviceIntentHelper();
		}

		return instance;
	}
	
	void registerBatteryReceiver(Context context, BatteryReceiver batteryReceiver) {
		if (isRegistered(batteryReceiver)) {
			Logger2.info(logTag, "Battery intent already registered");
		} else {
			IntentFilter batteryIntentFilter = new IntentFilter();
			batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			// One receiver gets both battery updates and power-save toggles;
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering returns the current
			// battery intent, which IntentHelper only logs.
			batteryIntentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
			registerReceiver(context, batteryReceiver, batteryIntentFilter);
		}
	}
	
	void registerConnectivityReceiver(Context context, OSConnectionReceiver connectionReceiver) {
		if (isRegistered(connectionReceiver)) {
			Logger2.info(logTag, "screen intent already registered");
		} else {
			IntentFilter connectedIntentFilter = new IntentFilter();
			// Only the CONNECTIVITY_ACTION broadcast is filtered; OSConnectionReceiver then asks
			// ConnectivityManager itself for the active network.
			connectedIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			
			registerReceiver(context, connectionReceiver, connectedIntentFilter);
		}
	}
	
	void registerLocaleReceiver(Context context, LocaleReceiver localeReceiver) {
		if (isRegistered(localeReceiver)) {
			Logger2.info(logTag, "locale intent already registered");
		} else {
			IntentFilter localeIntentFilter = new IntentFilter();
			localeIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);

			registerReceiver(context, localeReceiver, localeIntentFilter);
		}
	}

	void registerScreenReceiver(Context context, ScreenReceiver screenReceiver) {
		if (isRegistered(screenReceiver)) {
			Logger2.info(logTag, "screen intent already registered");
		} else {
			IntentFilter screenIntentFilter = new IntentFilter();
			screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
			// Screen on and screen off both reach the same receiver, which has to tell them apart
			// by the intent action.
			screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			
			registerReceiver(context, screenReceiver, screenIntentFilter);
		}
	}

	void registerShutdownReceiver(Context context, ShutdownReceiver shutdownReceiver) {
		if (isRegistered(shutdownReceiver)) {
			Logger2.info(logTag, "shutdown intent already registered");
		} else {
			// The filter is built from the action string literal, which matches the value of
			// Intent.ACTION_SHUTDOWN.
			IntentFilter shutdownFilter = new IntentFilter("android.intent.action.ACTION_SHUTDOWN");
			registerReceiver(context, shutdownReceiver, shutdownFilter);
		}
	}
	
	void registerUserReceiver(Context context, UserReceiver userReceiver) {
		if (isRegistered(userReceiver)) {
			Logger2.info(logTag, "user intent already registered");
		} else {
			IntentFilter userIntentFilter = new IntentFilter();
			//add user background and foreground since we need to
			//handle these user switches
			userIntentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
			userIntentFilter.addAction(Intent.ACTION_USER_FOREGROUND);
			
			registerReceiver(context, userReceiver, userIntentFilter);
		}
	}
	
	void registerLocationProviderReceiver(Context context, LocationProviderReceiver locationProviderReceiver) {
		if (isRegistered(locationProviderReceiver)) {
			Logger2.info(logTag, "Location Provider intent already registered");
		} else {
			IntentFilter locationProviderFilter = new IntentFilter();
			// add location service changed flag
			locationProviderFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		
			registerReceiver(context, locationProviderReceiver, locationProviderFilter);
		}
	}
}
