/*
 * Drives one Wi-Fi login attempt for a connection state machine, from entering the state through
 * the authenticator's reply to a success or failure event. onEnter checks the payload and current
 * auth record, records a diagnostics trace and calls attemptLogin, which either logs in at once or
 * first waits for a roaming reply. login picks an authenticator by auth method and starts it; the
 * per-method notification handlers then map response codes to sendLoginSuccessEvent or
 * handleLoginFailure. A failure may run a post-login AmIon connectivity test, whose callback turns
 * it into a success, or else goes to proceedLoginFailure, which tries failover to the next enabled
 * auth record before posting LoginFailedEvent. The state shares the AuthInfoEvent payload, the
 * list of failure codes and the last failure code across these calls.
 */
package com.sollevel.conn.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.accumulator.AccumulatorItem;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.AmIOnResponse;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthRecord;
import com.sollevel.auth.ActivationUrls;
import com.sollevel.auth.ConfigAuthResult;
import com.sollevel.auth.FhisAuthResult;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.fhis.data.FhisNetwork;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.gis.CaptchaNotification;
import com.sollevel.auth.gis.DSAuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.auth.gis.GisAuthenticator;
import com.sollevel.auth.gis.LogOffUrlProvider;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.conn.event.AuthInfoEvent;
import com.sollevel.conn.event.ConfigEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.LogOffUrlStore;
import com.sollevel.config.PolicyUrl;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.policy.TimeoutPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoggingInState extends AuthState
{
	/**
	 * Failure codes of attempts that were followed by a failover; created fresh in each onEnter
	 * and passed with both the success and the failure events.
	 */
	private List<Integer> loginFailureCodes;
	/**
	 * Set by handleLoginFailure so that AmIonTestCallback, which runs later, can still report or
	 * continue with the code that started the test.
	 */
	private int lastFailureCode;
	/**
	 * Passed unchanged to AmIOnTester.testConnection by runPostLoginAmIonTest.
	 */
	private final int amIonTestTimeout = 11;

	public LoggingInState(ConnectionManager stateMachine)
	{
		super("LoggingInState", stateMachine);
	}

	/**
	 * Maps an Ixvirio result code to the failure path or to a success reported as 18407.
	 */
	private void handleLoginResultCode(int respCode)
	{
		AuthInfoEvent loginPayload = (AuthInfoEvent) super.getPayload();

		// A Ixvirio login is reported as success despite the code only when it followed an
		// AmIon check and the code is not 18100; code 18100 always goes through the failure path.
		if (respCode == 18100 ||
			!loginPayload.isDSLoginAfterAmIon()) {
			handleLoginFailure(respCode);
		} else {
			// The trace entry is marked with 18407 and status "1" before the success event is
			// posted.
			updateAuthTraceStatus(18407, "1");
			sendLoginSuccessEvent(18407);
		}
	}

	/**
	 * Writes the code and status into the newest entry of the "Authentication" accumulator, if
	 * that accumulator and an entry exist.
	 */
	private void updateAuthTraceStatus(int statusCode, String status) {
		try {
			if (getAccumulator() != null) {
				CompositeAccumulator authAccumulator =
						getAccumulator().getAccumulator("Authentication");
				if (authAccumulator != null) {
					CompositeAccumulator connTraceAccumulator = null;
					List<AccumulatorItem> items = authAccumulator.getList();

					if (items != null && items.size() > 0) {
						// The last item is taken as the current attempt's trace and cast to
						// CompositeAccumulator; a failed cast ends in the catch below.
						connTraceAccumulator = (CompositeAccumulator) items.get(items.size() - 1);
					}
					if (connTraceAccumulator != null) {
						connTraceAccumulator.updateValue("connectionStatusCode",
								String.valueOf(statusCode));
						connTraceAccumulator.updateValue("connectionStatus",
								String.valueOf(status));
					}
				}
			}
		} catch (Exception e) {
            // Any exception is only logged and swallowed, so a trace update can never break the
            // login flow that called it.
            ConnectionLogger.e(this.label, e.getMessage());
		}
	}

	/**
	 * Starts the first login with the network's next enabled auth record, or posts failure 23006
	 * with AuthMethod.Other when none remains.
	 */
	private void attemptLogin(AuthInfoEvent loginPayload)
	{
		WifiNetwork network = (WifiNetwork) loginPayload.getNetwork();
		if (network.hasNextEnabledAuthRecord()) {
			AuthRecord authRecord = network.getNextEnabledAuthRecord();
			// The session ID is incremented here only for OS_CONN or UNINITIALIZED connection
			// modes, and the new base ID is added to the accumulator.
			if (loginPayload.getConnectionMode() == ConnectionTrigger.OS_CONN ||
			    loginPayload.getConnectionMode() == ConnectionTrigger.UNINITIALIZED) {
				ConnectionLogger.i(label, "Incrementing sessionId in ", getName(),
				                      " for connection mode ", loginPayload.getConnectionMode().toString());
				connManager.incrementSessionId(authRecord);
				getAccumulator().addLeafAccumulator(new LeafAccumulator("baseSessionId", connManager.getCurrentSessionId()));
			}

			// The user-probe flag is reset on every attempt, so a probe flag from an earlier
			// record cannot carry over to this one.
			if (authRecord.isThemisUserProbe()) {
				network.setUserProbeEnabled(true);
			} else {
				network.setUserProbeEnabled(false);
			}

			// While roaming and the alert is not yet shown, login is deferred to
			// handleRoamingAlert; otherwise it uses the HTTP response and config from the AmIon
			// result.
			if (!network.isRoamingAlertShown() &&
					CMPolicyManager.getInstance().isRoaming(network)) {
				handleRoamingAlert(network);
			} else {
				ConfigEvent configData = loginPayload.getAmIOnResult();
				login(configData.getHttpResponse(), configData.getConfigResponse(),
						loginPayload.getConnectionMode(), authRecord);
			}

		} else {
			ConnectionLogger.i(this.label,
					"Cannot login as there are no authentication records for authentication");
			boolean useApiCredentials = hasApiCredentials(loginPayload);

			sendLoginFailedEvent(
					(WifiNetwork) loginPayload.getNetwork(),
					AuthMethod.Other,
					loginPayload.getConnectionMode(),
					23006,
					0,
					useApiCredentials);

		}
	}

	/**
	 * Defers login until an OMLoginEvent arrives, in reply to the OMPreLoginEvent broadcast below.
	 */
	private void handleRoamingAlert(final WifiNetwork wifiNetwork) {
		// Subscribing before the broadcast means a reply cannot arrive before the receiver exists.
		EventCenter.getInstance().subscribe(OMLoginEvent.class,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// The receiver unsubscribes itself at once, so it runs login at most once
						// per roaming alert.
						EventCenter.getInstance().unsubscribe(this);
						execute(new Runnable() {
							@Override
							public void run() {
								// The payload and the network's current auth record are read when
								// the event arrives, not when the alert was raised.
								AuthInfoEvent loginPayload = (AuthInfoEvent) getPayload();
								ConfigEvent configData = loginPayload.getAmIOnResult();
								login(configData.getHttpResponse(), configData.getConfigResponse(),
										loginPayload.getConnectionMode(), wifiNetwork.getCurrentAuthRecord());
							}
						});
					}
				});

		EventCenter.getInstance().broadcastOnMainThread(
				new OMPreLoginEvent(wifiNetwork, connManager.getConnectMode()));
	}


	/**
	 * Called for Ixvirio code 106 and forwards the message text to broadcastTCMessage.
	 */
	private void handleTCMessage(String tcMsg)
	{
		ConnectionLogger.i(label, "TC Message=", tcMsg);
		broadcastTCMessage(tcMsg);
	}
	
	private boolean isGisBasedMethod(AuthMethod am)
	{
		return ((AuthMethod.GIS == am) || (AuthMethod.GC == am) ||
				(AuthMethod.CG == am) || (AuthMethod.FLT1 == am));  
	}

	/**
	 * Returns true when the post-login AmIon test was started; the caller then leaves the failure
	 * to AmIonTestCallback instead of handling it now.
	 */
	private boolean handleAmIonRequired(String ssid, int loginErrorCode)
	{
		boolean isAmIOnRequired = CMPolicyManager.getInstance().isAmIonRequired(ssid, loginErrorCode);
		ConnectionLogger.i(label, "AmIon required after Login failed", isAmIOnRequired);
		if(isAmIOnRequired) {
			runPostLoginAmIonTest();
		}
		return isAmIOnRequired; 
	}

	/**
	 * Prefixes the digit 9, e.g. 17100 becomes "917100" and then 917100; a code of nine or more
	 * digits gives a ten-digit string above Integer.MAX_VALUE and parseInt throws
	 * NumberFormatException.
	 */
	private int toPostLoginCode(int failureCode) {
		return Integer.parseInt("9" + String.valueOf(failureCode));
	}

	private void broadcastTCMessage(String tcMsg)
	{
		AuthInfoEvent loginPayload = (AuthInfoEvent) super.getPayload();
		WifiNetwork nw = (WifiNetwork) loginPayload.getNetwork();
		// The message is stored on the network before the event is sent, so receivers of
		// NEED_NETWORK_TC_ACCEPT can read it back from the network as well.
		nw.setTCMsg(tcMsg);
		
		super.broadcastConnectionEvent(ConnectionEvent.NEED_NETWORK_TC_ACCEPT,
									   nw, 106, tcMsg);
	}

	/**
	 * Returns false when the payload has no credentials, so a missing Credentials object counts as
	 * not API-sourced.
	 */
	private boolean hasApiCredentials(AuthInfoEvent loginEvent) {
		Credentials creds = loginEvent.getCredentials();
		boolean apiCreds = false;
		if (creds != null) {
			apiCreds = creds.isCredentialsFromAPI();
		}
		return apiCreds;
	}

	/**
	 * Reports 18407 for an Ixvirio login that followed AmIon and 18050 otherwise.
	 */
	private void sendDSLoginSuccess()
	{
		AuthInfoEvent loginEvent = (AuthInfoEvent) super.getPayload();
		int successCode;
		if (loginEvent.isDSLoginAfterAmIon()) {
			successCode = 18407;
		} else {
			successCode = 18050;
		}

		sendLoginSuccessEvent(successCode);
	}

	private void logLoginStart(String sessionId) {
		ConnectionLogger.logDiagInfoEx(label, "login start with session ID: ", sessionId);
	}

	/**
	 * Returns true only when another login was started or deferred to the roaming alert; false
	 * leaves the caller to post the failure.
	 */
	private boolean tryFailover(int failureCode)
	{
		AuthInfoEvent loginPayload = (AuthInfoEvent) super.getPayload();
		WifiNetwork network = (WifiNetwork) loginPayload.getNetwork();
		// isFailoverEligible reads the current record, so it is checked before any record is
		// skipped.
		if (!isFailoverEligible(failureCode)) {
			return false;
		}

		// credential failures keep the current network record
		if (failureCode != 17100 &&
				failureCode != 17505) {
			network.skipCurrentNwRecord();
		}

		// Unlike attemptLogin, failover increments the session ID for every connection mode.
		if (network.hasNextEnabledAuthRecord()) {
			AuthRecord nextAr = network.getNextEnabledAuthRecord();
			// The payload password decides whether a GIS-based method can be tried; an empty one
			// is accepted only when dynamic password auth is allowed.
			String password = loginPayload.getCredentials().getPassword();
			boolean okToProceed = true;

			if ((isGisBasedMethod(nextAr.getAuthMethod())) && (password.length() == 0)) {
				if (!UserPreferences.getInstance(appContext).canDoDynamicPasswordAuth()) {
					okToProceed = false;
					ConnectionLogger.i(label, "Cannot failover as password is not populated..., aborting...");
				}
			}

			if (okToProceed) {
				broadcastConnectionEvent(ConnectionEvent.LOGGING_IN, network);
				connManager.incrementSessionId(nextAr);

				if (!network.isRoamingAlertShown() &&
						CMPolicyManager.getInstance().isRoaming(network)) {
					handleRoamingAlert(network);
				} else {
					ConfigEvent configData = loginPayload.getAmIOnResult();
					login(configData.getHttpResponse(), configData.getConfigResponse(),
							loginPayload.getConnectionMode(), nextAr);
				}
				return true;
			}
		}
		return false;
	}


	/**
	 * A login needs a current auth record; without one the status is set to 23006, failure 23006
	 * is posted with no delay, and false is returned.
	 */
	private boolean canProceedForLogin(AuthInfoEvent loginPayload)
	{
		ConnectionLogger.i(this.label, "canProceedForLogin enter");
		WifiNetwork nw  = (WifiNetwork) loginPayload.getNetwork();
		if (nw.getCurrentAuthRecord() == null) {
			boolean useApiCredentials = hasApiCredentials(loginPayload);

			setConnectionStatus(0,
					23006);

			sendLoginFailedEvent(
					nw, AuthMethod.Other,
					loginPayload.getConnectionMode(),
					23006, 0, useApiCredentials);

			return false;
		}
		return true;
	}

	/**
	 * Each test gets a new AmIOnTester and callback; the result arrives later in
	 * AmIonTestCallback, not here.
	 */
	private void runPostLoginAmIonTest() {
		AmIOnTester amIOnTester = new AmIOnTester();
		amIOnTester.registerCallback(new AmIonTestCallback());
		amIOnTester.testConnection(appContext, amIonTestTimeout);
	}

	private void logLoginCompleted(String sessionId) {
		ConnectionLogger.logDiagInfoEx(label, "login completed for session ID: ", sessionId);
	}

	/**
	 * Methods outside the listed cases are always eligible; the listed ones are eligible only when
	 * canHandleGISError returns false.
	 */
	private boolean isFailoverEligible(int failureCode) {
		AuthInfoEvent loginPayload = (AuthInfoEvent) super.getPayload();
		WifiNetwork wifiNetwork = (WifiNetwork) loginPayload.getNetwork();
		AuthRecord ar = wifiNetwork.getCurrentAuthRecord();

		// failures of these auth methods are checked by canHandleGISError
		switch (ar.getAuthMethod().ordinal()) {
			case 3:
			case 5:
			case 6:
			case 9:
				return (!canHandleGISError(failureCode));
			default:
				return true;
		}
	}

	private ArrayList<AmIOnEntry> getAmIonList()
	{
		return ((AuthInfoEvent)super.getPayload()).getAmIonList();
	}

	protected void addDiagnosticsAuthenticationTrace(WifiNetwork wifiNetwork) {
		ArrayList<AmIOnEntry> amIonList = getAmIonList();
		// The user agent comes from the first AmIon entry, or is empty when the list has no
		// entries.
		String userAgent = (amIonList.size() > 0) ? amIonList.get(0).getUserAgent() : "";

		CompositeAccumulator authenticationAccumulator = new CompositeAccumulator("AuthTrace");
		authenticationAccumulator.addLeafAccumulator(
				new LeafAccumulator("AuthMethod", wifiNetwork.getAuthMethod()));
		authenticationAccumulator.addLeafAccumulator(
				new LeafAccumulator("DirID", wifiNetwork.getDirID()));
		authenticationAccumulator.addLeafAccumulator(
				new LeafAccumulator("UserAgent", userAgent));
		super.addAccumulator(authenticationAccumulator);
	}

	/**
	 * Runs side effects for known GIS failure codes and returns canHandle, which decides failover
	 * eligibility in isFailoverEligible.
	 */
	protected boolean canHandleGISError(int failureCode)
	{
		AuthInfoEvent loginPayload = (AuthInfoEvent) super.getPayload();
		WifiNetwork wifiNetwork = (WifiNetwork) loginPayload.getNetwork();
		ConnectionTrigger ct    = loginPayload.getConnectionMode();
		AuthMethod authMethod = wifiNetwork.getCurrentAuthRecord().getAuthMethod();

		boolean canHandle = false; 
		switch(failureCode) {
		// Invalid-credential codes are only logged; tryFailover also keeps the current network
		// record for these two codes.
		case 17100:
		case 17505:
			ConnectionLogger.i(label, "auth failed due to invalid credentials");
			break;
		case 17103:
		case 17105:
			ConnectionLogger.i(label, "False postive network detected");

			//Notify everyone that this network is a false positive
			String bssid =
				wifiNetwork.bssid != null ?
				wifiNetwork.bssid.toLowerCase(): null;

			EventCenter.getInstance().broadcast(
					new OMFalsePositiveEvent(wifiNetwork.ssid, bssid));

			// The network is marked as a false positive and the possible false-positive codes are
			// set after the broadcast.
			setConnectionStatus(0, failureCode);
			wifiNetwork.setFalsePostiveNetwork(true);
			wifiNetwork.setSendFalsePositiveRecord(true);
			setPossibleFalsePositiveCode(20100,
					20101);
			break;
		default:
			canHandle = false;
		}

		return canHandle;
	}

	/**
	 * Every failure passes here, so the code is stored before an AmIon test may start that needs
	 * it later.
	 */
	protected void handleLoginFailure(int failureCode)
	{
		lastFailureCode = failureCode;
		AuthInfoEvent lEvent = (AuthInfoEvent) super.getPayload(); 
		WifiNetwork nw = (WifiNetwork) lEvent.getNetwork();

		boolean ranPostLoginAmIon = handleAmIonRequired(nw.getSSID(), failureCode);
		// When no AmIon test runs, failover or the failure event follows straight away.
		if(!ranPostLoginAmIon)
			proceedLoginFailure(failureCode);
	}


	/**
	 * Builds credentials, picks the authenticator for the record's auth method and starts its
	 * login; the result comes back through the notification handlers.
	 */
	protected void login(HttpResponse2 res, String config, ConnectionTrigger ct, AuthRecord authRecord)
	{
		AuthInfoEvent loginPayload = (AuthInfoEvent) super.getPayload();
		WifiNetwork nw = (WifiNetwork) loginPayload.getNetwork();
		ArrayList<AmIOnEntry> amIonList = loginPayload.getAmIonList();

		// The network takes the record's network record before anything else, so later reads see
		// the record being tried.
		nw.setNetworkRecord(authRecord.getNwRecord());
		AuthMethod authMethod = authRecord.getAuthMethod();
		String logStr = "";
		Credentials credentials = loginPayload.getCredentials();

		if (credentials == null) {
			ConnectionLogger.e(label, "Creds are null!!");
			// With no credentials the method returns without posting any event, so no success or
			// failure follows from this attempt.
			return;
		}

		// login for the given wifi network...
		String nai = null;
		String password = null;

		boolean useAPICred  = credentials.isCredentialsFromAPI();
		// API credentials get an empty session ID; otherwise the session ID is updated for this
		// record.
		String sessionId = (useAPICred) ? "" : connManager.updateSessionId(authRecord);
		AuthController auth;
		HashMap<String, String>creds = new HashMap<String, String>();
		String ISEELPublicKey = loginPayload.getISEELPublicKey();
		String ISEELKeyVersion = loginPayload.getISEELKeyVersion();
		String ISEELAlgorithm = loginPayload.getISEELAlgorithm();
		// getAuthCreds fills the creds map, which supplies the NAI and, unless API credentials are
		// used, the password.
		boolean authCreds = connManager.getAuthCreds(authRecord, sessionId, credentials, creds,
				ISEELPublicKey, ISEELKeyVersion, ISEELAlgorithm);
		nai = creds.get("NAI");
		password = (useAPICred) ? credentials.getPassword() : creds.get("PASSWORD");

		auth = AuthenticatorFactory.getAuthenticator(authMethod, appContext);
		if (auth == null) {
			ConnectionLogger.e(label, "Authenticator is null!! AuthMethod = ", authMethod);
			// A null authenticator also ends the attempt silently, with no failure event.
			return;
		}

		CompositeAccumulator authAccumulator = super.setupAuthenticationAccumulator(authRecord, nai, sessionId);
		if(authAccumulator != null) {
			auth.setAccumulator(authAccumulator);
		}

		logLoginStart(sessionId);

		switch (authMethod) {
		case DS:
			// The count of auth records decides authenticator retry, as the comment below
			// explains.
			int nwCount = nw.getAuthRecords().size();
			// Retry inside the Ixvirio authenticator is enabled only when the network has
			// exactly one auth record, since otherwise failover supplies the next attempt.
			boolean isSingleNw = nwCount == 1;
			AmIOnResponse dsConfig = new AmIOnResponse(res, amIonList);
			dsConfig.setLoginAfterAmIon(loginPayload.isDSLoginAfterAmIon());
			auth.setAuthRetryEnabled(isSingleNw);
			auth.login(dsConfig);
			logStr = String.format("initiated login for network=%s with method: %s",
					nw.getSSID(), authMethod);
			ConnectionLogger.i(label, logStr);
			break;
		case CG:
		case GC:
		case GIS:
			// GIS-style methods need a successful getAuthCreds plus a non-empty password and NAI;
			// otherwise failure 23007 goes through handleLoginFailure.
			if (authCreds && !StringUtils.isNullOrEmpty(password)
					&& !StringUtils.isNullOrEmpty(nai)) {
				ConfigAuthResult configAuth = new ConfigAuthResult(res, config, nai, password,
						amIonList);
				// API credentials are never treated as a dynamic password; otherwise the record's
				// password mode decides.
				boolean isDynPwd = ((useAPICred) ? false : authRecord.getNwPasswordMode() == WifiNetworkRecord.PasswordMode.DynPwd);
				auth.setUserCreds(nai, password, isDynPwd);
				auth.setAuthRetryEnabled(false);

				TimeoutPolicy.TimeoutEntry
						postLoginAmion = CMPolicyManager.getInstance().getTimeout(
						nw.ssid,
						TimeoutPolicy.TimeoutType.AUTH_POST_CRED);

				String[] tlsProtocols = CMPolicyManager.getInstance().getTLSProtocols(nw.ssid);

				boolean allowedInSecureLogin =
						ConfigManager.getInstance(appContext).allowedInSecureLogin(nw.ssid);

				// The authenticator timeout is set only when a policy entry for this SSID exists;
				// otherwise it keeps its own default.
				if (postLoginAmion != null) {
					auth.setAuthTimeout(postLoginAmion.getDefaultTimeout());
				}

				auth.setTLSProtocols(tlsProtocols);
				auth.setAllowedInSecureLogin(allowedInSecureLogin);

				ConnectionLogger.i(label, "allowedInSecureLogin: ", allowedInSecureLogin);

				auth.login(configAuth);
				logStr = String.format("initiated login for network=%s with method: %s",
						nw.getSSID(), authMethod);
				ConnectionLogger.i(label, logStr);
			} else {
				ConnectionLogger.e(label, "UserName or Password is empty, cannot proceed with authentication");
				handleLoginFailure(23007);
				return;
			}
			break;
		case FHIS:
			FhisNetwork fhisNw = loginPayload.getFhisLoginData();
			// Without FHIS login data from the payload, a minimal FhisNetwork is built from the
			// current SSID and BSSID.
			if(fhisNw == null) {
				fhisNw = new FhisNetwork();
				fhisNw.setSsid(nw.getSSID());
				fhisNw.setBssid(nw.getBSSID());
			}

			FhisAuthResult fhisAuthResult = new FhisAuthResult(fhisNw, amIonList);
			auth.login(fhisAuthResult);
			logStr = String.format("initiated login for network=%s with method: %s",
					nw.getSSID(), authMethod);
			ConnectionLogger.i(label, logStr);
			break;
		case FLT1:
			PolicyUrl activatePolicyUrl = loginPayload.getInflightAuthUrl();
			// A missing or empty activation URL fails with 26003 before credentials are checked.
			if (activatePolicyUrl == null || StringUtils.isNullOrEmpty(activatePolicyUrl.getUrl())) {
				ConnectionLogger.e(label, "flt1 activate device url not found");
				handleLoginFailure(26003);
				return;
			}
			if (authCreds && !StringUtils.isNullOrEmpty(password) && !StringUtils.isNullOrEmpty(nai)) {
				ActivationUrls activationUrls =
						new ActivationUrls(                          loginPayload.getInflightAuthUrl(),
								loginPayload.getInflightAuthCheckUrl());
				// Unlike the GIS case, API credentials do not force the dynamic-password flag to
				// false here.
				boolean isDynPwd = authRecord.getNwPasswordMode() == WifiNetworkRecord.PasswordMode.DynPwd;
				auth.setUserCreds(nai, password, isDynPwd);
				auth.login(activationUrls);
			} else {
				ConnectionLogger.e(label, "UserName or Password is empty, cannot proceed with authentication");
				handleLoginFailure(23007);
				return;
			}
			break;
		default:
			logStr = String.format("invalid login call for Network=%s with method: %s",
					nw.getSSID(), authMethod);
			ConnectionLogger.e(label, logStr);
			// Other auth methods only log an error and return, posting neither success nor
			// failure.
			return;
		}
	}


	/**
	 * Broadcasts the NAI and password from a failed GIS notification, but only when there is a
	 * network and a current record that can do ISEEL auth.
	 */
	protected void notifyISEELFailure(GisAuthNotification ev)
	{
		String nai = null;
		String authPwd = null;
		
		AuthInfoEvent loginPayload = (AuthInfoEvent) super.getPayload();
		WifiNetwork nw = (WifiNetwork) loginPayload.getNetwork();

		if (nw == null) {
			return;
		}
		
		AuthRecord authRecord = nw.getCurrentAuthRecord();
		if (authRecord != null) {
			if(!authRecord.canDoISEELAuth(appContext)) {
				return;
			}

			//Get the nai/password from the authNotification object
			nai = ev.getNAIString();
			authPwd = ev.getPassword();
			broadcastISeelAuthEvent(nai, authPwd, false);
		}
	}

	@Override
	protected void onCaptchaNotification(CaptchaNotification ev)
	{
		// Every captcha state becomes one connection event for the current network; unknown states
		// map to CAPTCHA_FAILED.
		ConnectionLogger.i(label, "got CaptchaNotification, capthca state: " + ev.getCaptchaState());
		AuthInfoEvent loginPayload = (AuthInfoEvent) super.getPayload();
		WifiNetwork nw = (WifiNetwork) loginPayload.getNetwork();
		CaptchaNotification.CaptchaState state = ev.getCaptchaState();
		ConnectionEvent cEvent;

		switch (state) {
			case CloseCaptchaLoginFail:
				cEvent = ConnectionEvent.CAPTCHA_CLOSE_LOGIN_FAILED;
				break;
			case DisplayCaptcha:
				// The captcha URL is stored on the network before CAPTCHA_PENDING is broadcast.
				nw.setCaptchaURL(ev.getCaptchaUrl());
				cEvent = ConnectionEvent.CAPTCHA_PENDING;
				break;
			case CaptchaSuccess:
				cEvent = ConnectionEvent.CAPTCHA_SUCCESS;
				break;
			case Timeout:
				cEvent = ConnectionEvent.CAPTCHA_TIMEOUT;
				break;
			case GatewayReject:
				cEvent = ConnectionEvent.CAPTCHA_GATEWAY_REJECTED;
				break;
			default:
				cEvent = ConnectionEvent.CAPTCHA_FAILED;
		}
		broadcastConnectionEvent(cEvent, nw);
	}

	@Override
	protected void onDSAuthNotification(DSAuthNotification ev)
	{
		int respCode = 0;

		if (ev == null) {
			ConnectionLogger.e(label, "received null Ixvirio auth notification during login");
			return;
		}

		respCode = ev.getResponseCode();
		ConnectionLogger.i(label, String.format("received Ixvirio code=%d", respCode));

		// Code 106 only asks for terms acceptance, so it does not mark the login as completed.
		if (respCode != 106) {
			logLoginCompleted(connManager.getCurrentSessionId());
		}

		switch (respCode) {
			case 100:
				// Code 100 maps to 18100, which handleLoginResultCode always sends down the
				// failure path.
				handleLoginResultCode(18100);
				break;

			case 106:
				handleTCMessage(ev.getTCMsg());
				break;

			// Ixvirio code 151 is handled as failure 18254.
			case 151:
				handleLoginFailure(18254);
				break;

			case 18101:
				handleLoginFailure(18101);

				break;

			case 50:
			case 51:
			case 52:
			case 53:
				// Codes 50 to 53 all count as success, with the code chosen by sendDSLoginSuccess.
				sendDSLoginSuccess();
				break;

			// Any other Ixvirio code becomes 18001 and goes through handleLoginResultCode.
			default : // Other Ixvirio failure
				handleLoginResultCode(18001);
				break;
		}
	}

	/**
	 * Receives the post-login AmIon result; a connected network turns the stored failure into a
	 * success with a post-login code.
	 */
	private class AmIonTestCallback implements AmIOnTester.Listener {
		@Override
		public void onTestAmIOnCallback(AmIOnTester.ConnectionState connectionState, int irrelevantStatus) {
			// Results that arrive after the state has been left are dropped, so they cannot post
			// events for a later state.
			if (!isActive()) {
				return;
			}

			if (connectionState == AmIOnTester.ConnectionState.CONNECTED) {
				ConnectionLogger.i(label,
						"Post login fail connectivity amIon result: CONNECTED");
				// For example a last failure of 17100 is reported as success code 917100.
				int postLoginFailCode = toPostLoginCode(lastFailureCode);

				updateAuthTraceStatus(postLoginFailCode,
						"1");
				sendLoginSuccessEvent(postLoginFailCode);
			} else {
				ConnectionLogger.i(label,
						"Post login fail connectivity amIon result: " +
						"Not connected, proceeding with LoginFailure");
				proceedLoginFailure(lastFailureCode);
			}
		}
	}

	@Override
	public void onEnter() {
		super.onEnter();

		// The failure list is reset before the payload checks, so even an early return leaves an
		// empty list for later events.
		loginFailureCodes = new ArrayList<Integer>();
		AuthInfoEvent loginPayload = (AuthInfoEvent) super.getPayload();
		if (loginPayload == null) {
			ConnectionLogger.e(label, "received null LoginPayload, will not initiate login");
			return;
		}
		
		if (!canProceedForLogin(loginPayload)) {
			ConnectionLogger.e(label, "cannot proceed to login");
			return;
		}

		WifiNetwork nw = (WifiNetwork) loginPayload.getNetwork();
		// LOGGING_IN is broadcast only after the current auth record check succeeds.
		broadcastConnectionEvent(ConnectionEvent.LOGGING_IN, nw);

		addDiagnosticsAuthenticationTrace(nw);

		attemptLogin(loginPayload);
	}

	@Override
	public void onExit()
	{
		super.onExit();
	}
	
	@Override
	protected void onFLT1AuthNotification(FLT1AuthNotification ev) {
		int respCode = 0;

		if (ev == null) {
			ConnectionLogger.e(label, "received null FLT1 auth notification");
			return;
		}

		respCode = ev.getResponseCode();
		ConnectionLogger.i(label, "received FLT1 code:", respCode);

		switch (respCode) {
			// Both FLT1 success codes are reported as they are; every other code is a failure.
			case 26000:
			case 26050:
				sendLoginSuccessEvent(respCode);
				break;

			default:
				handleLoginFailure(respCode);
				break;
			}
	}

	@Override
	protected void onFHISAuthNotification(FHISAuthNotification ev)
	{
		int respCode = 0;

		if (ev == null) {
			ConnectionLogger.e(label, "received null FHIS auth notification during login");
			return;
		}

		respCode = ev.getResponseCode();
		ConnectionLogger.i(label, String.format("received FHIS code=%d", respCode));

		switch (respCode) {
			case 22000:
            case 22100:
			case 22200:
			case 22300:
				// All four FHIS success codes are reported as 22000, so receivers cannot tell them
				// apart.
				sendLoginSuccessEvent(22000);
				break;
			default:
				handleLoginFailure(respCode);
		}
	}

	@Override
	protected void onGisAuthNotification(GisAuthNotification ev)
	{
		int respCode = 0;

		if (ev == null) {
			ConnectionLogger.e(label, "received null gis auth notification during login");
			return;
		}

		respCode = ev.getResponseCode();
		ConnectionLogger.i(label, String.format("received GIS response code=%d", respCode));

		// Unlike the Ixvirio handler, every GIS response marks the login as completed.
		logLoginCompleted(connManager.getCurrentSessionId());

		switch (respCode) {
			case 14407:
			case 17050:
				// The logout URL is stored before the success event is posted.
				storeLogOutUrl();
				sendLoginSuccessEvent(respCode);
				break;

			case 17100:
				notifyISEELFailure(ev);
				// fall through to default case

			default:
				handleLoginFailure(respCode);
				break;
		}
	}

	/**
	 * Tries failover first; the failure event is posted only when failover does not start a new
	 * attempt.
	 */
	protected void proceedLoginFailure(int failureCode) {
		AuthInfoEvent loginPayload = (AuthInfoEvent) super.getPayload();
		WifiNetwork nw = (WifiNetwork) loginPayload.getNetwork();


		if (canProceedForLogin(loginPayload)) {
			if (!tryFailover(failureCode)) {
				ConnectionTrigger ct = loginPayload.getConnectionMode();


				AuthMethod authMethod = nw.getCurrentAuthRecord().getAuthMethod();
				boolean useApiCredentials = hasApiCredentials(loginPayload);
				// The last failure code goes as the event's error code and is not added to the
				// list first.
				sendLoginFailedEvent(nw, authMethod, ct, failureCode, 0, loginFailureCodes,
									 useApiCredentials);
				return;
			}
		}
		// collect the error codes of the failed login attempts
		loginFailureCodes.add(new Integer(failureCode));
	}

	/**
	 * The list parameter shadows the field of the same name, so callers choose which list is sent.
	 */
	protected void sendLoginFailedEvent(WifiNetwork nw, AuthMethod authMethod,
			ConnectionTrigger ct, int errorCode, int delay, List<Integer> loginFailureCodes,
			boolean apiCreds)
	{
		LoginFailedEvent fEvent = new LoginFailedEvent(errorCode, authMethod, ct, nw,
				loginFailureCodes, apiCreds);

		fEvent.setAccumulator(accumulator);
		super.postEvent(fEvent, delay);
	}

	protected void sendLoginFailedEvent(WifiNetwork nw, AuthMethod authMethod,
			ConnectionTrigger ct, int errorCode, int delay, boolean apiCreds)
	{
		// This overload always sends the state's own failure list.
		LoginFailedEvent fEvent = new LoginFailedEvent(errorCode, authMethod, ct, nw,
				loginFailureCodes, apiCreds);

		fEvent.setAccumulator(accumulator);
		super.postEvent(fEvent, delay);
	}

	protected void sendLoginSuccessEvent(int statusCode) {
		AuthInfoEvent loginPayload = (AuthInfoEvent) super.getPayload();
		WifiNetwork nw = (WifiNetwork) loginPayload.getNetwork();
		AuthRecord currentAuthRecord = nw.getCurrentAuthRecord();

		// Counts as a probe login only for a non-Ixvirio-after-AmIon attempt whose current
		// record is a user probe.
		boolean loggedInViaProbe = !(loginPayload.isDSLoginAfterAmIon()) && currentAuthRecord != null
				&& currentAuthRecord.isThemisUserProbe();
		nw.setUserProbSuccess(loggedInViaProbe);

		boolean useApiCredentials = hasApiCredentials(loginPayload);

		LoginSuccessEvent successEvent = new LoginSuccessEvent(
				statusCode, currentAuthRecord.getAuthMethod(),
				loginPayload.getConnectionMode(), nw, loginFailureCodes, useApiCredentials);
		successEvent.setAccumulator(accumulator);
		super.postEvent(successEvent);
	}
	
	
	/**
	 * Stores the GIS logout URL for the SSID in LogOffUrlStore, which is loaded first so the entry
	 * is added to the saved ones; other authenticators are skipped.
	 */
	protected void storeLogOutUrl() {
		AuthInfoEvent loginPayload = (AuthInfoEvent) super.getPayload();
		WifiNetwork nw = (WifiNetwork) loginPayload.getNetwork();
		// A second authenticator is fetched from the factory by the current record's method to
		// read its logout URL.
		AuthController auth = AuthenticatorFactory.getAuthenticator(nw.getCurrentAuthRecord().getAuthMethod(), appContext);
		if (auth instanceof GisAuthenticator) {
			String logoffUrl = ((LogOffUrlProvider) auth).getLogOffURL();
			if (!StringUtils.isNullOrEmpty(logoffUrl)) {
				LogOffUrlStore store = new LogOffUrlStore();
				store.load(appContext);
				store.add(nw.ssid, logoffUrl);
				ConnectionLogger.i(label, "stored logout url to the store successfully");
			} else {
				ConnectionLogger.e(label, "logout URL is null/empty");
			}
		}
	}
}
