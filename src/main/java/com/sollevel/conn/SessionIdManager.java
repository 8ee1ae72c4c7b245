/*
 * Builds and caches a session identifier made of a fixed prefix, the client ID and an encoded
 * counter kept in the default shared preferences. The prefix form is picked from the AuthRecord
 * passed in, and without a record the default form is used. updateSessionId advances the counter
 * in some activation states before rebuilding, while refreshSessionId and the client-ID broadcast
 * rebuild without advancing it. A single broadcast receiver, tracked in static fields shared by
 * all instances, rebuilds the identifier once the client ID arrives.
 */
package com.sollevel.conn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollevel.auth.AuthRecord;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.device.CounterEncoder;
import com.sollevel.l.logging.ConnectionLogger;

class SessionIdManager {

	private String sessionId;
	private String clientId;
	private String encodedCounter;
	/**
	 * Static, so the receiver is registered once per process. appContext is also static, and each
	 * new instance replaces it.
	 */
	private static boolean registered;
	/**
	 * The receiver that was actually registered, kept so that unregister on any instance removes
	 * it even if that instance's own receiver differs.
	 */
	private static BroadcastReceiver registeredReceiver;
	private static Context appContext;

	/*
	 * Receives the clientID created event and updates the clientID.
	 */
	private BroadcastReceiver clientIdReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				ConnectionLogger.i("OM.SessionIdMgr", new Object[] {"no action specified in the intent"});
				return;
			}
			ConnectionLogger.i("OM.SessionIdMgr", new Object[] {"Received intent " + action });
			if (action.equals("com.iPass.OpenMobile.ClientIDReceived")) {
				/* Register DS now that the client ID is created */
				ConnectionManager.getInstance(appContext).registerDS();
				updateClientId();
			}
		}
	};

	/*
	 * Client ID and other info for constructing the SessionId are available at
	 * initialization itself, so the SessionID is built right away.
	 */
	SessionIdManager(Context context) {
		appContext = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		sessionId = buildSessionId(appContext, prefs, null);
		register();
	}

	/**
	 * Also refreshes the clientId and encodedCounter fields as a side effect. For example, with
	 * clientId ABC, encoded counter XYZ and a null record, the result is 0UABCXYZ.
	 */
	private String buildSessionId(Context ctxt, SharedPreferences prefs, AuthRecord authRecord) {

		clientId = ClientSettings.getInstance(ctxt).getClientID();

		encodedCounter = encodeDialerCounter(prefs);

		String uusid = "0U" + clientId + encodedCounter;
		StringBuilder sb = new StringBuilder();

		// The order matters: a record meeting several conditions gets only the first matching form
		// (dynamic password, then ISEEL, then USID off), and a null record fails all three.
		if (appendDynPwdSessionId(authRecord, sb) || appendIseelSessionId(ctxt, authRecord, sb)
		        || appendUsidSessionId(authRecord, sb)) {
			return sb.toString();
		}

		return uusid;
	}

	private void incrementDialerCounter(SharedPreferences prefs) {
		// The counter starts at 0 when absent. commit writes the new value before returning, and
		// computeSessionId rebuilds from it right after.
		long counter = prefs.getLong("dialerCounter", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("dialerCounter", ++counter);
		editor.commit();
	}

	private boolean appendIseelSessionId(Context ctxt, AuthRecord authRecord, StringBuilder sb) {
		if (authRecord != null && authRecord.canDoISEELAuth(ctxt)) {
			sb.append( ConfigManager.getInstance(ctxt).getISEELKeyVersion()
			        + ConfigManager.getInstance(ctxt).getISEELAlgorithm() + clientId + encodedCounter);
			return true;
		}

		return false;
	}

	private boolean appendUsidSessionId(AuthRecord authRecord, StringBuilder sb) {
		if (authRecord != null && !authRecord.getNetworkUSIDEnabled()) {
			sb.append("0Q" + clientId + encodedCounter);
			return true;
		}

		return false;
	}

	private String encodeDialerCounter(SharedPreferences prefs) {
		long counter = prefs.getLong("dialerCounter", 0);
		return CounterEncoder.getEncodedCounter(counter, 3);
	}

	private String computeSessionId(AuthRecord authRecord) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

		int activeState = ClientSettings.getInstance(appContext).getAppActivatedState();

		// The counter advances only in activation states 2 and 3. In any other state the rebuilt
		// ID reuses the stored counter.
		if (activeState == 2
		        || activeState == 3) {
			incrementDialerCounter(prefs);
		}

		return buildSessionId(appContext, prefs, authRecord);
	}

	private boolean appendDynPwdSessionId(AuthRecord authRecord, StringBuilder sb) {

		if (authRecord != null && authRecord.getNwPasswordMode() == WifiNetworkRecord.PasswordMode.DynPwd) {
			sb.append("0D" + clientId + encodedCounter);
			return true;
		}

		return false;
	}

	String getSessionId() {
		return sessionId;
	}

	/**
	 * Rebuilds with the given record but leaves the counter as it is, unlike updateSessionId. ctxt
	 * serves the settings and config lookups, while preferences come from appContext.
	 */
	synchronized String refreshSessionId(Context ctxt, AuthRecord authRecord) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		sessionId = buildSessionId(ctxt, prefs, authRecord);
		return sessionId;
	}

	synchronized String updateSessionId(AuthRecord authRecord) {
		sessionId = computeSessionId(authRecord);
		ConnectionLogger.i("OM.SessionIdMgr", new Object[] {"SessionId: ", sessionId });
		return sessionId;
	}

	String getClientId() {
		return clientId;
	}

	String getEncodedCounter() {
		return encodedCounter;
	}

	void register() {
		if (!registered) {
			/*
			 * Register the clientId receiver only once, however many instances are created.
			 */
			ConnectionLogger.i("OM.SessionIdMgr", new Object[] { "registering for client id intent" });
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.iPass.OpenMobile.ClientIDReceived");
			appContext.registerReceiver(clientIdReceiver, filter);
			registeredReceiver = clientIdReceiver;
			registered = true;
		}
	}

	/**
	 * Always clears the static state, so a later register on any instance registers afresh.
	 */
	void unregister() {
		if (registered) {
			appContext.unregisterReceiver(registeredReceiver);
		}
		registeredReceiver = null;
		registered = false;
	}

	/*
	 * Called as part of clientId callback, update the clientId and session Id.
	 */
	public void updateClientId() {
		// Rebuilds with no AuthRecord, so after a client-ID broadcast the ID takes the default
		// form until the next update or refresh.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		sessionId = buildSessionId(appContext, prefs, null);
		ConnectionLogger.i("OM.SessionIdMgr", new Object[] { "Updated client id..." });
	}
}
