/*
 * Process-wide singleton that owns the individual connection policies and answers policy queries
 * for the rest of the program. initialize stores the context and callback, initializes each
 * policy, subscribes three event listeners, loads the store-info policy files and then broadcasts
 * OMPolicyLoadedEvent; reinit repeats the loading. Pre-connect events pass through the roaming
 * policy and may lead to an OMProceedConnectEvent. Connection progress events start or stop Wi-Fi
 * session control. Query methods delegate to the matching policy object.
 */
package com.sollevel.policy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.config.AutoRedirectEntry;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.DirectoryRecord;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.config.StoreInfoParser;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.DataSource;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.notify.AcaMigrationCallback;
import com.sollevel.receivers.EventReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class acts as the interval layer for all the connection manager
 * policies/records.
 * 
 */

@SuppressLint("StaticFieldLeak")
public class CMPolicyManager {

	private static final String PROFILE = "OM.CMPolicyManager";

	/**
	 * Stays null until initialize runs; while it is null, handlePreConnect broadcasts nothing.
	 */
	private AcaMigrationCallback acaMigrationCallback = null;
	private static CMPolicyManager instance = null;

	/**
	 * Keyed by policy ID from the store-info files. A later record with the same ID replaces the
	 * earlier one. initialize does not clear this map; only reinit does.
	 */
	private Map<String, PolicyEntry> policyEntries = null;

	private RoamingAlertPolicy wlanPolicy;
	private TimeoutPolicy timeoutPolicy;
	private TlsPolicy tlsPolicy;
	private AutoRedirectPolicy autoRedirectPolicy;
	private SslErrorPolicy sslPolicy;
	private UrlPolicy urlPolicy;
	private AmionPolicy amIonPolicy;
	private ProbePolicy probeExclusionPolicy;
	/**
	 * Static and assigned only in initialize, so methods that use it need initialize to have run.
	 */
	private static Context appContext;

	private ConnectionProgressListener connectionProgressListener;
	private PreConnectListener preConnectListener;
	private PreLoginListener preLoginListener;

	class PolicyEntry {
		private String policyId = null;
		private String first = null;
		private String middle = null;
		private String last = null;

		/**
		 * The parameters take last before middle; the parser callback passes its arguments in this
		 * same order.
		 */
		private PolicyEntry(String policyId, String first, String last,
				String middle) {

			this.policyId = policyId;
			this.first = first;
			this.last = last;
			this.middle = middle;
		}

		private String getPolicyValue() {
			// Joins the parts as first, middle, last, e.g. A, B, C gives ABC; Java concatenation
			// turns a null part into the text null.
			return first + middle + last;
		}

	}

	private CMPolicyManager() {
		policyEntries = new HashMap<String, PolicyEntry>();
		wlanPolicy = new RoamingAlertPolicy();
		timeoutPolicy = new TimeoutPolicy();
		tlsPolicy = new TlsPolicy();
		autoRedirectPolicy = new AutoRedirectPolicy();
		sslPolicy = new SslErrorPolicy();
		urlPolicy = new UrlPolicy();
		amIonPolicy = new AmionPolicy();
		// Gets appContext as it stands when the singleton is built; appContext is only set later,
		// by initialize.
		probeExclusionPolicy = new ProbePolicy(appContext);
		connectionProgressListener = new ConnectionProgressListener();
		preConnectListener = new PreConnectListener();
		preLoginListener = new PreLoginListener();
	}

	public static CMPolicyManager getInstance() {
		if (instance == null) {
			instance = new CMPolicyManager();
		}
		return instance;
	}

	/*
	 * ROAMING ALERT .
	 */

	private void onPreConnect(OMPreConnectEvent event) {
		RoamingAlertPolicy.RoamingAlertListener listener = new RoamingAlertPolicy.RoamingAlertListener() {
		};

		// The pre-connect reaches handlePreConnect only when the roaming policy returns true.
		if (wlanPolicy.processPreconnectEvent(event, listener))
			handlePreConnect(event.getWifiNetwork(), event.getConnectionMode());
	}

	private void onPreLogin(OMPreLoginEvent event) {
		wlanPolicy.processPreloginEvent(event);
	}

	/**
	 * Like the other two receivers, this drops null events before delegating.
	 */
	private class PreLoginListener extends EventReceiver<OMPreLoginEvent> {

		@Override
		public void onEvent(OMPreLoginEvent event) {
			if (event != null)
				onPreLogin(event);
		}
	}

	private class PreConnectListener extends EventReceiver<OMPreConnectEvent> {

		@Override
		public void onEvent(OMPreConnectEvent event) {
			if (event != null)
				onPreConnect(event);
		}
	}

	/*
	 * END ROAMING ALERT CODE.
	 */

	void subscribeAll() {
		// Drops earlier subscriptions of these listeners first, so subscribeAll can be called
		// again.
		unsubscribeAll();
		EventCenter center = EventCenter.getInstance();
		center.subscribe(OMConnectionProgressEvent.class,
				connectionProgressListener);
		center.subscribe(OMPreConnectEvent.class, preConnectListener);
		center.subscribe(OMPreLoginEvent.class, preLoginListener);
	}
	
	void handlePreConnect(WifiNetwork wifiNetwork, ConnectionTrigger connectionTrigger) {
		// The connect proceeds via OMProceedConnectEvent only when a callback exists and it
		// returns false for this network; otherwise nothing is broadcast here.
		if (acaMigrationCallback != null) {
			if (!acaMigrationCallback.handlePreConnectEvent(wifiNetwork)) {
				EventCenter
						.getInstance()
						.broadcast(
								new OMProceedConnectEvent(wifiNetwork, connectionTrigger));
			}
		}
	}

	void onConnectionProgress(OMConnectionProgressEvent event) {
		switch (event.getStatus()) 
		{
		case CONNECTED:
			Logger2.info(PROFILE, new Object[] { "connection type is ", event.getNetworkType() });
			// Session control starts only for Wi-Fi GIS networks that are neither exclusive nor
			// forced to autoconnect by their directory record, and only when the timeout is
			// enabled and control is not already running.
			if (event.getNetworkType() == DataSource.WIFI)
			{
				WifiNetwork wifiNetwork = (WifiNetwork)event.getNetwork();
				boolean forcedAutoconnect = false;
				String DirID = wifiNetwork.getDirID();
				// A missing directory record counts as not forced.
				DirectoryRecord dr = ConfigManager.getInstance(appContext).getDirectoryRecord(DirID);
				if ((dr != null) && dr.getForcedAutoConnect()) {
					forcedAutoconnect = true;
				}
				if (wifiNetwork.getAccessType() == AuthMethod.GIS && 
					forcedAutoconnect == false && wifiNetwork.isExclusive() == false) {
					Logger2.info(PROFILE, new Object[] { "starting wifi session control" });
					if (getWIFISessionLimit().isTimeoutEnabled() && !getWIFISessionLimit().isSessionControlRunning()) {
						getWIFISessionLimit().startControl(appContext);
					}
				}
			}
			break;

		case DISCONNECTED:
			if (event.getNetworkType() == DataSource.WIFI) {
				Logger2.info(PROFILE, new Object[] { "network disconnected" });
				// On a Wi-Fi disconnect the alert is cancelled, control is marked stopped, and a
				// local session broadcast with the disconnect extra goes out.
				getWIFISessionLimit().cancelAlert(appContext);
				Intent i = new Intent(
						"com.iPass.OpenMobile.intent.Session");
				getWIFISessionLimit().setSessionControlRunning(false);
				i.putExtra("com.iPass.OpenMobile.SESSION_LIMIT_EVENT",
						"disconnect");
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
			}
			break;
		default:
			break;
		}
	}

	void unsubscribeAll() {
		EventCenter center = EventCenter.getInstance();
		center.unsubscribe(connectionProgressListener);
		center.unsubscribe(preConnectListener);
		center.unsubscribe(preLoginListener);
	}

	/**
	 * Adds one &policyid= segment per entry, e.g. values ABC and DEF give
	 * &policyid=ABC&policyid=DEF; the order follows HashMap iteration, which is not fixed.
	 */
	public String getPolicyIds() {
		StringBuilder outBuf = new StringBuilder();
		if (policyEntries != null) {
			Collection<PolicyEntry> entries = policyEntries.values();
			for (PolicyEntry entry : entries) {
				String polVal = entry.getPolicyValue();
				if (polVal != null && polVal.length() > 0) {
					outBuf.append("&policyid=");
					outBuf.append(polVal);
				}
			}
		}
		Logger2.info(PROFILE,  new Object[] {"Returning policyids= " + outBuf.toString() });
		return outBuf.toString();
	}

	public List<ProbePolicy.ManufacturerExclusion> getProbeExcludedManufacturers() {
		return probeExclusionPolicy.getProbeExcludedManufacturers();
	}

	public String[] getTLSProtocols(String networkName) {
		return tlsPolicy.getTLSProtocols(networkName);
	}

	public TimeoutPolicy.TimeoutEntry getTimeout(
			String networkName, TimeoutPolicy.TimeoutType type) {
		return timeoutPolicy.getTimeout(networkName, type);
	}

	public PolicyUrlMap getUrlMap(String networkName) {
		return urlPolicy.getInFlightUrlMap(networkName);
	}

	/**
	 * Returns a new SessionLimitController on each call rather than a kept instance.
	 */
	public SessionLimitController getWIFISessionLimit() {
		return new SessionLimitController();
	}

	public void initialize(Context context, AcaMigrationCallback callback) 
	{
		this.appContext = context;
		this.acaMigrationCallback = callback;
		wlanPolicy.start(context, callback);
		timeoutPolicy.initialize(context);
		tlsPolicy.initialize(context);
		autoRedirectPolicy.initialize(context);
		sslPolicy.initialize(context);
		urlPolicy.initialize(context);
		amIonPolicy.initialize(context);
		probeExclusionPolicy.initialize();
		// Subscribing and loading finish before OMPolicyLoadedEvent is broadcast.
		subscribeAll();
		loadPolicyFiles(appContext);
		EventCenter.getInstance().broadcast(new OMPolicyLoadedEvent());
	}

	public boolean isAmIonRequired(String networkName, int HttpErrorCode) {
		return amIonPolicy.isAmIonRequired(networkName, HttpErrorCode);
	}

	/**
	 * Returns the enabled flag of the first entry whose type matches; no entries or no match gives
	 * false. Example: AM_I_ON disabled followed by AM_I_ON enabled gives false.
	 */
	public boolean isAutoRedirectEnabled(
			String networkName, AutoRedirectPolicy.AutoRedirectType type) {
		boolean flag = false;
		List<AutoRedirectEntry> entries = autoRedirectPolicy
				.getAutoRedirectConfig(networkName);

		if (entries != null) {
			for (AutoRedirectEntry entry : entries) {
				if (entry.getType() == type) {
					flag = entry.getIsEnabled();
					break;
				}
			}
		}

		return flag;
	}

	/**
	 * Uses the same first-match rule as isAutoRedirectEnabled; with no matching entry, SSL errors
	 * are not ignored.
	 */
	public boolean isIgnoreSslError(String networkName,
			SslErrorPolicy.SslErrorType type) {
		boolean flag = false;
		List<SslErrorPolicy.SslErrorEntry> entries = sslPolicy.getSslConfig(networkName);
		if (entries != null) {
			for (SslErrorPolicy.SslErrorEntry entry : entries) {
				if (entry.getErrorType() == type) {
					flag = entry.shouldIgnore();
					break;
				}
			}
		}
		return flag;
	}
	
	
	
	
	public boolean isRoaming(WifiNetwork wifiNetwork){
		
		return wlanPolicy.isRoaming(wifiNetwork);
	}

	/**
	 * Reads each file that ConfigManager names from the profile directory and adds its records to
	 * policyEntries. Files that do not exist are skipped, and a failure in one file is logged so
	 * the remaining files still load.
	 */
	public void loadPolicyFiles(Context context) {
		try {
			List<String> policyFilesList = ConfigManager.getInstance(
					context).getPolicyFilesList();
			for (String currentFileName : policyFilesList) {
				try {
					File file = null;
					String policyFilePath = ConfigManager.getProfilePath();
					file = new File(policyFilePath, currentFileName);
					StoreInfoParser storeInfoParser = null;
					if (file.exists()) {
						FileInputStream fin = null;
						try {
							fin = new FileInputStream(file);
							storeInfoParser = new StoreInfoParser(
									new StoreInfoParser.StoreInfoListener() {
										@Override
										public void addStoreInfo(
												String policyID, String first,
												String middle, String last) {
											// Keyed by policyID, so a repeated ID keeps only the
											// last record parsed.
											policyEntries
													.put(policyID,
															new PolicyEntry(
																	policyID,
																	first, last,
																	middle));
										}
									}, currentFileName);
							storeInfoParser.readXML(fin);
						} catch (Exception e) {
							Logger2.error(PROFILE, "Exception:",
									e.getMessage());
						} finally {
							closeStream(fin);
						}
					}
				} catch (Exception e) {
					// Catches failures outside the stream handling, such as building the path, so
					// the loop goes on to the next file.
					e.printStackTrace();
				}
			}
		} finally {

		}
	}

	private void closeStream(FileInputStream inStream) {
		if (inStream != null) {
			try {
				inStream.close();
			} catch (IOException e) {
				Logger2.error(PROFILE, "IOException: ", e.getMessage());
			}
		}
	}

	/**
	 * policyEntries is cleared before the files are reloaded so stale IDs drop out.
	 */
	public void reinit() {
		// Unlike initialize, this keeps the stored context, callback and subscriptions, and loads
		// the policy files before the other policies.
		wlanPolicy.start(appContext, acaMigrationCallback);
		policyEntries.clear();
		loadPolicyFiles(appContext);
		tlsPolicy.initialize(appContext);
		timeoutPolicy.initialize(appContext);
		autoRedirectPolicy.initialize(appContext);
		sslPolicy.initialize(appContext);
		urlPolicy.initialize(appContext);
		amIonPolicy.initialize(appContext);
		probeExclusionPolicy.initialize();
		SessionLimitController wifiSessionLimit = getWIFISessionLimit();
		// If the refreshed policy turned the timeout off while control was running, control is
		// stopped and a session broadcast without the disconnect extra is sent.
		if (wifiSessionLimit.isTimeoutEnabled() == false &&
				wifiSessionLimit.isSessionControlRunning())
		{
			//cancel the alarm.
			wifiSessionLimit.cancelAlert(appContext);
			Intent i = new Intent(
					"com.iPass.OpenMobile.intent.Session");
			wifiSessionLimit.setSessionControlRunning(false);
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
		}
		// Tells listeners the refreshed policies are in place, as initialize does.
		EventCenter.getInstance().broadcast(new OMPolicyLoadedEvent());
	}

	private class ConnectionProgressListener extends
			EventReceiver<OMConnectionProgressEvent> {

		@Override
		public void onEvent(OMConnectionProgressEvent event) {
			if (event != null) // protect ourselves from this event
				onConnectionProgress(event);
		}
	}

}
