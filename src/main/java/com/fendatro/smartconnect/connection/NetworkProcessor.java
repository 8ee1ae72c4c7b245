package com.fendatro.smartconnect.connection;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.PreferenceProfileManager;
import com.fendatro.smartconnect.SmartConnectConfig;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SmcException;
import com.sollevel.ResourceIds;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.conn.failover.FailoverPolicy;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.ActivityDetectionUtil;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.eventbus.EventListener;
import com.sollevel.eventbus.EventManager;
import com.sollevel.eventbus.FinalEvent;
import com.sollevel.events.OMAvailableNetworksEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.network.NetworkCollection;
import com.sollevel.receivers.EventReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for performing the network selection tasks passed to it from
 * the Connection Manager. This class listens for OMAvailableNetworksEvent,
 * including its assessment updates, and then processes networks to select one for
 * AutoConnect.
 *
 */
class NetworkProcessor {
   private static final String TAG = "SMCNetworkProcessor";
   private final Context context;
   private final ConnectionManager connectionManager;
   private final long userSuspendInterval;
   private final long disconnectLagInterval;
   private NetworkCollection networkList;
   private AutoConnectSelector autoConnectManager;
   private NetworksAvailableHandler availableNetworksHandler;
   private ConnectionProgressHandler connectionProgressHandler;
   private ThemisProbeHandler themisProbeHandler;
   private WifiStateHandler wifiStateHandler;
   private boolean wifiEnabled;
   private ScreenEventHandler screenEventHandler;
   private ScreenStateTracker screenStateTracker;
   private PreferenceChangeHandler preferenceChangeHandler;
   private EventListener<FinalEvent> accountListener;
   private SmartConnectConfig activeProfile;
   private PoiHandler poiHandler;
   private boolean connectionIdle = true;
   // Time upto which autoconnect will be suspended
   private long suspendUntil = System.currentTimeMillis();
   private boolean disableAutoConnect = false;
   private ConnectionManager.NetworksAvailableCallback networksListener;

   /**
    * Creates the processor and subscribes to its events.
    * 
    * @param context
    *           the application or service context
    */
   NetworkProcessor(Context context, ConnectionManager connectionManager) {
      this.context = context;
      this.connectionManager = connectionManager;
      // Both intervals come from the resources as seconds and are kept in milliseconds; for
      // example, 30 becomes 30000 ms.
      userSuspendInterval = 1000
            * context.getResources().getInteger(
                  ResourceIds.DimenIds.autoconnect_user_suspend_interval);
      disconnectLagInterval = 1000
            * context
                  .getResources()
                  .getInteger(
                        ResourceIds.DimenIds.autoconnect_disconnect_lag_interval);
      availableNetworksHandler = new NetworksAvailableHandler();
      connectionProgressHandler = new ConnectionProgressHandler();
      themisProbeHandler = new ThemisProbeHandler();
      wifiStateHandler = new WifiStateHandler();
      screenEventHandler = new ScreenEventHandler();
      screenStateTracker = new ScreenStateTracker();
      preferenceChangeHandler = new PreferenceChangeHandler();
      networksListener = null;
      // The account listener and the event subscriptions are set up here and again in start().
      // Calling start() therefore attaches the account listener a second time, while stop()
      // detaches one reference.
      registerAccountListener();
      EventCenter.getInstance().subscribe(OMAvailableNetworksEvent.class,
            availableNetworksHandler);
      EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,
            connectionProgressHandler);
      EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class,
            wifiStateHandler);
      EventCenter.getInstance().subscribe(OMScreenEvent.class, screenEventHandler);
      EventCenter.getInstance().subscribe(OMThemisProbeEvent.class,
            themisProbeHandler);
      EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class,
            preferenceChangeHandler);
   }

   // resume after X msec
   private void suspendFor(long interval) {
      // suspend for X msec
      suspendUntil = System.currentTimeMillis() + interval;
   }

   // reassess connected network
   private void handleAssessment(OMAvailableNetworksEvent omane) {
      /*
       * If the user is connected to a Wifi network and its assessment has a
       * non-empty Themis response, retry the connection.
       */
      ConnectionStatus status = connectionManager.getConnectionState();
      Network2 network = connectionManager.getActiveNetwork();
      // Retrying applies only while the status code is 107 and the active network is Wifi. Only
      // then is networkList replaced by the assessment's list; otherwise the list from the last
      // scan stays in place.
      if (status.getConnectionStatusCode() == 107
            && network != null && network instanceof WifiNetwork) {
         networkList = omane.getNetworkList();
         WifiNetwork activeNetwork = (WifiNetwork) network;
         com.sollevel.conn.wlan.WifiNetwork assessNetwork = networkList.getNetwork(
               activeNetwork.getSsid(), activeNetwork.getSecurity());
         if (assessNetwork != null) {
            if (!assessNetwork.hasEmptyThemisNetworksResponse()) {
               connectionManager
                     .retryConnection(3);
            }
         }
      }
   }

   // wifi enabled. resume autoconnect
   private void handleWifiState(boolean enabled) {
      if (enabled) {
         // clear the history
         if (autoConnectManager != null) {
            autoConnectManager.flushHistory();
         }
         // resume with autoconnect
         suspendAutoConnect(false);
      }
   }

   // load selected profile
   private void loadProfile() {
      try {
         PreferenceProfileManager manager = SolleVel.getSMCPreferenceProfileManager();
         if (manager != null) {
            activeProfile = manager.getActive();
            if (activeProfile != null) {
               if (activeProfile.getIsMotionTrackingEnabled()) {
                  ActivityDetectionUtil.setMovingConfigFlag(activeProfile
                        .getMotionFlag());
               }
               if (activeProfile.getIsWiFiPOIEnable()) {
                  // A new POI handler is created on each profile load that has POI enabled. A
                  // profile without POI clears a handler that already exists.
                  poiHandler = new PoiHandler(context, connectionManager, this);
               } else if (poiHandler != null) {
                  poiHandler.onSuspendState();
                  poiHandler = null;
               }
            }
         }
      } catch (SmcException e) {
         Logger2.error(TAG,
               "Exception in PreferenceProfileChangeReceiver" + e.toString());
      }
   }

   // register account change
   private void registerAccountListener() {
      accountListener = new EventListener<FinalEvent>(FinalEvent.class) {
         @Override
         public void onEvent(FinalEvent event) {
            ConnectionLogger.info(TAG, "account changed");
            disableAutoConnect = false;
            if (autoConnectManager != null) {
               autoConnectManager.refreshCredentials();
            }
         }
      };
      EventManager.getInstance().attachListener(accountListener);
   }

   // class entry point
   void start() {
      // The profile is loaded before the selector is built, so the first scan already sees
      // activeProfile and any POI handler.
      loadProfile();
      registerAccountListener();
      autoConnectManager = new AutoConnectSelector(context, connectionManager,
            screenStateTracker);
      EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class,
            connectionProgressHandler);
      EventCenter.getInstance().subscribe(OMWiFiStateChangeEvent.class,
            wifiStateHandler);
      EventCenter.getInstance().subscribe(OMScreenEvent.class, screenEventHandler);
      EventCenter.getInstance().subscribe(OMThemisProbeEvent.class,
            themisProbeHandler);
      EventCenter.getInstance().subscribe(OMPreferenceProfileChangeEvent.class,
            preferenceChangeHandler);
   }

   // suspend auto connect for user interval
   void suspendAutoConnect(boolean manual) {
      // A manual suspend holds autoconnect for userSuspendInterval. Any other call sets the
      // deadline to now, which ends a running suspension at once.
      suspendFor(manual ? userSuspendInterval : 0);
   }

   /*
    * Checks whether a given network is eligible as a reassessment choice for
    * the currently connected Wifi network. A candidate with the same SSID as
    * the currently connected network is ineligible, and so is every candidate
    * while autoconnect is suspended. Without a connected Wifi network every
    * candidate is eligible.
    */
   boolean isEligibleNetwork(com.sollevel.conn.wlan.WifiNetwork candidate) {
      Network2 activeNetwork = connectionManager.getActiveNetwork();
      if (activeNetwork != null && activeNetwork instanceof WifiNetwork) {
         // Suspension makes every candidate ineligible only while a Wifi network is connected.
         // Without one, candidates stay eligible even during a suspend window.
         boolean suspend = (System.currentTimeMillis() < suspendUntil);
         if (suspend || candidate.isSsidSame(((WifiNetwork) activeNetwork).getSsid())) {
            return false;
         }
         return true;
      }
      return true;

   }

   /**
    * stop() must follow start(), since autoConnectManager is dereferenced without a null check.
    * The networks and preference handlers remain subscribed, and a later scan then aborts with
    * reason 15.
    */
   void stop() {
      // pause auto connect
      autoConnectManager.pauseAutoConnect();
      // stop listening to account updates
      EventManager.getInstance().detachListener(accountListener);
      // unregister receivers
      EventCenter.getInstance().unsubscribe(connectionProgressHandler);
      EventCenter.getInstance().unsubscribe(wifiStateHandler);
      EventCenter.getInstance().unsubscribe(screenEventHandler);
      EventCenter.getInstance().unsubscribe(themisProbeHandler);
      // shutdown
      autoConnectManager.shutdown();
      if (poiHandler != null) {
         poiHandler.onSuspendState();
      }
      autoConnectManager = null;
      poiHandler = null;
   }

   NetworkCollection getNetworkList() {
      return networkList;
   }

   /**
    * Event handler for the list of reachable networks.
    *
    */
   private class NetworksAvailableHandler extends
         EventReceiver<OMAvailableNetworksEvent> {
      private void stopDetection() {
         ActivityDetectionUtil.stopDetection(context);
      }

      private void abortSelection(int reason, boolean stopDetection) {
         if (stopDetection) {
            stopDetection();
         }
         // inform Connection Manager
         connectionManager.broadcastNetworksProcessed(reason);
      }

      @Override
      public void onEvent(OMAvailableNetworksEvent event) {
         // Only a completed scan drives selection. An assessment update is used just to reassess
         // the connected network, and only while autoconnect is enabled; any other update type is
         // dropped.
         if (event.getUpdateType() != OMAvailableNetworksEvent.UpdateType.ScanCompleted) {
            /*
             * Ignore if assessment update type and AutoConnect is not enabled
             */
            if (ConfigManager.getInstance(context).isAutoConnect()
                  && event.getUpdateType() == OMAvailableNetworksEvent.UpdateType.AssessmentUpdate) {
               handleAssessment(event);
            }
            return;
         }
         networkList = event.getNetworkList();
         List<com.sollevel.conn.wlan.WifiNetwork> allNetworks = networkList
               .getAllNetworks();
         // An external listener sees the scan before selection and can consume it by returning
         // true. In that case no abort is broadcast and motion detection keeps running. The
         // networkList null check comes after getAllNetworks has already been called on it, so it
         // guards only the copy loop.
         if (networksListener != null) {
            ArrayList<WifiNetwork> allWifiNetworks = new ArrayList<WifiNetwork>();
            if (networkList != null) {
               for (com.sollevel.conn.wlan.WifiNetwork network : allNetworks) {
                  if (network != null) {
                     allWifiNetworks.add(new WifiNetwork(network));
                  }
               }
            }
            if (networksListener.onNetworksAvailable(allWifiNetworks)) {
               return;
            }
         }
         // A null selector means start() has not run or stop() has run since. Each early exit
         // below broadcasts a reason code so the Connection Manager always learns that this scan
         // was processed.
         if (autoConnectManager == null) {
            // Abort and stop device motion scanning
            abortSelection(15, true);
            Logger2.info(TAG,
                  "SDK is not in Activated state, don't process networks for selection");
            return;
         }
         if (poiHandler != null) {
            // A nonzero POI result is passed on as the abort reason as it stands, and selection
            // stops here.
            int result = poiHandler.autoConnect(allNetworks);
            // Don't proceed to autoconnect unless this is zero.
            if (result != 0) {
               Logger2.debug(
                     TAG,
                     String.format(
                           "NoConnectReasonConstant from Network Selector = %d",
                           result));
               abortSelection(result, true);
               return;
            }
         }
         // Defensive handling to only proceed if we are in a valid state
         if (connectionManager.isConnectionBusy()) {
            Logger2.debug(TAG, "Device is in connecting phase or already connected");
            abortSelection(14,
                  true);
            return;
         }
         // auto connect is not enabled
         if (!(ConfigManager.getInstance(context).isAutoConnect())) {
            Logger2.debug(TAG,
                  "AutoConnect is disabled, don't do any action for selecting the network");
            abortSelection(10,
                  true);
            return;
         }
         // auto connect is suspended
         boolean suspend = (System.currentTimeMillis() < suspendUntil);
         if (suspend) {
            Logger2.debug(TAG,
                  "AutoConnect is suspend because of user interaction");
            abortSelection(4,
                  true);
            return;
         }
         // run the network selector
         int noConnectReason = autoConnectManager.autoConnect(allNetworks,
               activeProfile, disableAutoConnect);
         // A negative result means no abort is broadcast from here. A reason of zero or more is
         // broadcast, but motion detection is left running because the selector may still finish
         // on its own.
         if (noConnectReason > -1) {
            Logger2.debug(
                  TAG,
                  String.format(
                        "NoConnectReasonConstant from Network Selector %d",
                        noConnectReason));
            // don't stop motion detection for async reasons
            abortSelection(noConnectReason, false);
         }
      }
   }

   /**
    * Event handler for connection progress events.
    *
    */
   private class ConnectionProgressHandler extends
         EventReceiver<OMConnectionProgressEvent> {
      /**
       * Sets the flag disableAutoConnect when login failed during failover
       * for user configured (not auto assigned) credentials.
       */

      private void handleLoginFailure(Object extra, boolean isAutoAssignedCredentials) {
         // Disable autoconnect only if login failure is seen during failover
         // skipping
         // if user credentials are already used for failover.
         List<Integer> failoverErrorList = (extra != null && extra instanceof FailoverPolicy) ? ((FailoverPolicy) extra)
               .getFailoverErrorList() : null;
         boolean failoverSkipped = failoverErrorList != null && failoverErrorList.contains(17100);
         if (failoverSkipped && !isAutoAssignedCredentials) {
            ConnectionLogger
                  .info(
                        TAG,
                        "Login failed during failover. Disabling AutoConnect for credential based networks");
            // Will be enabled for explicit login success or account change
            disableAutoConnect = true;
         }

      }

      private boolean isUserInitiated(ConnectionTrigger connectionMode) {
         return (connectionMode == ConnectionTrigger.AUTO_CONN
               || connectionMode == ConnectionTrigger.FORCED_CONN || connectionMode == ConnectionTrigger.USER_CONN);
      }

      @Override
      public void onEvent(OMConnectionProgressEvent event) {
         ConnectionEvent connectionEvent = event.getStatus();
		if (poiHandler != null){
			poiHandler.resetTimer();
		}
         switch (connectionEvent) {

         case LOGIN_FAILED:
			    if (poiHandler != null){
					poiHandler.onConnectionAttempt(event.getNetwork());
			    }

            int statusCode = event.getStatusCode();
					// Status 17100 returns from this case without reaching handleLoginFailure, and
					// so does 21001. Only other status codes go on to the failover check below.
					if (statusCode == 17100) {
			   if (!(UserPreferences.getInstance(context).isAutoAssignedCredentials())){
               Logger2
                     .info(TAG,
                           "Login failed. Disabling AutoConnect for credential based networks");
               // Will be enabled for explicit login success or account
               // change
               disableAutoConnect = true;
            }
         return;
		   }else if(statusCode == 21001) {
           // Only auto-assigned credentials on a user-initiated connection mark the connection
           // idle here. Every other 21001 failure returns and leaves the state as it is.
           if (!UserPreferences.getInstance(context).isAutoAssignedCredentials()
                    || !isUserInitiated(event.getConnectionMode())) {
              return;
           }
           connectionIdle = true;
           return;
         }
           handleLoginFailure(event.getExtras(), UserPreferences.getInstance(context)
                  .isAutoAssignedCredentials());
         return;
         case ASSOCIATION_FAILED:
         case IP_CONFIG_FAILED:
         case CERTIFICATE_EXPIRED:
         case WIFI_KEY_INVALID:
         case CONNECTION_FAILED:

			        if (poiHandler != null){
					   poiHandler.onConnectionAttempt(event.getNetwork());
				   }
        
				     // A failure of a user-initiated connection falls through into DISCONNECTING
				     // and AUTO_DISCONNECT and so marks the connection idle; any other trigger
				     // returns here and leaves connectionIdle unchanged. Adding a case between
				     // this group and DISCONNECTING would break the fall-through.
				     if (isUserInitiated(event.getConnectionMode())) {
					    // intentional fall through
				    }else {
					    return;
				    }
	              case DISCONNECTING:
	                  case AUTO_DISCONNECT:

			        connectionIdle = true;
			        return;
				     case LOGIN_SUCCESS:
				        if (!(UserPreferences.getInstance(context)
                    .isAutoAssignedCredentials())
                   && event.getNetwork() != null
                  && event.getNetwork() instanceof com.sollevel.conn.wlan.WifiNetwork) {
					    com.sollevel.conn.wlan.WifiNetwork wifiNetwork = (com.sollevel.conn.wlan.WifiNetwork) event
					       .getNetwork();
					    // check for the eap type to determine that
					    // user has changed the credentials for their credential
					    // based
					 // network
            if (wifiNetwork.requiresUsernamePassword()) {
					       // Enable further autoconnect when user manually
					       // connects to a credential network
					       disableAutoConnect = false;
					    }
				    }
				     return;
		    case RECEIVED_IP:
			        connectionIdle = false;
			        return;
		    case DISCONNECTED:
			        if (event.getNetwork() == null){
				        return;
			    }
			       if (event.getNetwork() instanceof com.sollevel.conn.wlan.WifiNetwork){

				    com.sollevel.conn.wlan.WifiNetwork wifiNetwork = (com.sollevel.conn.wlan.WifiNetwork) event
				       .getNetwork();

				     // connectionIdle is cleared only by RECEIVED_IP, so a DISCONNECTED event
				     // counts only after an IP was obtained. Idle is restored by a Themis probe,
				     // by DISCONNECTING and AUTO_DISCONNECT, by a user-initiated connection
				     // failure, and by the 21001 branch.
				     if (connectionIdle) {
					    // A disconnect event while idle might be caused due
					    // to any of the possible
					    // internal not-connected states. Avoid acting on
					    // these disconnect events.
					 return;
					    }
				     // A network that is not saved is taken as one the user left by hand, so
				     // autoconnect is held off for the full user interval. A saved network only
				     // gets the shorter disconnect lag, so a lost association is retried soon.
				     if (!connectionManager.hasSavedNetwork(wifiNetwork)) {
					    Logger2.info(TAG,
					       "User initiated native disconnect. Suspending AutoConnect ",
					       wifiNetwork.getSSID());
					    suspendAutoConnect(true);
					    connectionIdle = true;
					    return;
				    }
				       Logger2.info(
				          TAG,
				          "Device has lost association to the network."
				             + " Suspending AutoConnect for a short interval");
				     suspendFor(disconnectLagInterval);
			    }
		        return;
         default:
            return;
         }
      }
   }

   /**
    * Event handler for the start of a Themis probe: of the probe events only STARTED is handled.
    *
    */
   private class ThemisProbeHandler extends
         EventReceiver<OMThemisProbeEvent> {

      @Override
      public void onEvent(OMThemisProbeEvent event) {
         if (event.getCompletionType() != OMThemisProbeEvent.CompletionType.STARTED) {
            return;
         }
         // Presume idle
         connectionIdle = true;
         return;
      }

   }

   /**
    * Event handler for Wifi state changes.
    *
    */
   private class WifiStateHandler extends EventReceiver<OMWiFiStateChangeEvent> {

      @Override
      public void onEvent(OMWiFiStateChangeEvent event) {
         // A null event counts as Wifi enabled, so it still flushes the selector history and ends
         // any suspension.
         int state = (event != null) ? event.getCurrentWiFiState() : WifiManager.WIFI_STATE_ENABLED;
         wifiEnabled = (state == WifiManager.WIFI_STATE_ENABLED);
         handleWifiState(wifiEnabled);
      }
   }

   /**
    * Class responsible for tracking screen state.
    *
    */
   class ScreenStateTracker {
      private long lastChanged;
      private boolean screenOn;
      private final long timeoutMillis;

      ScreenStateTracker() {
         lastChanged = System.currentTimeMillis();
         // The timeout is 2 * 60 * 1000 = 120000 ms.
         timeoutMillis = 2 * 60 * 1000; // 2 mins to turn on
      }

      public void onScreenStateChanged(boolean screenEvent) {
         screenOn = screenEvent;
         lastChanged = System.currentTimeMillis();
         // Only screen-on ends a suspension; screen-off just records the change time.
         if (screenOn) {
            suspendAutoConnect(false);
         }
      }
   }

   /**
    * Event handler for screen on/off event: OMScreenEvent .
    *
    */
   private class ScreenEventHandler extends EventReceiver<OMScreenEvent> {
      @Override
      public void onEvent(OMScreenEvent event) {
         if (event == null)
            return;
         boolean screeOn = event.isScreenOn();
         // Screen events go to the selector only between start() and stop(); events outside that
         // span are dropped.
         if (autoConnectManager != null){
            autoConnectManager.onScreenStateChanged(screeOn);
         }
         return;
      }
   }

   /**
    * Event handler for preference profile change event:
    * OMPreferenceProfileChangeEvent.
    *
    */
   private class PreferenceChangeHandler extends
         EventReceiver<OMPreferenceProfileChangeEvent> {
      @Override
      public void onEvent(OMPreferenceProfileChangeEvent event) {
         Logger2.info(TAG, "Preference profile is changed");
         loadProfile();
      }
   }
}
