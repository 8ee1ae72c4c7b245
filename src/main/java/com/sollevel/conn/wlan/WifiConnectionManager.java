/*
 * Drives Wi-Fi connections through Android's WifiManager and turns system Wi-Fi, network and
 * supplicant events into WifiLinkEvent notifications for one WifiLinkListener. connect() finds or
 * adds a saved configuration, enables it, raises its priority, saves it and starts an association
 * timeout. Progress then arrives through three event-bus receivers, and a timeout Handler reports
 * failure if no connected state arrives in time. The receivers, the timeout handler and the public
 * calls all read and write the same fields: currentNetwork, linkState, supplicantState,
 * connecting, associated and timedOut. initialize() must run before the lock managers exist and
 * before any bus events reach this object.
 */
package com.sollevel.conn.wlan;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.fendatro.smartconnect.connection.NetworkConfigPolicy;
import com.sollevel.ResourceIds;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.credentials.LinkState;
import com.sollevel.credentials.SupplicantState2;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.receivers.EventReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiConnectionManager
{
	private Context context;

	private android.net.wifi.WifiManager wifiManager;

	/**
	 * Reset to LINK_IDLE by connect() and after a lost link. The timeout handler reads it to
	 * choose between an IP failure and an association failure.
	 */
	private LinkState linkState = LinkState.LINK_IDLE; // The detailed
	// state from the internal state machine.

	private SupplicantState2 supplicantState = SupplicantState2.UNINITIALIZED; // current

	/**
	 * Starts as UNKNOWN so that the first DISABLED report after construction is treated as startup
	 * and sends no disconnect event.
	 */
	private int wifiState = WifiManager.WIFI_STATE_UNKNOWN;

	/**
	 * May be null, in which case dispatchLinkEvent drops every event.
	 */
	private WifiLinkListener linkListener; // The external object to notify of

	// interesting events.

	private WifiNetwork currentNetwork;
	/**
	 * Set by connect() after the first successful enable; updatePriority writes the updated
	 * network id and priority into it, so it must be non-null before updatePriority runs.
	 */
	private WifiConfiguration activeConfig;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * timeout messages are handled on that thread.
	 */
	private Handler timeoutHandler = new TimeoutHandler();
	/**
	 * Time when connect() was last called.
	 */
	private long connectStartTime = 0;
	private List<WifiNetwork> pendingNetworks = new ArrayList<WifiNetwork>();

	/**
	 * True from a first LINK_CONNECTED until the link goes down; isAssociated() also reports true
	 * from it.
	 */
	private boolean associated = false;
	/**
	 * Set when the timeout fires and cleared by startTimeout, so a later disconnect does not send
	 * a second LinkIPFailedEvent for the same attempt.
	 */
	private boolean timedOut = false;
	/**
	 * True while an attempt is under way; together with associated it decides whether a link loss
	 * produces LinkDisconnectedEvent.
	 */
	private boolean connecting = false;

	/**
	 * WifiLockManager for a full Wi-Fi lock
	 */
	public WifiLockManager fullLockManager;

	/**
	 * WifiLockManager for a scan-only Wi-Fi lock
	 */
	public WifiLockManager highPerfLockManager;

	/**
	 * When non-null, it can veto the non-forced removal of a saved configuration in
	 * delete(WifiConfiguration, boolean).
	 */
	private NetworkConfigPolicy removalPolicy;
	/**
	 * These three receivers are built in the constructor but only receive events after
	 * initialize() subscribes them.
	 */
	private WifiStateReceiver wifiStateListener;
	private NetworkChangeReceiver networkListener;
	private SupplicantStateReceiver supplicantListener;

	private EventCenter eventBus;

	/**
	 * WiFi lock manager. Set lock logic specific to the type.
	 *
	 */
	public class WifiLockManager
	{
		/**
		 * Used both as the WifiLock tag and as the log tag.
		 */
		private final String tag = "OM.WifiLockManager";
		private WifiManager.WifiLock wifiLock;

		/**
		 * Relies on the outer wifiManager, so it can only be built after the outer constructor has
		 * run.
		 */
		public WifiLockManager(int lockType)
		{
			wifiLock = wifiManager.createWifiLock(lockType, tag);
		}

		/**
		 * Returns whether the lock is held after the call, so it also returns true when the lock
		 * was already held. It returns false only when createWifiLock gave null or the lock still
		 * isn't held. Acquiring only when not held keeps repeated calls from stacking acquisitions
		 * on the lock.
		 */
		public boolean acquire()
		{
			boolean isLockAcquired = false;
			if (wifiLock != null) {
				ConnectionLogger.i(tag, "Lock :" + wifiLock.toString());
				if (!wifiLock.isHeld()) {
					ConnectionLogger.i(tag, "Acquiring lock");
					wifiLock.acquire();
				}
				isLockAcquired = wifiLock.isHeld();
			}

			ConnectionLogger.i(tag, "Lock Acquired? " + isLockAcquired);
			return isLockAcquired;
		}

		/**
		 * Mirror of acquire(): releases only when held and returns true when the lock is no longer
		 * held, including when it was never held; returns false for a null lock.
		 */
		public boolean release()
		{
			boolean isLockReleased = false;
			if (wifiLock != null) {
				ConnectionLogger.i(tag, "Lock :" + wifiLock.toString());
				if (wifiLock.isHeld()) {
					ConnectionLogger.i(tag, "Releasing lock");
					wifiLock.release();
				}
				isLockReleased = !wifiLock.isHeld();
			}

			ConnectionLogger.i(tag, "Lock Released? " + isLockReleased);
			return isLockReleased;
		}
	}

	/**
	 * Interface to notify WiFi link events.
	 *
	 */
	interface WifiLinkListener
	{
		/**
		 * Called synchronously from dispatchLinkEvent on whichever thread delivered the triggering
		 * event or timeout.
		 */
		void onWifiLinkNotification(WifiLinkEvent wifiLinkEvent);
	}

	/**
	 * Handles the association and IP address timeouts.
	 *
	 */
	private class TimeoutHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only the message code 2 is handled; startTimeout posts it and cancelTimeout removes
			// it.
			switch (msg.what) {
			case 2: // timeout message
				// If the link is still obtaining an address, association has already succeeded, so
				// the failure is reported as an IP failure; any other state counts as an
				// association failure.
				if (linkState == LinkState.LINK_OBTAINING_IPADDR) {
					// failed to obtain an address.
					ConnectionLogger.e("OM.WifiManager", "timeout, failed to obtain ip!");
					dispatchLinkEvent(new LinkIPFailedEvent(currentNetwork.clone()));
				} else {
					ConnectionLogger.e("OM.WifiManager", "timeout, failed to associate!");
					dispatchLinkEvent(new LinkAssociationFailedEvent(currentNetwork.clone()));
				}

				// Read by onNetworkStateChanged so the disconnect that usually follows a timeout
				// does not report the IP failure a second time.
				timedOut = true;

				break;
			}
		}
	};

	/**
	 * The placeholder network has an empty SSID, so SSID checks suppress connecting and
	 * obtaining-address events until a real network is known. No listener is registered here; that
	 * happens in initialize().
	 */
	public WifiConnectionManager(Context applicationContext, WifiLinkListener listener)
	{
		ConnectionLogger.i("OM.WifiManager",
				String.format("constructor %d", hashCode()));
		context = applicationContext;
		linkListener = listener;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		currentNetwork = new WifiNetwork("", "", "", 0, 0.0, "");
		eventBus = EventCenter.getInstance();
		wifiStateListener = new WifiStateReceiver();
		networkListener = new NetworkChangeReceiver();
		supplicantListener = new SupplicantStateReceiver();
	}

	/**
	 * Builds a new configuration from accessPt and credentials, adds it with addNetwork, and
	 * writes the returned id back into both the configuration and accessPt. The action bits
	 * optionally enable and save it. It returns null if addNetwork returns -1 or a requested step
	 * fails. connect() and saveConfiguration() pass 0 (add only), while updatekey passes 1 (add
	 * and enable without disabling others).
	 */
	private WifiConfiguration addConfiguration(WifiNetwork accessPt,
			int action, Credentials credentials)
	{
		WifiConfiguration config = new WifiConfiguration();
		accessPt.updateWifiConfiguration(context, config, credentials);

		ConnectionLogger.i("OM.WifiManager",
				"addConfiguration:Updated Configuration "
						+ describeConfiguration(config, accessPt, credentials, false));
		// add the network to the configured list
		int networkID = wifiManager.addNetwork(config);
		if (networkID == -1) {
			return null;
		} else {
			config.networkId = networkID;
			ConnectionLogger.i("OM.WifiManager",
					"addConfiguration:Network Id from addNetwork "
							+ String.valueOf(config.networkId));
		}
		accessPt.setNetworkId(networkID);
		accessPt.setConfigured(true);
		// enable the network if requested to (bit 1)
		if ((action & 1) != 0) {
			if (!enableNetwork(accessPt, false)) {
				return null;
			}
		}
		// save the configuration if requested to (bit 2)
		if ((action & 2) != 0) {
			if (!persistConfiguration()) {
				return null;
			}
		}
		ConnectionLogger.i("OM.WifiManager",
				"addConfiguration:Returned config "
						+ describeConfiguration(config, accessPt, credentials, false));
		return config;
	}

	/**
	 * Produces config.toString() for logging, masking secrets only when the network has no record
	 * or its record is 802.1x. Each occurrence of the password is replaced by the same number of
	 * asterisks unless disableMasking is true; for example, password "abc" becomes "***". The
	 * username is replaced by its filtered, delimiter-wrapped form. On production builds at API 18
	 * and later, the anonymous identity becomes "*****". Any exception is logged and the text
	 * built so far is returned.
	 */
	private String describeConfiguration(WifiConfiguration config, WifiNetwork network,
										 Credentials cred, boolean disableMasking)
	{
		StringBuilder passwordBuilder = new StringBuilder();
		String modified = "";
		if (config == null || network == null) {
			modified = "config or accessPt is null";
		} else {
			modified = config.toString();
			// Only 802.1x configurations (or those without a network record) get masked.
			if (network.networkRecord == null || network.networkRecord.is8021X()) {
				String pwd = "";
				if (cred != null) {
					pwd = cred.getPassword();
				}
				// getPassword() may return null, and an empty string keeps the masking loop and
				// length checks below simple.
				if (pwd == null) {
					pwd = "";
				}
				for (int i = 0; i < pwd.length(); i++) {
					passwordBuilder.append('*');
				}
				try {
					if (disableMasking == false) {
						// Skipping an empty password matters because String.replace with an empty
						// target would insert asterisks between every character.
						if (pwd.length() > 0) {
							ConnectionLogger.i("OM.WifiManager",
									"wifiConfigToString(): Modifying WifiConfiguration.toString() for 802.1x");
							modified = modified.replace(pwd, passwordBuilder.toString());
						}
					}

					if (cred != null && !StringUtils.isNullOrEmpty(cred.getUsername())) {
						boolean encrypt = true;
						String filteredUsername = CoreUtil.getLogFilteredString(cred.getUsername(), 2);
						if (encrypt) {
							filteredUsername = CoreUtil.addEncDelimiter(filteredUsername);
						}
						modified = modified.replace(cred.getUsername(), filteredUsername);
					}

					// The anonymous identity is masked only on production builds, and only where
					// enterpriseConfig exists (API 18 and later).
					if (context.getResources().getBoolean(
							ResourceIds.BoolIds.production_build) == true) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
							String anonymousIdentity = config.enterpriseConfig.getAnonymousIdentity();
							if (!StringUtils.isNullOrEmpty(anonymousIdentity)) {
								modified = modified.replace(anonymousIdentity, "*****");
							}
						}
					}
				} catch (Exception e) {
					ConnectionLogger.e("OM.WifiManager", e.getMessage());
				}
			} else {
				ConnectionLogger.i("OM.WifiManager",
						"wifiConfigToString(): Not an 802.1x network. Returning WifiConfiguration.toString() AS IS");
			}
		}
		return modified;
	}

	/**
	 * A no-op when no timeout is pending; every path that settles an attempt calls it so a stale
	 * timeout cannot report failure later.
	 */
	private void cancelTimeout()
	{
		if (timeoutHandler.hasMessages(2)) {
			ConnectionLogger.i("OM.WifiManager", "remove timeout message");
			timeoutHandler.removeMessages(2);
		}
	}

	/**
	 * Runs on a supplicant DISCONNECTED before supplicantState is updated, so supplicantState
	 * still holds the state before the drop. A drop during the four-way handshake on a non-802.1x
	 * network that has a record means the key was rejected. An 802.1x authentication error becomes
	 * LinkAuthenticationFailed. Otherwise, only 802.1x networks at API 21 and later with a known
	 * SSID get a disconnect here, because onNetworkStateChanged skips its own disconnect for
	 * exactly that case. The early returns leave connecting unchanged.
	 */
	private void handleSupplicantError(int error)
	{
		ConnectionLogger.i("OM.WifiManager", "Last Supplicant state:", supplicantState);

		boolean is8021xNetwork = false;

		if (currentNetwork.networkRecord != null && currentNetwork.networkRecord.is8021X()) {
			is8021xNetwork = true;
		}

		if (supplicantState == SupplicantState2.FOUR_WAY_HANDSHAKE) {
			if (currentNetwork.networkRecord == null || is8021xNetwork) {
				return;
			}
			// This could indicate a bad or incorrect password
			WifiLinkEvent event = new WifiKeyInvalidEvent(currentNetwork.clone());
			dispatchLinkEvent(event);
			cancelTimeout();
		} else if (is8021xNetwork && error == WifiManager.ERROR_AUTHENTICATING) {
			ConnectionLogger.e("OM.WifiManager", "8021x authentication failed");
			WifiLinkEvent event = new LinkAuthenticationFailed(currentNetwork.clone());
			dispatchLinkEvent(event);
			cancelTimeout();
		} else {
			// Non-802.1x links, and devices below API 21, get their disconnect event from
			// onNetworkStateChanged instead, and an empty SSID means there is no network to
			// report.
			if (!isLollipopAnd8021x(currentNetwork) || isEmptySsid(currentNetwork.ssid)) {
				return;
			}
			// is disconnected from 8021x network and current network has been set
			// then send linkdisconnected event.
			ConnectionLogger.i("OM.WifiManager",
					"disconnected from 8021x network - ", currentNetwork.ssid, currentNetwork.bssid);
			WifiLinkEvent event = new LinkDisconnectedEvent(currentNetwork.clone());
			dispatchLinkEvent(event);
			// Clearing the network stops later states from reporting events for it.
			currentNetwork.clear(); // clear!
		}
		connecting = false; // reset connecting flag
	}

	/**
	 * Only the transition to DISABLED triggers any action; every new state is cached at the end
	 * for the next comparison and for toString().
	 */
	private void onWifiStateChanged(int newWifiState, int oldWifiState)
	{
		ConnectionLogger.i("OM.WifiManager",
				"Received Wi-Fi status changed from " + getHumanReadableWifiState(oldWifiState) + " to " +
						getHumanReadableWifiState(newWifiState));

		if (newWifiState == WifiManager.WIFI_STATE_DISABLED) {
			// hardware is disabled
			ConnectionLogger.i("OM.WifiManager", "WIFI disabled - sending LinkDisconnected");

			// wifiState is still UNKNOWN only before the first state report, so Wi-Fi that is
			// already off at startup does not produce a disconnect event.
			if (wifiState != WifiManager.WIFI_STATE_UNKNOWN) {
				// send disconnect if it is not a start of app
				WifiLinkEvent event = new LinkDisconnectedEvent(
						currentNetwork.clone());
				connecting = false;
				dispatchLinkEvent(event);
			}
			ConnectionLogger.i("OM.WifiManager", "WIFI disabled");

			// Cancel the app notification
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels the app notification posted with id 0.
			nm.cancel(0);
		}
		wifiState = newWifiState; // cache current state
	}

	/**
	 * This method executes the enableNetwork API of WifiManager in a thread and
	 * interrupts the thread if it is still running after 3 seconds.
	 *
	 * @param networkId
	 *            - Network Id of the network
	 */
	private void enableNetworkAsync(final int networkId, final boolean disableOthers)
	{
		try {
			Runnable enableNetwork = new Runnable()
			{
				@Override
				public void run()
				{
					try {
						ConnectionLogger.i("OM.WifiManager", "Calling enableNetwork");
						wifiManager.enableNetwork(networkId, disableOthers);
						ConnectionLogger.i("OM.WifiManager",
								"Network is enabled successfully!");
					} catch (Exception e) {
						ConnectionLogger.e("OM.WifiManager", e.getMessage());
					}
				}
			};
			final Thread thread = new Thread(enableNetwork);
			thread.start();

			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						if (thread.isAlive()) {
							ConnectionLogger.i("OM.WifiManager", "Killing enableNetwork thread!");
							thread.interrupt();
						}
					} catch (Exception e) {
						ConnectionLogger.e("OM.WifiManager", e.getMessage());
					}

				}
			}, 3000);
		} catch (Exception e) {
			ConnectionLogger.e("OM.WifiManager", e.getMessage());
		}
	}

	// Listener for wifi related events
	private class WifiStateReceiver extends EventReceiver<OMWiFiStateChangeEvent>
	{
		@Override
		public void onEvent(OMWiFiStateChangeEvent event)
		{
			if (event != null) {
				int oldState = event.getPreviousWiFiState();
				int newState = event.getCurrentWiFiState();
				onWifiStateChanged(newState, oldState);
			}
		}
	}

	//Listener for network related events
	private class NetworkChangeReceiver extends EventReceiver<OMWiFiNetworkChangedEvent>
	{
		@Override
		public void onEvent(OMWiFiNetworkChangedEvent event)
		{
			if (event != null) {
				LinkState state = event.getDetailedState();
				String bssid = event.getBssid();
				onNetworkStateChanged(state, bssid);
			}
		}
	}

	//Listener for supplicant related events
	private class SupplicantStateReceiver extends EventReceiver<OMWiFiSupplicantStateEvent>
	{
		@Override
		public void onEvent(OMWiFiSupplicantStateEvent event)
		{
			if (event != null) {
				onSupplicantStateChanged(event);
			}
		}
	}

	/**
	 * Drops null events with an error log; otherwise delivers synchronously, and only when a
	 * listener is set.
	 */
	private void dispatchLinkEvent(WifiLinkEvent event)
	{
		if (event == null) {
			ConnectionLogger.e("OM.WifiManager", "error... received null WifiStateEvent");
			return;
		}
		if (linkListener != null) {
			linkListener.onWifiLinkNotification(event);
		}
	}

	/**
	 * Handles detailed network state changes and dispatches the matching link events.
	 */
	private void onNetworkStateChanged(LinkState newState, String bssid)
	{
		ConnectionLogger.i("OM.WifiManager", "onNetworkStateChanged",
				" BSSID: ", bssid, " detailed state: ", newState);

		// The connection info is refreshed first because updateConnectionInfo may replace
		// currentNetwork, and may itself dispatch disconnect and connecting events, before this
		// state's event is built from currentNetwork. This is skipped for down states because
		// there is no useful connection info then.
		if (!isLinkDown(newState)) {
			// update the current Network BSSID.
			updateConnectionInfo();
		}

		WifiLinkEvent event;
		switch (newState) {
		case LINK_DISCONNECTING:
			event = new LinkDisconnectingEvent(currentNetwork.clone());
			dispatchLinkEvent(event);

			break;

		case LINK_FAILED:
		case LINK_DISCONNECTED:
			cancelTimeout();

			// Reports an IP failure only if the link dropped while obtaining an address and the
			// timeout has not already reported one.
			if (linkState == LinkState.LINK_OBTAINING_IPADDR && !timedOut) {
				// failed to obtain an address.
				ConnectionLogger.e("OM.WifiManager", "failed to obtain ip!");
				WifiLinkEvent ipfailed = new LinkIPFailedEvent(
						currentNetwork.clone());
				dispatchLinkEvent(ipfailed);
			}

			// An unrelated drop, with no attempt and no association, sends nothing. 802.1x
			// networks at API 21 and later get their disconnect from handleSupplicantError
			// instead.
			if ((connecting || associated)
					&& !isLollipopAnd8021x(currentNetwork)) {
				ConnectionLogger.i("OM.WifiManager", "disconnected from",
						currentNetwork.ssid, currentNetwork.bssid);
				event = new LinkDisconnectedEvent(currentNetwork.clone());
				dispatchLinkEvent(event);
				currentNetwork.clear();

				// cleanup
				connecting = false;
			}

			linkState = LinkState.LINK_IDLE;
			associated = false;

			break;

		// Duplicate CONNECTED reports still clear connecting but send no second
		// LinkConnectedEvent.
		case LINK_CONNECTED:
			connecting = false;
			if (linkState == LinkState.LINK_CONNECTED) {
				// it seems we re-enter the CONNECTED state, ignore the
				// duplication.
				ConnectionLogger.i("OM.WifiManager",
						"ignoring duplicate CONNECTED state");
				break;
			}
			associated = true;
			cancelTimeout();

			event = new LinkConnectedEvent(currentNetwork.clone());
			dispatchLinkEvent(event);

			break;

		case LINK_AUTHENTICATING:
			event = new LinkAuthenticatingEvent(currentNetwork.clone());
			dispatchLinkEvent(event);

			break;

		case LINK_OBTAINING_IPADDR:
			ConnectionLogger.i("OM.WifiManager", "obtaining ip address");
			// Obtaining-address and connecting events are suppressed while no SSID is known, for
			// example right after construction or after the network was cleared.
			if (!isEmptySsid(currentNetwork.getSSID())) {
				event = new ObtainIPAddrEvent(currentNetwork.clone());
				dispatchLinkEvent(event);
			}
			break;

		case LINK_CONNECTING:
			if (!isEmptySsid(currentNetwork.getSSID())) {
				event = new LinkConnectingEvent(currentNetwork.clone());
				dispatchLinkEvent(event);

				connecting = true;
			}
			break;

		case LINK_SCANNING:
		case VERIFYING_POOR_LINK:
		case UNKNOWN:
			// While an address is being obtained, these states return before the cache update, so
			// linkState stays LINK_OBTAINING_IPADDR and the timeout can still report an IP
			// failure.
			if (linkState == LinkState.LINK_OBTAINING_IPADDR) {
				// we are obtaining IP address, ignore the state update
				return;
			}
			break;
		}
		// Any state not listed in the switch is simply cached here.
		linkState = newState; // cache current state
	}

	/**
	 * Removes with the policy consulted (not forced) and then saves, even if removal was refused.
	 * It returns true only when both steps succeed, and returns false for a null config without
	 * calling WifiManager.
	 */
	private boolean removeConfiguration(WifiConfiguration config)
	{
		boolean removed = false;
		boolean saved = false;

		if (config != null) {
			ConnectionLogger.i("OM.WifiManager",
					String.format("removeNetworkConfig WiFiNetwork %s (%d)", config.SSID,
							config.networkId));
			removed = delete(config, false);
			ConnectionLogger.i("OM.WifiManager",
					String.format("removeNetworkConfig WiFiNetwork: removeNetwork returned %b %s (%d)",
							removed, config.SSID, config.networkId));

			saved = wifiManager.saveConfiguration();
			ConnectionLogger.i("OM.WifiManager",
					String.format("disconnect WiFiNetwork: saveConfiguration returned %b", saved));
		}
		return removed && saved;
	}

	private boolean enableNetwork(WifiNetwork accessPt, boolean disableOthers)
	{
		ConnectionLogger.i("OM.WifiManager", "NEtwork Id" + accessPt.networkId);

		// At API 23 and later this returns true without knowing the outcome, so connect() and
		// saveConfiguration() continue as if enabling worked; below API 23 the WifiManager result
		// is returned.
		if (DeviceIdentity.getAndroidSdkVersion() >= 23) {
			// On API 23 and later enableNetwork runs on a separate thread
			// that is interrupted if it has not returned after 3 seconds.
			enableNetworkAsync(accessPt.networkId, disableOthers);
			return true;
		} else {
			boolean isEnabled = wifiManager.enableNetwork(accessPt.networkId,
					disableOthers);
			if (isEnabled == true) {
				ConnectionLogger.i("OM.WifiManager",
						"Enabled Network Id = " + accessPt.networkId);
			}
			return isEnabled;
		}
	}

	/**
	 * In these states there is no association worth querying, so onSupplicantStateChanged skips
	 * refreshing the connection info.
	 */
	private boolean isSupplicantIdle(SupplicantState2 supState)
	{
		switch (supState) {
		case DISCONNECTED:
		case INACTIVE:
		case DORMANT:
		case INTERFACE_DISABLED:
		case INVALID:
		case UNINITIALIZED:
			return true;
		default:
			return false;
		}
	}

	private boolean isLinkDown(LinkState detailedState)
	{
		switch (detailedState) {
		case LINK_FAILED:
		case LINK_DISCONNECTING:
		case LINK_DISCONNECTED:
			return true;
		default:
			return false;
		}
	}

	private boolean isEmptySsid(String ssid)
	{
		return StringUtils.isNullOrEmpty(ssid);
	}

	/**
	 * Linear search returning the first saved configuration with the given id, or null if there is
	 * none or the list is unavailable.
	 */
	private WifiConfiguration getConfigurationById(int networkId)
	{
		WifiConfiguration result = null;
		List<WifiConfiguration> configuredPoints = wifiManager
				.getConfiguredNetworks();

		if (configuredPoints != null) {
			Iterator<WifiConfiguration> iter = configuredPoints.iterator();
			for (; iter.hasNext();) {
				WifiConfiguration config = iter.next();
				if (config.networkId == networkId) {
					result = config;
					break;
				}
			}
		}
		return result;
	}

	private String toDebugString(WifiConfiguration config)
	{
		// The status is shown by name when it indexes into Status.strings, otherwise as its raw
		// number.
		return "ID: " + config.networkId + " SSID: " + config.SSID +
				" BSSID: " + config.BSSID + " PRIO: " + config.priority +
				" STATUS: " + (config.status < WifiConfiguration.Status.strings.length
				? WifiConfiguration.Status.strings[config.status]
				: config.status);
	}

	/**
	 * Syncs currentNetwork with what the system reports. It does nothing when WifiInfo is null or
	 * reports network id -1. If the reported SSID differs from currentNetwork, it treats this as a
	 * switch. For example, connect() targets "A" while the device joins "B": the listener gets
	 * LinkDisconnected(A) and then LinkConnecting(B), and a new timeout starts. If the SSID is the
	 * same, it tracks the BSSID and signal instead.
	 */
	private void updateConnectionInfo()
	{
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) {
			ConnectionLogger.e("OM.WifiManager", "getConnectionInfo() is null!");
			return;
		}

		ConnectionLogger.i("OM.WifiManager", "Current Connection Info: ",
				info.toString());

		if (info.getNetworkId() != -1) {
			String ssid = StringUtils.null2Empty(info.getSSID());
			String bssid = StringUtils.null2Empty(info.getBSSID());
			int rssi = info.getRssi();

			// From API 17 WifiInfo reports the SSID in quotes, which would never equal the stored
			// unquoted SSID.
			if (DeviceIdentity.getAndroidSdkVersion() >= 17) {
				// this will strip quotes if necessary
				ssid = WifiNetwork.stripSsidQuotes(ssid);
			}

			if (ssid != null && ssid.length() > 0) { // good,
				// connection
				// has been
				// established
				if (!ssid.equals(currentNetwork.ssid)) {
					// different network than we expected.
					// retrieve correct security type for the
					// network info
					ConnectionLogger.i("OM.WifiManager",
							"connecting ssid changed,",
							"Previous:", currentNetwork.ssid,
							"Current:", ssid);
					// With no previous SSID (placeholder or cleared network), there is nothing to
					// disconnect from, so only the connecting event is sent.
					if (!isEmptySsid(currentNetwork.ssid)) {
						WifiLinkEvent event = new LinkDisconnectedEvent(currentNetwork.clone());
						dispatchLinkEvent(event);

						// cleanup
						connecting = false;

						currentNetwork.clear();
					}

					// switch to new network
					currentNetwork = new WifiNetwork(ssid, "", "", 0, 0.0, getSecurityType());

					currentNetwork.setBssid(bssid);
					currentNetwork.setSignal(rssi);

					// reset link state
					resetLinkState();
					// Resetting linkState before restarting the timeout means a
					// duplicate-CONNECTED check cannot swallow the first CONNECTED of the new
					// network.
					startTimeout(currentNetwork);
					WifiLinkEvent event = new LinkConnectingEvent(currentNetwork.clone());
					dispatchLinkEvent(event);

					connecting = true;
				} else {
					// same network as we expected
					if (bssid != null && bssid.length() > 0 && !bssid.equals("00:00:00:00:00:00")) {
						// always update the BSSID so that roaming is tracked
						currentNetwork.setBssid(bssid);
						// Hops are recorded only from API 21, and only with a positive frequency
						// and an RSSI above -127, so empty or placeholder readings are not logged
						// as access points.
						if (android.os.Build.VERSION.SDK_INT >= 21) {
							if (info.getFrequency() > 0 && info.getRssi() > -127) {
								currentNetwork.addHopOnAccessPoint(bssid, info.getRssi(), info.getFrequency());
							}
						}
					}

					currentNetwork.setSignal(rssi);
				}
			}
		}
	}

	/**
	 * Posts one timeout message, removing any earlier one first so that only one attempt is timed.
	 * Example: 30000 ms normally, or 60000 ms for a directory-sourced 802.1x record. timedOut is
	 * cleared for the new attempt.
	 */
	private void startTimeout(WifiNetwork accessPt)
	{
		cancelTimeout(); // safety net. a previous timeout may not
		// have been removed.

		long timeoutMs = 30000;
		if (accessPt.networkRecord != null
				&& accessPt.networkRecord.getSource() == WifiNetworkRecord.NetworkSource.DIRECTORY
				&& accessPt.networkRecord.is8021X()) {
			timeoutMs = timeoutMs * 2;
		}

		timeoutHandler.sendEmptyMessageDelayed(2,
				timeoutMs);

		timedOut = false;
	}

	/**
	 * Derives a label from the saved configuration of the current connection. It returns "Open"
	 * when not connected, when no configuration matches, or when no recognised key-management bit
	 * is set. NONE is tested before the others, so WEP versus Open depends only on the
	 * auth-algorithm bit. A PSK configuration with neither protocol bit set also stays "Open".
	 */
	private String getSecurityType()
	{
		String result = "Open";

		WifiInfo info = wifiManager.getConnectionInfo();
		if (info != null && info.getNetworkId() != -1) {
			WifiConfiguration config = getConfigurationById(info
					.getNetworkId());
			if (config != null) {
				if (config.allowedKeyManagement.get(KeyMgmt.NONE)) {
					if (config.allowedAuthAlgorithms.get(1)) {
						result = "WEP";
					} else {
						result = "Open";
					}
				} else if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
					if (config.allowedProtocols.get(1)) {
						result = "WPA2";
					} else if (config.allowedProtocols.get(0)) {
						result = "WPA";
					}
				} else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)) {
					result = "EAP";
				} else if (config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
					result = "8021X";
				}
			}
		}

		return result;
	}

	/**
	 * Sends accessPt as given; callers pass a clone so that the listener gets a snapshot.
	 */
	private void notifyAssociationFailed(WifiNetwork accessPt)
	{
		WifiLinkEvent event = new LinkAssociationFailedEvent(accessPt);
		dispatchLinkEvent(event);
	}

	/**
	 * Method to save Wi-Fi configuration
	 *
	 * @return true - Save configuration is successful.
	 * 			false - Save configuration failed.
	 */
	private boolean persistConfiguration()
	{
		return wifiManager.saveConfiguration();
	}

	/**
	 * Gives accessPt a priority one above the highest among enabled saved networks with other
	 * SSIDs. Example: enabled others at 3 and 5 give 6, whatever order they come in; its own
	 * SSID's entries are ignored. The update carries only id and priority. It returns false when
	 * updateNetwork returns -1, and returns true without any update when the configured list is
	 * unavailable.
	 */
	private boolean updatePriority(WifiNetwork accessPt)
	{
		int maxPriority = 0;

		// get all configured networks and their priorities
		List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
		if (configured != null) {
			for (WifiConfiguration config : configured) {
				if (config.status == WifiConfiguration.Status.DISABLED) {
					// skip disabled configuration
					continue;
				}
				if (config.priority >= maxPriority && !accessPt.isSsidSame(config)) {
					maxPriority = config.priority + 1;
				}
			}

			// give accessPt a priority above the other networks
			WifiConfiguration config = new WifiConfiguration();

			config.networkId = accessPt.networkId;
			config.priority = maxPriority;

			// activeConfig is written before the result check, so it receives -1 on failure.
			int networkID = wifiManager.updateNetwork(config);
			activeConfig.networkId = networkID;
			activeConfig.priority = maxPriority;

			if (networkID == -1) {
				ConnectionLogger.e("OM.WifiManager",
						String.format("FAILED TO UPDATE NETWORK ID %d TO WITH PRIORITY %d",
								config.networkId, config.priority));
				accessPt.networkId = config.networkId;
				return false;
			}
		}

		return true;
	}

	private void resetLinkState()
	{
		linkState = LinkState.LINK_IDLE;
	}

	/**
	 * Used only for logging and toString(); unknown codes map to a generic text.
	 */
	public static String getHumanReadableWifiState(int androidState)
	{
		switch (androidState) {
		case WifiManager.WIFI_STATE_DISABLED:
			return "WIFI_STATE_DISABLED";
		case WifiManager.WIFI_STATE_ENABLING:
			return "WIFI_STATE_ENABLING";
		case WifiManager.WIFI_STATE_DISABLING:
			return "WIFI_STATE_DISABLING";
		case WifiManager.WIFI_STATE_ENABLED:
			return "WIFI_STATE_ENABLED";
		case WifiManager.WIFI_STATE_UNKNOWN:
			return "WIFI_STATE_UNKNOWN";
		default:
			return "Some other state!";
		}
	}

	/**
	 * Scans from the end of the saved list, so the last matching configuration wins; returns null
	 * when none matches or the list is empty.
	 */
	WifiConfiguration findConfiguration(WifiNetwork accessPt)
	{
		List<WifiConfiguration> configuredAP = getConfiguredAccessPt();
		WifiConfiguration config = null;
		for (int i = configuredAP.size() - 1; i >= 0; i--) {
			WifiConfiguration testConfig = configuredAP.get(i);

			if (accessPt.matchesWifiConfiguration(testConfig)) {
				config = testConfig;
				break;
			}
		}
		return config;
	}

	public int calculateSignalLevel(int rssi, int numLevels)
	{
		return WifiManager.calculateSignalLevel(rssi, numLevels);
	}

	/**
	 * Starts an attempt. It sends LinkInitiated, snapshots accessPt as currentNetwork, and finds
	 * or adds a configuration. It then enables it, starts the timeout, raises its priority, saves
	 * it and enables it again with others disabled. LinkConnected later comes from network events.
	 * It returns true when enabling succeeds, and also when a key is needed, after
	 * WifiKeyRequiredEvent, without connecting. It returns false, after LinkAssociationFailed,
	 * when adding or the first enable fails.
	 */
	public boolean connect(WifiNetwork accessPt, Credentials cred)
	{
		ConnectionLogger.logDiagInfoEx("OM.WifiManager",
				"Association to " + accessPt.toString() + " started");

		cancelTimeout(); // cancel pending timeout event

		dispatchLinkEvent(new LinkInitiatedEvent(accessPt));

		currentNetwork = accessPt.clone();
		// Read by isConnectedOrConnecting() to treat the next 10 seconds as connecting.
		connectStartTime = System.currentTimeMillis();

		resetLinkState();

		// find a configured network that matches accessPt
		WifiConfiguration config = null;
		config = findConfiguration(accessPt);

		if (config != null) {
			ConnectionLogger.v("OM.WifiManager",
					" WiFiManager::connectToNetwork. Found configured network "
							+ toDebugString(config));
		}

		// Broadcast directory records: remove the existing configuration
		// and add a new one.
		if (accessPt.networkRecord != null
				&& accessPt.networkRecord.getSource() == WifiNetworkRecord.NetworkSource.DIRECTORY
				&& accessPt.networkRecord.getBroadcast()) {
			// The result reflects the last matching configuration's removal plus the save, and is
			// true when nothing matched but the save succeeded. The found config is discarded when
			// this succeeds or below API 23; otherwise the existing entry is reused.
			boolean isForced = delete(accessPt, false);
			if (isForced || DeviceIdentity.getAndroidSdkVersion() < 23) {
				config = null;
			}
		}

		if (config == null) {
			// Only reached when no saved configuration remains, so a network that needs a PSK it
			// doesn't carry can't be added.
			if (!isPskAvailable(accessPt)) {
				WifiLinkEvent event = new WifiKeyRequiredEvent(accessPt);
				dispatchLinkEvent(event);

				return true;
			}

			config = addConfiguration(accessPt, 0,
					cred);
			if (config == null) {
				ConnectionLogger.e("OM.WifiManager",
						"WiFiManager::connectToNetwork. Config is still null, even after attempting to add configuration.");
				notifyAssociationFailed(currentNetwork.clone());
				return false;
			}
		} else {
			accessPt.networkId = config.networkId;
		}

		// The first enable leaves other networks enabled; after priority and save, the second
		// enable with disableOthers=true makes this network the one to join. A failure of the
		// second enable is only logged.
		if (enableNetwork(accessPt, false)) {
			activeConfig = config;
			startTimeout(accessPt);
			// raise the priority of the network we are connecting to
			updatePriority(accessPt);

			ConnectionLogger.i("OM.WifiManager",
					"Configuration got : " + toDebugString(config));

			// save configuration after it has been enabled
			persistConfiguration();

			if (!enableNetwork(accessPt, true)) {

				ConnectionLogger.e("OM.WifiManager",
						"Could not enable network ID " + accessPt.networkId);
			}
			ConnectionLogger.i("OM.WifiManager",
					" Enabled network " + accessPt.networkId);
			connecting = true; // set connecting flag, note that the Event will
			// be dispatched by network listener
		} else {
			ConnectionLogger.e("OM.WifiManager", "WiFiManager::connectToNetwork. Could not enable network ID "
					+ accessPt.networkId);

			notifyAssociationFailed(currentNetwork.clone());
			return false;
		}

		return true;
	}

	/**
	 * Consults the removal policy, with the SSID unquoted, unless forced or no policy is set.
	 * removeNetwork is called only when removal is allowed, because && short-circuits.
	 */
	public boolean delete(WifiConfiguration config, boolean force)
	{
		boolean canRemove = true;
		if (removalPolicy != null && !force) {
			canRemove = removalPolicy.canRemoveNetworkConfig(
					WifiNetwork.stripSsidQuotes(config.SSID),
					config.BSSID);
		}
		return (canRemove && wifiManager.removeNetwork(config.networkId));
	}

	/**
	 * Removes every saved configuration whose SSID matches and then saves, even if nothing
	 * matched. The return value is true when the save succeeds and the last attempted removal
	 * succeeded.
	 */
	public boolean delete(WifiNetwork accessPt, boolean force)
	{
		boolean result = true;
		List<WifiConfiguration> configuredAP = getConfiguredAccessPt();

		Iterator<WifiConfiguration> iter = configuredAP.iterator();
		while (iter.hasNext()) {
			WifiConfiguration config = iter.next();

			if (accessPt.isSsidSame(config)) {
				ConnectionLogger.i("OM.WifiManager",
						"Found configured accessPt - " + config.SSID);
				result = delete(config, force);
				if (result) {
					ConnectionLogger.i("OM.WifiManager",
							String.format("Removed network ID %d %s",
									config.networkId, config.SSID));
				} else {
					ConnectionLogger.e("OM.WifiManager",
							String.format(
									"FAILED TO REMOVE NETWORK ID %d %s",
									config.networkId, config.SSID));
				}
			}
		}
		boolean isConfigSaved = wifiManager.saveConfiguration();
		ConnectionLogger.i("OM.WifiManager",
				"Removed Config = " + result + " ,Saved Config = "
						+ isConfigSaved);
		return isConfigSaved && result;
	}

	/**
	 * Disables the last matching saved configuration; returns false when none exists.
	 */
	public boolean disableNetwork(WifiNetwork network)
	{
		WifiConfiguration config = findConfiguration(network);
		if (config != null) {
			return wifiManager.disableNetwork(config.networkId);
		}
		return false;
	}

	public boolean disconnect()
	{
		// Only this method locks on this; the other methods take no lock.
		synchronized (this) // protection for other threads
		{
			return wifiManager.disconnect();
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		ConnectionLogger.i(
				"OM.WifiManager",
				String.format("finalize %d", hashCode()));
	}

	/**
	 * Never returns null: an exception or a null list from WifiManager yields a new empty list, so
	 * callers can iterate without checks.
	 */
	public List<WifiConfiguration> getConfiguredAccessPt()
	{
		List<WifiConfiguration> configured = null;
		try {
			configured = wifiManager.getConfiguredNetworks();
		} catch (Exception e) {
			ConnectionLogger.e("OM.WifiManager", "Exception:", e.getMessage());
		}

		if (configured == null) {
			configured = new ArrayList<>();
		}

		return configured;
	}

	public WifiInfo getConnectionInfo()
	{
		return wifiManager.getConnectionInfo();
	}

	public DhcpInfo getDhcpInfo()
	{
		return wifiManager.getDhcpInfo();
	}

	/**
	 * Creates the full and scan-only lock managers and subscribes the three receivers. It must run
	 * before events are expected or the lock fields are used.
	 */
	public void initialize()
	{
		ConnectionLogger.i("OM.WifiManager", "initialize");
		fullLockManager = new WifiLockManager(WifiManager.WIFI_MODE_FULL);
		highPerfLockManager = new WifiLockManager(
				WifiManager.WIFI_MODE_SCAN_ONLY);

		// Register the listeners with the event bus
		eventBus.subscribe(OMWiFiStateChangeEvent.class, wifiStateListener);
		eventBus.subscribe(OMWiFiNetworkChangedEvent.class, networkListener);
		eventBus.subscribe(OMWiFiSupplicantStateEvent.class, supplicantListener);
	}

	public boolean isAssociated()
	{
		// Also true when WifiUtil reports a connection, even if this object never saw CONNECTED.
		return associated
				|| WifiUtil.getInstance(context).isConnected();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean isConnectedOrConnecting()
	{
		boolean connectedOrConnecting = false;
		if (!wifiManager.isWifiEnabled()) {
			return false;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = null;

			if (DeviceIdentity.getAndroidSdkVersion() >= 23) {
				Network[] networks = connectivityManager.getAllNetworks();
				for (Network network : networks) {
					NetworkInfo info = connectivityManager.getNetworkInfo(network);
					if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
						networkInfo = info;
						break;
					}
				}
			} else {
				networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}

			if (networkInfo != null) {
				connectedOrConnecting = networkInfo.isConnectedOrConnecting();
			}
		}

		// also treat a connect() call within the last 10 seconds as connecting
		boolean recentConnectInProgress = System.currentTimeMillis() - connectStartTime < 10000;
		return connectedOrConnecting || recentConnectInProgress;
	}

	public boolean isLollipopAnd8021x(WifiNetwork n)
	{
		// 802.1x needs a network record that says so; a network without a record is never treated
		// as 802.1x here.
		boolean networkIs8021x = n.networkRecord != null && n.networkRecord.is8021X();
		boolean isLollipop = DeviceIdentity.getAndroidSdkVersion() >= 21;
		return networkIs8021x && isLollipop;
	}

	/**
	 * Method to check whether the PSK is available or not.
	 */
	public boolean isPskAvailable(WifiNetwork net)
	{
		boolean bPskAvailable = true;
		if (net != null) {
			WifiConfiguration config = findConfiguration(net);
			if (config == null) {
				if (net.requiresPsk() && !net.pskDefined()) {
					ConnectionLogger.i("OM.WifiManager", net.ssid, "requires preshared key");
					bPskAvailable = false;
				}
			} else {
				ConnectionLogger.i("OM.WifiManager",
						"Found configured network ", toDebugString(config));
			}
		}
		return bPskAvailable;
	}

	/**
	 * Called by the supplicant state receiver. Detailed
	 * state names are defined in SupplicantState class.
	 */
	public void onSupplicantStateChanged(OMWiFiSupplicantStateEvent event)
	{
		WifiLinkEvent linkEvent = null;
		int errorCode = event.getErrorCode();

		SupplicantState2 newState = event.getSupplicantState();

		ConnectionLogger.i("OM.WifiManager", "onSupplicantStateChanged:",
				"SupplicantState:", newState.toString(), "EXTRA_SUPPLICANT_ERROR=", errorCode);

		if (!isSupplicantIdle(newState)) {
			// Prefetch the connection info
			updateConnectionInfo();
		}

		switch (newState) {
		case ASSOCIATING:
			if (!StringUtils.isNullOrEmpty(currentNetwork.ssid)) {
				linkEvent = new LinkConnectingEvent(currentNetwork.clone());

				dispatchLinkEvent(linkEvent);
				connecting = true;
			}
			break;

		case AUTHENTICATING:
			linkEvent = new LinkAuthenticatingEvent(currentNetwork.clone());

			dispatchLinkEvent(linkEvent);
			connecting = true;
			break;

		case DISCONNECTED:
			handleSupplicantError(errorCode);
			break;
		}
		supplicantState = newState;
	}

	/**
	 * Removes the saved configuration of the current connection. When it has id -1 or isn't found,
	 * removeConfiguration gets null and false is returned; exceptions are logged and give false.
	 */
	public boolean removeActiveNetworkConfig()
	{
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info != null) {
			try {
				return removeConfiguration(getConfigurationById(info
						.getNetworkId()));
			} catch (Exception e) {
				ConnectionLogger.e("OM.WifiManager", e.getMessage());
				if (!(info instanceof WifiInfo) && info != null) {
					ConnectionLogger.e("OM.WifiManager", info.toString());

				} else if (info == null) {
					ConnectionLogger.e("OM.WifiManager", "info Object is null");
				}
			}
		} else {
			ConnectionLogger.i("OM.WifiManager", "disconnect: getConnectionInfo() returned null");
		}
		return false;
	}

	/**
	 * Removes the saved network configuration for the given Wi-Fi network.
	 *
	 * @param network - Wi-Fi network
	 * @return true - Successfully removed network configuration.
	 * false - Failed to remove configuration.
	 */
	public boolean removeNetworkConfig(WifiNetwork network)
	{

		WifiConfiguration config = findConfiguration(network);
		if (config != null) {
			// Removal consults the policy, and the save afterwards happens either way.
			return removeConfiguration(config);
		} else {
			ConnectionLogger.i("OM.WifiManager",
					"no saved configuration found for ssid", network.ssid);
		}
		return false;
	}

	/**
	 * Replaces any matching saved configuration with a new one built from credentials, enables it
	 * without disabling others, and saves. A matching saved configuration is kept as it is when
	 * accessPt needs a PSK but carries none. As in connect(), a missing PSK returns true after
	 * WifiKeyRequiredEvent, with nothing saved.
	 */
	public boolean saveConfiguration(WifiNetwork accessPt, Credentials credentials)
	{
		// find a configured network that matches accessPt
		WifiConfiguration config = findConfiguration(accessPt);

		if (config != null) {
			ConnectionLogger.v("OM.WifiManager",
					"saveConfiguration. Found configured network " + toDebugString(config));

			// keep the saved configuration and its key when accessPt has no key to replace it
			if (accessPt.requiresPsk() && !accessPt.pskDefined()) {
				accessPt.networkId = config.networkId;
				return true;
			}

			// delete the existing configuration before adding it again
			delete(accessPt, false);
		}

		if (!isPskAvailable(accessPt)) {
			WifiLinkEvent event = new WifiKeyRequiredEvent(accessPt);
			dispatchLinkEvent(event);

			return true;
		}

		// Added without the enable bit, because enableNetwork is called separately so that its
		// failure returns false.
		config = addConfiguration(
				accessPt, 0, credentials);
		if (config == null) {
			ConnectionLogger
					.e("OM.WifiManager",
							"saveConfiguration. Config is still null, even after attempting to add configuration.");
			return false;
		} else {
			if (!enableNetwork(accessPt, false)) {
				ConnectionLogger.e("OM.WifiManager",
						"saveConfiguration. Could not enable network ID ", accessPt.networkId);
				return false;
			}
		}
		// The save result is ignored; true is returned once the configuration was added and
		// enabled.
		persistConfiguration();

		return true;
	}

	@Override
	public String toString()
	{
		// Includes the cached Wi-Fi, detailed and supplicant states plus the live WifiInfo; a null
		// WifiInfo leaves that part empty.
		String connInfoStr = "";
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) {
			ConnectionLogger.e("OM.WifiManager", "getConnectionInfo() is null!");
		} else {
			connInfoStr = info.toString();
		}

		return "### WiFiManager\n" + "wifiState=" + getHumanReadableWifiState(wifiState) + '\n' + "detailedState="
				+ linkState.toString() + '\n' + "supState=" + supplicantState.toString() + '\n' + connInfoStr + '\n';
	}

	/**
	 * Adds an enabled configuration with no credentials when none matches; otherwise updates the
	 * key in place. Then it saves and refreshes network's id from a fresh lookup. It returns false
	 * if adding, updating or saving fails.
	 */
	public boolean updatekey(WifiNetwork network)
	{
		WifiConfiguration config = findConfiguration(network);
		if (config == null) {
			config = addConfiguration(network,
					1, null);
			if (config == null) {
				ConnectionLogger.e("OM.WifiManager",
						"Could not save configuration, call to addConfiguration failed.");
				return false;
			}
		} else {
			network.updateWifiKey(context, config);
			if (wifiManager.updateNetwork(config) == -1) {
				ConnectionLogger.e("OM.WifiManager",
						"Could not update configuration, call to WifiManager failed.");
				return false;
			}
		}

		if (!persistConfiguration()) {
			ConnectionLogger.e("OM.WifiManager",
					"Could not save configuration, call to WifiManager failed.");
			return false;
		} else {
			// success!

			network.setNetworkId(-2);
			config = findConfiguration(network);
			if (config != null) {
				network.setNetworkId(config.networkId);
			}
		}

		return true;
	}

}
