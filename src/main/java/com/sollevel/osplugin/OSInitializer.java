/*
 * Process-wide entry point that, on the first getInstance call, creates the device receivers,
 * registers connectivity and device intents, then subscribes to location requests through
 * EventCenter. Wi-Fi receivers are not registered during construction; callers switch them on and
 * off with registerWifiIntents and unregisterWifiIntents, and areWifiIntentsRegistered reports the
 * last completed outcome. System services are looked up lazily and cached in static fields, and
 * receiver objects are created once and reused across register and unregister cycles.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.osplugin.battery.BatteryReceiver;
import com.sollevel.osplugin.location.LocationHelper;
import com.sollevel.osplugin.location.LocationProviderReceiver;

public class OSInitializer {
	private static String logTag = "OM.Initializer";
	private static OSInitializer instance = null;
	/**
	 * Static caches filled on first lookup; a null result from getSystemService is not kept, so
	 * the lookup is retried on the next call.
	 */
	private static ConnectivityManager connectivityManager = null;
	private static WifiManager wifiManager = null;
	private static LocationManager locationManager = null;
	private OSConnectionReceiver connectivityReceiver = null;
	private ScreenReceiver screenReceiver = null;
	private ShutdownReceiver shutdownReceiver = null;
	private LocaleReceiver localeReceiver = null;
	private UserReceiver userReceiver = null;
	private SupplicantStateReceiver supplicantStateReceiver = null;
	private OSWifiNetworkChangeReceiver wifiNetworkChangeReceiver = null;
	private NetworkStateReceiver networkStateReceiver = null;
	private WifiScanReceiver wifiScanReceiver = null;
	private WifiConnectionReceiver wifiConnectionReceiver = null;
	private OSRssiChangeReceiver rssiReceiver = null;
	private BatteryReceiver batteryReceiver = null;
	private LocationProviderReceiver locationProviderReceiver = null;
	private Context context = null;
	/**
	 * ReceiverRegistrar handles the Wi-Fi receivers, while DeviceIntentHelper handles the ones
	 * registered during construction.
	 */
	private ReceiverRegistrar receiverRegistrar = null;
	private DeviceIntentHelper deviceIntentHelper = null;
	private LocationRequestListener locationRequestListener = null;
	/**
	 * True only after all six Wi-Fi registrations returned without throwing, and false again once
	 * unregisterWifiIntents completes.
	 */
	private boolean wifiIntentsRegistered = false;

	private OSInitializer(Context context) {
		this.context = context;
		receiverRegistrar = ReceiverRegistrar.getInstance();
		deviceIntentHelper = DeviceIntentHelper.getInstance();
		// Requests an initial location fix, using the same argument order as
		// LocationRequestListener: mono-update flag first, force-update flag second.
		LocationHelper.getInstance(this.context).register(true, false);
		connectivityReceiver = new OSConnectionReceiver();
		screenReceiver = new ScreenReceiver();
		userReceiver = new UserReceiver();
		localeReceiver = new LocaleReceiver();
		shutdownReceiver = new ShutdownReceiver();
		locationRequestListener = new LocationRequestListener(this.context);
		batteryReceiver = new BatteryReceiver(false);
		locationProviderReceiver = new LocationProviderReceiver();
		
		// The receivers must already exist here, since each helper method registers the object
		// held in its field; a null receiver is only logged by IntentHelper.
		registerConnectivityIntent();
		registerDeviceIntents();
		subscribeLocationRequests(this.context);
	}

	private void subscribeLocationRequests(Context c) {
		if (locationRequestListener == null) {
			locationRequestListener = new LocationRequestListener(c);
		}

		// After this subscription, each later OMLocationRequestEvent reconfigures LocationHelper
		// through the listener.
		EventCenter.getInstance().subscribe(OMLocationRequestEvent.class, locationRequestListener);
	}
	
	private void registerDeviceIntents() {
		deviceIntentHelper.registerScreenReceiver(context, screenReceiver);
		deviceIntentHelper.registerUserReceiver(context, userReceiver);
		deviceIntentHelper.registerLocaleReceiver(context, localeReceiver);
		deviceIntentHelper.registerShutdownReceiver(context, shutdownReceiver);
		deviceIntentHelper.registerBatteryReceiver(context, batteryReceiver);
		deviceIntentHelper.registerLocationProviderReceiver(context, locationProviderReceiver);
	}

	/**
	 * Lazily builds the single instance; the context passed on the first call is kept and the
	 * arguments of later calls are ignored.
	 */
	public static OSInitializer getInstance(Context context) {
		if (instance == null) {
			instance = new OSInitializer(context);
		}

		return instance;
	}

	private void registerConnectivityIntent() {
		if (connectivityReceiver == null) {
			connectivityReceiver = new OSConnectionReceiver();
		}

		deviceIntentHelper.registerConnectivityReceiver(context, connectivityReceiver);
	}

	/**
	 * The given context is used only for the first lookup; the cached manager is returned for any
	 * later context.
	 */
	ConnectivityManager getConnectivityManagerInstance(Context context) {
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		return connectivityManager;
	}

	void registerSupplicantStateIntent() {
		if (supplicantStateReceiver == null) {
			supplicantStateReceiver = new SupplicantStateReceiver();
		}

		receiverRegistrar.registerWifiStateReceiver(context, supplicantStateReceiver);
	}

	public boolean areWifiIntentsRegistered() {
		return wifiIntentsRegistered;
	}
	

	void registerNetworkStateIntent() {
		if (networkStateReceiver == null) {
			networkStateReceiver = new NetworkStateReceiver();
		}

		receiverRegistrar.registerScanResultReceiver(context, networkStateReceiver);
	}

	void registerWifiNetworkChangeIntent() {
		if (wifiNetworkChangeReceiver == null) {
			wifiNetworkChangeReceiver = new OSWifiNetworkChangeReceiver();
		}

		receiverRegistrar.registerNetworkChangeReceiver(context, wifiNetworkChangeReceiver);
	}
	
	void registerWifiScanIntent() {
		if (wifiScanReceiver == null) {
			wifiScanReceiver = new WifiScanReceiver();
		}

		receiverRegistrar.registerSupplicantStateReceiver(context, wifiScanReceiver);
	}
	
	void registerWifiConnectionIntent() {
		if (wifiConnectionReceiver == null) {
			wifiConnectionReceiver = new WifiConnectionReceiver();
		}

		receiverRegistrar.registerSupplicantConnectionReceiver(context, wifiConnectionReceiver);
	}

	void registerRssiIntent() {
		if (rssiReceiver == null) {
			rssiReceiver = new OSRssiChangeReceiver();
		}

		receiverRegistrar.registerRssiReceiver(context, rssiReceiver);
	}

	public LocationManager getLocationManagerInstance() {
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null) {
				Logger2.error(logTag, "LocationManager service doesnt exist");
			}
		}

		return locationManager;
	}

	public WifiManager getWifiManagerInstance() {
		if (wifiManager == null) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) {
				Logger2.error(logTag, "wifi service doesnt exist");
			}
		}

		return wifiManager;
	}

	/**
	 * Registration order is supplicant, network state, network change, RSSI, connection, scan; if
	 * one throws, the ones before it stay registered and the flag keeps its old value.
	 */
	public void registerWifiIntents() {
		Logger2.info(logTag, "registering for wifi events");
		try {
			registerSupplicantStateIntent();
			registerNetworkStateIntent();
			registerWifiNetworkChangeIntent();
			registerRssiIntent();
			registerWifiConnectionIntent();
			registerWifiScanIntent();
			wifiIntentsRegistered = true;
		} catch (Exception ex) {
			Logger2.error(logTag, "Exception:", ex.getMessage());
		}
	}

	/**
	 * Each call also removes the receiver from IntentHelper's static map, so
	 * IntentHelper.isRegistered reports it as not registered afterwards; an exception from one
	 * call skips the rest and leaves the flag set.
	 */
	public void unregisterWifiIntents() {
		Logger2.info(logTag, "unregistering from wifi events");
		try {
			IntentHelper.unregisterReceiver(context, wifiNetworkChangeReceiver);
			IntentHelper.unregisterReceiver(context, wifiConnectionReceiver);
			IntentHelper.unregisterReceiver(context, wifiScanReceiver);
			IntentHelper.unregisterReceiver(context, supplicantStateReceiver);
			IntentHelper.unregisterReceiver(context, rssiReceiver);
			wifiIntentsRegistered = false;
		} catch (Exception ex) {
			Logger2.error(logTag, "Exception:", ex.getMessage());
		}
	}
}
