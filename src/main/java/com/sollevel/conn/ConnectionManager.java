/*
 * Runs a singleton state machine that takes a Wi-Fi connection from the connect request through IP
 * acquisition, connectivity tests, pre-auth, login and QoE to the connected state, and then
 * through logout and disconnect; it also tracks mobile data (MDS) connect and disconnect. Requests
 * come in from public methods, event-bus listeners and Wi-Fi link notifications. These are queued
 * as Android Messages on ConnectionHandler, which runs on the state machine's looper, and are then
 * posted to the base StateMachine as StateMachineEvents. The transition table maps each event
 * class and source state to a target state. onEvent fills in per-event data and returns a consume
 * flag for each event. The instance must be obtained through getInstance, which runs initialize;
 * Wi-Fi setup finishes later in onProvisionCallback, and shared state includes the connecting
 * network, the connect mode, one pending request slot and the POI mark with its reset timer.
 */
package com.sollevel.conn;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.fendatro.smartconnect.SmartConnectConfig.SpeedTestMode;
import com.fendatro.smartconnect.latency.LatencyTestStats;
import com.fendatro.smartconnect.latency.SpeedTestStats;
import com.sollevel.ResourceIds;
import com.sollevel.accumulator.AccumulatorManager;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthRecord;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.auth.ixvirio.DsRegistrar;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.data.FhisNetwork;
import com.sollevel.auth.gis.CaptchaNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.DsPreferences;
import com.sollevel.config.PolicyUrlMap;
import com.sollevel.config.NetworkListStore;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.config.WifiNetworkRecordList;
import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.conn.cell.CellNetworkInfo;
import com.sollevel.conn.events.AbortThemisProbeEvent;
import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.CancelConnectionEvent;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.ConnectRequestEvent;
import com.sollevel.conn.events.ConnectionFailedEvent;
import com.sollevel.conn.events.DisconnectDoneEvent;
import com.sollevel.conn.events.DisconnectRequestEvent;
import com.sollevel.conn.events.IPAcquiredEvent;
import com.sollevel.conn.events.LinkLocalEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.LoginFailedEvent;
import com.sollevel.conn.events.LoginSuccessEvent;
import com.sollevel.conn.events.LogoutCompleteEvent;
import com.sollevel.conn.events.LogoutEvent;
import com.sollevel.conn.events.MdsConnectedEvent;
import com.sollevel.conn.events.MdsDisconnectedEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAmIonEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.QoECheckEvent;
import com.sollevel.conn.events.StartThemisProbeEvent;
import com.sollevel.conn.events.TestAmIOnEvent;
import com.sollevel.conn.events.WaitForThemisStatusEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.events.WifiDisconnectedEvent;
import com.sollevel.conn.events.WifiDisconnectingEvent;
import com.sollevel.conn.events.WifiTransportRequestEvent;
import com.sollevel.conn.event.AmIOnEntriesEvent;
import com.sollevel.conn.event.CredentialsEvent;
import com.sollevel.conn.event.DisableNetworkEvent;
import com.sollevel.conn.event.ClientAddressEvent;
import com.sollevel.conn.event.AuthInfoEvent;
import com.sollevel.conn.event.LoginResultEvent;
import com.sollevel.conn.event.AmIOnProbeResultEvent;
import com.sollevel.conn.event.PreAuthResultEvent;
import com.sollevel.conn.event.AmIOnUrlListEvent;
import com.sollevel.conn.event.ConnectivityLostEvent;
import com.sollevel.conn.event.AssociationFailureEvent;
import com.sollevel.conn.states.AmIOnFailedState;
import com.sollevel.conn.states.ConnectingState;
import com.sollevel.conn.states.ConnectionFailedState;
import com.sollevel.conn.states.FinalState;
import com.sollevel.conn.states.HumanVerifyState;
import com.sollevel.conn.states.IPAcquiredState;
import com.sollevel.conn.states.IdleState;
import com.sollevel.conn.states.LinkLocalState;
import com.sollevel.conn.states.LoggingInState;
import com.sollevel.conn.states.LoggingOutState;
import com.sollevel.conn.states.LoginFailedState;
import com.sollevel.conn.states.LoginSuccessState;
import com.sollevel.conn.states.LogoutDoneState;
import com.sollevel.conn.states.MdsConnectedState;
import com.sollevel.conn.states.WifiDisconnectedState;
import com.sollevel.conn.states.WifiDisconnectingState;
import com.sollevel.conn.states.WifiTransportRequestState;
import com.sollevel.conn.states.MdsDisconnectedState;
import com.sollevel.conn.states.NetworkRequestBlockedState;
import com.sollevel.conn.states.PreAmIonState;
import com.sollevel.conn.states.PreAuthState;
import com.sollevel.conn.states.QoeCheckState;
import com.sollevel.conn.states.TestAmIOnState;
import com.sollevel.conn.states.ThemisProbingState;
import com.sollevel.conn.states.WaitForThemisStatusState;
import com.sollevel.conn.states.WalledGardenState;
import com.sollevel.conn.states.WifiConnectedState;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.util.LazySsidManager;
import com.sollevel.conn.util.NetLocationHelper;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.DhcpInfo2;
import com.sollevel.conn.wlan.WifiConnectionInfo;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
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
import com.sollevel.conn.wlan.payload.WifiNetworkPayload;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.DozeUtil;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.device.TimeUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.eventbus.EventManager;
import com.sollevel.eventbus.PlainEvent;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMConnectionEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMIgnoreConnectEvent;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.lifecycle.AppForeground;
import com.sollevel.lifecycle.AppForegroundListener;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.network.NetworkService;
import com.sollevel.notify.AcaMigrationCallback;
import com.sollevel.osplugin.OSUtil;
import com.sollevel.policy.AutoRedirectPolicy;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.policy.TimeoutPolicy;
import com.sollevel.activation.ProvisionManager.ProvisionResult;
import com.sollevel.activation.ProvisionManager.ProvisionState;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.receivers.ProvisionReceiver;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.device.NamedThread;
import com.sollevel.credentials.AppState;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectFailure;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.CaptivePortalState;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.credentials.ConnectivityState;
import com.sollevel.usage.UsageHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Connection state machine that also receives raw Wi-Fi link notifications from WifiStateMachine
 * and provisioning results from ProvisionReceiver. Both are turned into state machine events on
 * ConnectionHandler.
 */
public class ConnectionManager extends  StateMachine
implements WifiStateMachine.WifiNotificationListener, ProvisionReceiver.ProvisionCallback {
	
	// guards the POI reset timer
	private static final Object sTimerLock = new Object();
	/**
	 * Set once by getInstance and returned on every later call.
	 */
	private static ConnectionManager sInstance;
	/**
	 * Network of the connect attempt in progress, shared across the instance. getInstance sets it
	 * to an empty placeholder, and onConnectRequest, onLinkConnecting, handlePreConnect and
	 * startConnection replace it. cancelConnectionAttempt and toString read it.
	 */
	private static WifiNetwork sConnectingNetwork;
	
	/**
	 * Created in initialize on the state machine's looper; it handles message codes 4 to 7 and
	 * ignores 2, 3 and 8.
	 */
	private ConnectionHandler connectionHandler;	
	/**
	 * Replaced for each pre-connect request (message 5), so the credentials used by later connect,
	 * pre-auth and save calls follow the most recent request.
	 */
	private CredentialsProvider credentialProvider;
	/**
	 * Created in initialize with this instance as its notification listener; it is set up with
	 * context and suspend flag only on the first successful provisioning.
	 */
	private WifiStateMachine wifiStateMachine;
	/**
	 * Supplies the session id, client id and encoded counter; it is unregistered on suspend and
	 * registered again on resume.
	 */
	private SessionIdManager sessionManager;
	/**
	 * Registered in initialize with this instance as callback, so provisioning results reach
	 * onProvisionCallback.
	 */
	private ProvisionReceiver wifiReceiverRegistry;
	/**
	 * Created only on the first successful provisioning while not suspended; onSuspendState
	 * unregisters it and clears it.
	 */
	private LazySsidManager connectivityReceiver;
	/**
	 * Same lifecycle as connectivityReceiver: created after provisioning when not suspended,
	 * unregistered and cleared on suspend.
	 */
	private NetLocationHelper visibilityReceiver;
	/**
	 * Attached to each PreAuthEvent in onPreAuth; it stays null until setNotificationsCallback is
	 * called.
	 */
	private AcaMigrationCallback notificationsCallback;
	/**
	 * Optional. While null, both QoE checks return QoeResult.NONE and getSpeedTestMode returns
	 * SpeedTestMode.NONE.
	 */
	private QoeHandler qoeHandler;
	private ConnectionSwitchHandler connectionSwitchHandler;
	/**
	 * Timer that clears poiMark; poiTimer and poiTimerTask are set and cleared together under
	 * sTimerLock.
	 */
	private Timer poiTimer;
	private PoiResetTask poiTimerTask;

	
	/**
	 * Pseudo-state used as the source of transitions that apply from any state, such as connect,
	 * disconnect, cancel and Wi-Fi disconnected.
	 */
	private AnyState stateMachineInitial;
	private IdleState idleState;
	private ConnectingState connectingState;
	private ConnectionFailedState connectionFailedState;
	private IPAcquiredState ipAcquiredState;
	private WifiTransportRequestState transportState;
	private TestAmIOnState amIOnState;
	private AmIOnFailedState amIOnFailedState;
	private PreAuthState preAuthState;
	private WaitForThemisStatusState waitForThemisStatusState;
	private ThemisProbingState themisProbeState;
	private WalledGardenState walledGardenState;
	private LoggingInState loggingInState;
	private LoggingOutState loggingOutState;
	private LogoutDoneState logoutCompleteState;
	private LoginSuccessState loginSuccessState;
	private LoginFailedState loginFailedState;
	private QoeCheckState qoeCheckState;
	private WifiConnectedState wifiConnectedState;
	private FinalState finalState;
	private PreAmIonState preAmIOnState;
	private WifiDisconnectingState disconnectingState;
	private WifiDisconnectedState disconnectDoneState;
	private MdsConnectedState mdsConnectedState;
	private MdsDisconnectedState mdsDisconnectState;
	private NetworkRequestBlockedState suspendedAccessState;
	private LinkLocalState linkLocalState;
	private HumanVerifyState captchaState;
	
	/**
	 * Set by onIpAcquired or from a pending request's flag in initiatePendingConnection.
	 * broadcastPoiUpdateEvent consumes it once, and onWifiDisconnected clears it.
	 */
	private boolean createPoiOnConnect;
	// true while the client is in the suspended app state
	private boolean suspended = false;
	/** stores the current state of connection.
	 * This should have a short lifetime and should only be used in performing some state based actions and discarded,
	 * calling getConnectMode() should be considered as a safer alternative!
	 * 
	 * Job of this state is to track the connect mode,
	 * 1. when the state machine is in idle state, connect mode must be set as uninitialized
	 * 2. When state machine is not idle, then it's user, auto, forced or external connect
	 */
	private ConnectionTrigger connectMode = ConnectionTrigger.UNINITIALIZED;
	
	/**
	 * True from the moment a pre-connect request is broadcast (message 5) until the connection
	 * starts, is cancelled, is ignored or the client suspends.
	 */
	private boolean preConnectPhase=false;
	/**
	 * Records whether the app was in the foreground when the current connection began;
	 * onWifiDisconnected resets it.
	 */
	private AppVisibilityTracker appVisibilityTracker;
	/**
	 * Refreshed on each TestAmIOnEvent; it starts at construction time.
	 */
	private Date lastAmIOnTestTime;
	/**
	 * Refreshed when a connection starts and on every LinkConnectingEvent.
	 */
	private Date lastConnectTime;

	/**
	 * Holds at most one queued request. Each addToPendingQueue call replaces the previous one, and
	 * initiatePendingConnection or a direct connect in handlePreConnect clears it.
	 */
	private ConnectionRequest pendingConnection = null;
	
	/**
	 * Set after the first successful provisioning so that one-time Wi-Fi setup runs once;
	 * onResumeState clears it so the next provisioning runs that setup again.
	 */
	private boolean initialized = false;
	/**
	 * Connectivity test entries from ConfigManager. They are refreshed on each successful
	 * provisioning and attached to every LoginEvent.
	 */
	private ArrayList<AmIOnEntry> amIOnList = new ArrayList<>();
	/**
	 * Read by updateWifiScanLock: true holds the Wi-Fi scan lock, false releases it.
	 */
	private boolean                 forceAutoConnectDir = false;
	/**
	 * The three ISEEL values stay empty until provisioning succeeds; onLogin copies them into each
	 * LoginEvent.
	 */
	private String                  iseelPublicKey = "";
	private String                  iseelKeyVersion = "";
	private String                  iseelAlgorithm = "";
	private String                  profileId = "";
	private CaptchaNotification captchaNotification = null;

	private static final String TAG = "OM.ConnectionManagerSM";
	/**
	 * Source of the active CompositeAccumulator that is attached to most posted events and
	 * broadcasts.
	 */
	private ConnectionAccumulatorHelper accumulatorManager;
	
	/**
	 * Tracks whether the app is in the foreground or background
	 */
	private AppVisibilityEventListener        appVisibilityListener;
	/**
	 * The ignore, login and authenticator listeners are subscribed only while not suspended. The
	 * proceed, visibility and connectivity listeners stay subscribed for the life of the instance.
	 */
	private ProceedConnectEventListener proceedConnectListener;
	private IgnoreConnectEventListener ignoreConnectListener;
	private LoginEventListener loginListener;
	private AuthenticatorEventListener authenticatorListener;
	private ConnectivityEventListener connectivityListener;
	/**
	 * Set when a qualifying auto connection drops. onIpAcquired uses it once and clears it, or
	 * PoiResetTask clears it after the timer delay.
	 */
	private PoiMark poiMark = null;

	private ConnectionManager(Context context) {
		// The same TAG string is passed for both base-class name arguments.
		super(context,TAG,TAG);
		
		// The constructor only builds helpers and listeners; starting the machine, the handler and
		// the subscriptions happen in initialize, which getInstance calls right after
		// construction.
		accumulatorManager      = ConnectionAccumulatorHelper.getInstance(context);
		appVisibilityTracker    = new AppVisibilityTracker();
        lastAmIOnTestTime       = new Date();
        lastConnectTime         = new Date();
        
		appVisibilityListener       = new AppVisibilityEventListener();
        proceedConnectListener      = new ProceedConnectEventListener();
        ignoreConnectListener       = new IgnoreConnectEventListener();
        authenticatorListener       = new AuthenticatorEventListener();
        connectivityListener        = new ConnectivityEventListener();
        loginListener               = new LoginEventListener();
        
        ClientSettings settings 	= ClientSettings.getInstance(context);
        //if the client is in suspended state, it does not proceed any further operation
		if (settings.getAppActivatedState() == 3) {
        	//if the client is in suspended state mode, set the status to be suspended
        	suspended = true;
        } 
		Logger2.i(TAG, String.format("constructor %d",  this.hashCode()));
	}

	/** 
	 * @return singleton instance of ConnectionManager
	 */
	public static ConnectionManager getInstance(Context context) {
		// The context is used only on the first call; every later call returns the existing
		// instance and ignores its argument.
		if (sInstance == null) {
			Logger2.i(TAG, "Created a new instance of Connection Manager");
			sInstance = new ConnectionManager(context);
			// initialize runs before the placeholder connecting network is assigned. The
			// placeholder gives cancelConnectionAttempt and toString a non-null network before any
			// connect request arrives.
			sInstance.initialize();
			sConnectingNetwork = new WifiNetwork();
		}

		return sInstance;			
	}

	private void initialize() {
		Logger2.i(TAG, "initialize: ", super.toString());
		// Obtaining ConfigManager here sets it up with this context before any provisioning or
		// connection code reads configuration from it.
		ConfigManager.getInstance(mContext);
		sessionManager = new SessionIdManager(mContext);
		wifiStateMachine = new WifiStateMachine(mContext, this);
		// The handler is built only after the base machine is started, and it uses getLooper(), so
		// every message it handles runs on the state machine's looper, in order.
		super.start();
		connectionHandler = new ConnectionHandler(getLooper());
		credentialProvider = new CredentialsProvider(mContext);
		wifiReceiverRegistry = new ProvisionReceiver();
		wifiReceiverRegistry.register(this);

		EventCenter ec = EventCenter.getInstance();
		ec.subscribe(AppVisibilityEvent.class, appVisibilityListener);
		ec.subscribe(OMConnectivityEvent.class, connectivityListener);
		ec.subscribe(OMProceedConnectEvent.class, proceedConnectListener);
		// The same three subscriptions are made later by onResumeState when the client leaves the
		// suspended state.
		if (!suspended) {
			ec.subscribe(OMIgnoreConnectEvent.class, ignoreConnectListener);
			ec.subscribe(OMLoginEvent.class, loginListener);
			ec.subscribe(OMAuthenticatorEvent.class, authenticatorListener);
		}
	}

	/**
	 * Does nothing when no timer exists. Clearing the task reference before cancelling lets
	 * startPoiTimer create a fresh timer afterwards.
	 */
	void cancelPoiTimer() {
		synchronized (sTimerLock) {
			if (poiTimer != null) {
				poiTimerTask = null;
				poiTimer.cancel();
				poiTimer.purge();
				poiTimer = null;
			}
		}
	}

	// starts the timer that clears the POI mark, unless one is still pending
	private void startPoiTimer() {
		// While a task exists and has not fired, the running countdown is kept. A second mark
		// within the window therefore does not extend it, and the mark expires 60000 ms after the
		// first one.
		if (poiTimerTask != null && poiTimerTask.isPoiMarkActive()) {
			return;
		}
		// Cancelling first keeps at most one POI timer alive.
		cancelPoiTimer();
		synchronized (sTimerLock) {
			poiTimer = new Timer();
			poiTimerTask = new PoiResetTask();
			// 60000 ms is one minute; PoiResetTask then clears poiMark on the timer's own thread.
			poiTimer.schedule(poiTimerTask, 60000L);
		}
	}

	public void broadcastPoiUpdateEvent(WifiNetwork wifiNetwork) {
		// It will create POI only if we were connected on wifi and marked a connection attempt for POI.
		if (createPoiOnConnect) {
			Logger2.i(TAG, "Creating geofence for ", wifiNetwork.getSSID());
			OMPoiUpdateEvent event = new OMPoiUpdateEvent(wifiNetwork);
			EventCenter.getInstance().broadcast(event);
			createPoiOnConnect = false;
		}
	}

	public boolean canRetryConnection() {
		// With no active network there is nothing to retry, so the answer is false whatever the
		// current state.
		WifiNetwork network = getActiveNetwork();
		if (network == null) {
			return false;
		}
		
		// always try retry if amIOn fails or if we are trying to login /associated to an iPass network and not draining battery because of it.
		if (isAmIOnFailed() || (isInGisState() && DozeUtil.isInteractive(mContext)) || (network.supportsAuthentication() && (isWifiRequiresLogin() || isAssociated() || isLoginFailedState()))) {
			// only internet blocked and valid iPass network can be retried
			return !network.isFalsePostiveNetwork() && !network.isBlackListedInPreAuth();
		}
		
		return false;
	}
	
	// this method checks if mds is connected, if it is connected, it will return TRUE and generate an event, 
	// if not connected, it will return false
	public boolean checkAndNotifyMDSConnection(){
		// Returns true only when it found mobile data and posted an MdsConnectedEvent; a missing
		// service, no active network or a non-mobile type all give false.
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// If the ConnectivityService is not available, just return;  can't do much else here.
		if(cm == null){
			return false;
		}
		// getActiveNetworkInfo gives null when the OS has no active network, which leads to false.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null) {
			Logger2.i(TAG, "currently active NetworkInfo from OS:", netInfo);
			String type = OSUtil.getNetworkType(netInfo.getType());
			if (NetworkUtil.isMobileType(type)) {
				// Posts MdsConnectedEvent, which moves idle to mdsConnectedState, and also starts
				// DS registration if it is not yet valid.
				handleMdsConnected(type);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks the QoE of a latency test result with the registered QoE handler.
	 * @param latencyStats - the latency test stats.
	 */
	public QoeResult checkQoEofConnection(LatencyTestStats latencyStats) {
		if(qoeHandler != null){
			return qoeHandler.checkQoEofConnection(latencyStats);
		}
		Logger2.i(TAG, "Checking QoE Handler is not registered");						
		return QoeResult.NONE;
	}
	
	/**
	 * Checks the QoE of a speed test result with the registered QoE handler.
	 * @param speedStats - the speed test stats.
	 */
	public QoeResult checkQoEofConnection(SpeedTestStats speedStats) {
		if(qoeHandler != null){
			return qoeHandler.checkQoEofConnection(speedStats);
		}
		Logger2.i(TAG, "Checking QoE Handler is not registered");						
		return QoeResult.NONE;
	}
	
	public void connectionAttemptRejected() {
		// Cancels without disabling the network; it is used when a login is ignored and when a new
		// request arrives during a connect.
		cancelConnectionAttempt(false);
	}

	@Override
	protected void createStates() {
		// initializeTransitionTable refers to every field assigned here, so these states must
		// exist before the table is built.
		stateMachineInitial = new AnyState(this);
		idleState = new IdleState(this);
		connectingState = new ConnectingState(this);			
		connectionFailedState = new ConnectionFailedState(this);
		ipAcquiredState = new IPAcquiredState(this);
		amIOnState = new TestAmIOnState(this);
		transportState = new WifiTransportRequestState(this);
		amIOnFailedState = new AmIOnFailedState(this);
		preAuthState = new PreAuthState(this);
		waitForThemisStatusState = new WaitForThemisStatusState(this);
		themisProbeState = new ThemisProbingState(this);
		loggingInState = new LoggingInState(this);
		loginSuccessState = new LoginSuccessState(this);
		qoeCheckState = new QoeCheckState(this);
		wifiConnectedState = new WifiConnectedState(this);
		walledGardenState = new WalledGardenState(this);
		linkLocalState = new LinkLocalState(this);
		loggingOutState = new LoggingOutState(this);
		logoutCompleteState = new LogoutDoneState(this);
		loginFailedState = new LoginFailedState(this);
		preAmIOnState = new PreAmIonState(this);	
        captchaState = new HumanVerifyState(this);
		suspendedAccessState = new NetworkRequestBlockedState(this);		
		disconnectingState = new WifiDisconnectingState(this);
		disconnectDoneState = new WifiDisconnectedState(this);
		mdsConnectedState = new MdsConnectedState(this);
		mdsDisconnectState = new MdsDisconnectedState(this);
	}	

	public boolean delete(WifiNetwork network, boolean remove) {
		Logger2.i(TAG, "delete: "+  network.ssid);
		// The remove flag is passed to WifiStateMachine as given.
		return wifiStateMachine.delete(network,remove);
	}
	
	public void disconnect(WifiNetwork network) {
		// Disconnects without disabling the network.
		disconnect(network,false);
	}
	
    public void disconnect(WifiNetwork network, boolean disable) {
    	synchronized (this) {
			Logger2.i(TAG, "disconnect called for ", network.ssid);			
			// Posts DisconnectRequestEvent, which the any-state transition sends to
			// disconnectingState; onDisconnectRequest consumes it only when the machine is neither
			// idle nor MDS-connected.
			DisconnectRequestEvent event = new DisconnectRequestEvent(getConnectMode(),network);
			event.setDisableNetwork(disable);
			// Uses the accumulator active at request time, so the disconnect is logged with the
			// connection it ends.
			event.setAccumulator(ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator());
			postEvent(event);
		}
    }
    
	public boolean disconnect(SwitchType switchType, boolean promotePString, Object data) {
        // Disconnects without disabling the network.
        return disconnect(switchType,promotePString,false,data);
    }
    
    public boolean disconnect(SwitchType switchType, boolean promotePString, boolean disable, Object data) {    	
		synchronized (this) {
			Logger2.i(TAG, "disconnect called with ", switchType.toString());

			// Returns false with no active network. Otherwise it always returns true once the
			// broadcast, accumulator entry and record are done, whichever branch below runs.
			WifiNetwork network = getActiveNetwork();
			
			if(network == null) {
				Logger2.e(TAG, "no active network to disconnect!!");			
				return false;
			}

			// promotePString chooses how the disconnect is reported: true broadcasts
			// AUTO_DISCONNECT and false broadcasts USER_DISCONNECT.
			broadcastConnectionStateDefault(promotePString ? ConnectionEvent.AUTO_DISCONNECT : ConnectionEvent.USER_DISCONNECT, network,data);

			CompositeAccumulator acc = ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator();
			
			if (acc != null) {
				acc.addLeafAccumulator(new LeafAccumulator("DisconnectStartTime",
						TimeUtils.getCurrentTime()));
			}
			
			recordConnection(network,switchType,data);
			
			// Connected networks are logged out first; walled garden networks have no session to
			// end, so they disconnect directly; any other state is treated as a connect in
			// progress and is cancelled.
			if (isWifiConnected()) {
				Logger2.i(TAG, "Will try logout and then issue disconnect");
				handleLogout(network,disable);                
			} else if (isWifiRequiresLogin()){
				Logger2.i(TAG, "connected network is behind gateway, issuing disconnect");
				disconnect(network,disable);
			} else {
				Logger2.i(TAG, "connection is in progress, cancelling connection attempt.");
				cancelConnectionAttempt(disable);
			}
			
			return true;
		}
    }
    
    public final void evaluate(boolean vetoed) {
		// notify transport listener eval complete
		NetworkTransport tr = NetworkTransport.getInstance(mContext);
		if(tr != null) {
			tr.evaluate(vetoed);
		}
	}

	public WifiConfiguration findWifiConfiguration(WifiNetwork network) {
		return wifiStateMachine.findWifiConfiguration(network);
	}

	public WifiNetwork getActiveNetwork() {
		// this should return the latest connecting or connected network
		return NetworkService.getInstance(mContext).getActiveNetwork();
	}

	private AuthMethod getActiveAccessType() {
		// Unknown is returned when no network is active.
		WifiNetwork network = getActiveNetwork();
		if (network != null) {
			return network.getAccessType();
		}
		return AuthMethod.Unknown;
	}

	public boolean getAuthCreds(AuthRecord authRecord, String id, Credentials creds,
                                Map<String, String> acceptedIds, String dialerId,
                                String dialerCounter, String iseelKeyAlgorithms) {

        // The session-derived dialer id and counter are passed to the auth record together with
        // the caller's own dialerId and dialerCounter arguments.
        String did = getDialerId();
        String dc = getDialerCounter();

        return authRecord.getAuthCreds(mContext,id, did, dc,  creds, acceptedIds, dialerId, dialerCounter, iseelKeyAlgorithms);
    }	

	public ConnectionTrigger getConnectMode() {
		synchronized (this) {
			com.sollevel.statemachine.State currState = getCurrentState();
			ConnectionTrigger mode;
			
			// Idle always reads as UNINITIALIZED and themis probing always reads as THEMIS_PROBE,
			// whatever connectMode holds. For example, connectMode AUTO_CONN while idle gives
			// UNINITIALIZED, and handleWifiLinkEvent treats that as an inherited OS connection.
			if (currState == idleState) {
				mode = ConnectionTrigger.UNINITIALIZED;
			} else if(currState == themisProbeState){
				mode = ConnectionTrigger.THEMIS_PROBE;
			} else {
				mode = connectMode;
			}
			
			Logger2.v(TAG, "connect_mode:", mode,currState.getName());
			
			return mode;
		}
	}

	public String getCurrentSessionId() {
		return sessionManager.getSessionId();
	}

    public String getDialerCounter() {
        return sessionManager.getEncodedCounter();
    }

    public String getDialerId() {
        return sessionManager.getClientId();
    }

    @Override
	public com.sollevel.statemachine.State getFinalState() {
		return finalState;
	}

    public String getISEELAlgorithm() {
        return iseelAlgorithm;
    }

    public String getISEELKeyVersion() {
        return iseelKeyVersion;
    }

    public String getISEELPublicKey() {
        return iseelPublicKey;
    }

	@Override
	public com.sollevel.statemachine.State getInitialState() {
		// The machine starts in idle, where getConnectMode reports UNINITIALIZED.
		return idleState;
	}
    
	public int getSignalLevel(int rssi) {
		// Maps the RSSI to one of 4 signal levels.
		return wifiStateMachine.calculateSignalLevel(rssi,4);
	}

	public SpeedTestMode getSpeedTestMode() {
		if(qoeHandler != null){
			return qoeHandler.getSpeedTestMode();
		}
		Logger2.i(TAG, "Check QoE handler is null, will not perform Test");
		return SpeedTestMode.NONE;
	}
	
	public WifiConnectionInfo getWifiConnectionInfo() {
		try {
			// Any exception from the Wi-Fi layer is logged and turned into a null result.
			return wifiStateMachine.getConnectionInfo();
		} catch (Exception e) {
		    Logger2.e(TAG, e.getMessage());
		}
		return null;
	}

	public final WifiStateMachine getWifiSM() {
		return wifiStateMachine;
	}

	public String incrementSessionId(AuthRecord rec) {
		// Advances the session id through SessionIdManager for the given auth record; retryAmIOn
		// uses it before each retry.
		return sessionManager.updateSessionId(rec);
	}

    @Override
	protected void initializeTransitionTable() {
		// these transitions dictate the flow of events through the connection states

		// allowable transition events from any state
		addTransition(ConnectRequestEvent.class,  stateMachineInitial, connectingState);
		addTransition(DisconnectRequestEvent.class,  stateMachineInitial, disconnectingState);
		addTransition(CancelConnectionEvent.class, stateMachineInitial, disconnectingState);
		addTransition(WifiDisconnectedEvent.class,stateMachineInitial,disconnectDoneState);

		addTransition(LinkConnectingEvent.class, idleState, connectingState);
		addTransition(LinkConnectingEvent.class, mdsConnectedState, connectingState);
		addTransition(ConnectionFailedEvent.class, connectingState, connectionFailedState);
		// IP acquired while idle means a connection this client did not start; handleWifiLinkEvent
		// sets OS_CONN for it.
		addTransition(IPAcquiredEvent.class, idleState, ipAcquiredState);
		addTransition(MdsConnectedEvent.class, idleState, mdsConnectedState);
		addTransition(LinkConnectingEvent.class, connectingState, connectingState);
		addTransition(LinkLocalEvent.class, connectingState, linkLocalState);
		addTransition(IPAcquiredEvent.class, mdsConnectedState, ipAcquiredState);
		addTransition(IPAcquiredEvent.class, connectingState, ipAcquiredState);
		// After IP acquisition the flow goes either through a transport request or straight to the
		// pre-connectivity-test state.
		addTransition(WifiTransportRequestEvent.class, ipAcquiredState, transportState);
		addTransition(PreAmIonEvent.class, ipAcquiredState, preAmIOnState);
		addTransition(AmIOnFailureEvent.class, amIOnState, amIOnFailedState);
		//AmION state machine
		addTransition(PreAmIonEvent.class, ipAcquiredState, preAmIOnState);
		addTransition(PreAmIonEvent.class, transportState, preAmIOnState);
		// From the pre-test state the flow branches to walled garden, to the connectivity test, or
		// to suspended access.
		addTransition(WalledGardenEvent.class, preAmIOnState, walledGardenState);
		addTransition(TestAmIOnEvent.class, preAmIOnState, amIOnState);
		addTransition(NetworkAccessSuspendedEvent.class, preAmIOnState, suspendedAccessState);
		addTransition(PreAmIonEvent.class, suspendedAccessState, preAmIOnState);
		addTransition(NetworkAccessSuspendedEvent.class, amIOnState, suspendedAccessState);
		addTransition(NetworkAccessSuspendedEvent.class, walledGardenState, suspendedAccessState);
		addTransition(TestAmIOnEvent.class, suspendedAccessState, amIOnState);
		addTransition(PreAmIonEvent.class, amIOnFailedState, preAmIOnState);
		addTransition(PreAmIonEvent.class, loginFailedState, preAmIOnState);


		//connect during amion state
		addTransition(PreAmIonEvent.class, amIOnFailedState, preAmIOnState);
		addTransition(PreAmIonEvent.class, walledGardenState, preAmIOnState);
		// A new link connecting after a failed connectivity test restarts the connect flow in the
		// same machine.
		addTransition(LinkConnectingEvent.class, amIOnFailedState, connectingState);
		addTransition(WifiConnectedEvent.class, amIOnFailedState, wifiConnectedState);
		addTransition(PreAmIonEvent.class, loginFailedState, preAmIOnState);

		//login transitions
		addTransition(PreAuthEvent.class, amIOnState, preAuthState);
		addTransition(ConnectionFailedEvent.class, preAuthState, connectionFailedState);
		addTransition(WifiConnectedEvent.class, amIOnState, wifiConnectedState);
		addTransition(WaitForThemisStatusEvent.class, preAuthState, waitForThemisStatusState);
		addTransition(CaptchaLaunchEvent.class, waitForThemisStatusState, captchaState);
		addTransition(LoginEvent.class, waitForThemisStatusState, loggingInState);
		addTransition(LoginEvent.class, captchaState, loggingInState);
		addTransition(WalledGardenEvent.class, waitForThemisStatusState, walledGardenState);
		addTransition(LoginSuccessEvent.class, loggingInState, loginSuccessState);
		addTransition(ConnectionFailedEvent.class, loggingInState, connectionFailedState);
		addTransition(WifiConnectedEvent.class, loginSuccessState, wifiConnectedState); //no qoe required
		addTransition(QoECheckEvent.class, loginSuccessState, qoeCheckState);
		addTransition(WifiConnectedEvent.class, qoeCheckState, wifiConnectedState);
		addTransition(WalledGardenEvent.class, amIOnState, walledGardenState);		
		addTransition(WalledGardenEvent.class, loggingInState, walledGardenState);	

		//transitions due to amion testing of wifi connected state
		addTransition(WalledGardenEvent.class, preAuthState, walledGardenState);
		addTransition(WalledGardenEvent.class, connectionFailedState,walledGardenState);
		// A connected network can fall back to walled garden when a later connectivity test fails
		// (see AmIOnCallback).
		addTransition(WalledGardenEvent.class, wifiConnectedState,walledGardenState);
		addTransition(PreAmIonEvent.class, walledGardenState, preAmIOnState);
		addTransition(WifiConnectedEvent.class, walledGardenState, wifiConnectedState);
		addTransition(WifiConnectedEvent.class, loginFailedState,wifiConnectedState);
		addTransition(PreAmIonEvent.class, wifiConnectedState, preAmIOnState);

		//logout state
		addTransition(LogoutEvent.class, wifiConnectedState, loggingOutState);
		addTransition(LogoutCompleteEvent.class, loggingOutState, logoutCompleteState);
		addTransition(WifiDisconnectingEvent.class, logoutCompleteState, disconnectingState);
		addTransition(MdsDisconnectedEvent.class, mdsConnectedState, mdsDisconnectState);

		//transition to states moving to idle state
		addTransition(DisconnectDoneEvent.class, mdsDisconnectState, idleState);
		addTransition(DisconnectDoneEvent.class, disconnectDoneState, idleState);
		addTransition(DisconnectDoneEvent.class, connectionFailedState, idleState);


		//transition to and from Themis Probing State
		addTransition(StartThemisProbeEvent.class,idleState, themisProbeState);
		// Incase of Themis probe failure we get ConnectionFailedEvent
		addTransition(ConnectionFailedEvent.class,themisProbeState,idleState);
		addTransition(AbortThemisProbeEvent.class, themisProbeState, idleState);
        addTransition(LoginFailedEvent.class, loggingInState, loginFailedState);
        addTransition(LoginFailedEvent.class, captchaState, loginFailedState);

		//handle post connect ONLY for Lollipop and above
		if(DeviceIdentity.getAndroidSdkVersion() >= android.os.Build.VERSION_CODES.LOLLIPOP)
			addTransition(StartThemisProbeEvent.class,mdsConnectedState, themisProbeState);
		
		
		// transitions for timeout handling
		setStateTimeout(disconnectingState, 4);
		setStateTimeout(waitForThemisStatusState, 10);
        setStateTimeout(captchaState, 300);
	}
	
	public boolean initiateConnection(ConnectionTrigger mode, WifiNetwork network) {
		synchronized (this) {
			// Hands the request to the handler as message 5 and returns whether it was queued; the
			// pre-connect work runs later on the handler thread.
			Message m = Message.obtain(connectionHandler, 5, new PendingConnectRequest(network,mode));
			return connectionHandler.sendMessage(m);
		}
	}
	
	public boolean initiatePendingConnection() {
		// The slot is cleared whenever a request was queued, even when its network is null, and
		// then true is returned.
		if (pendingConnection != null) {
			// if a network is queued and enabled, raise event to start connect attempt
			WifiNetwork network = pendingConnection.getNetwork();
			if (network != null) {
				Logger2.i(TAG,"initiating ", pendingConnection.toString());
				ConnectionTrigger mode = pendingConnection.getConnectionMode();
				// Copies the third argument given to addToPendingQueue into createPoiOnConnect, so
				// that flag follows the request into its connection.
				createPoiOnConnect = pendingConnection.shouldCreateGeofence();
				// The broadcast is picked up by ProceedConnectEventListener, which sends message 6
				// and so re-enters handlePreConnect on the handler thread.
				EventCenter.getInstance().broadcast(new OMProceedConnectEvent(network, mode));
			}
			
			pendingConnection = null;
			return true;
		}
		
		Logger2.i(TAG,"no pending connection requests to process");
		return false;
	}

	public boolean isAmIOnFailed() {
		return getCurrentState() == amIOnFailedState;
	}

	
	public boolean isAssociated() {
		return wifiStateMachine.isAssociated();		
	}
	
	public boolean isAutoConnectEnabled() {
		return credentialProvider.isAutoConnectEnabled();
	}

	public boolean isClientInitiatedConnection() {
		// Counts AUTO_CONN, USER_CONN and FORCED_CONN as client-started. OS_CONN, THEMIS_PROBE and
		// UNINITIALIZED (idle) are not.
		ConnectionTrigger mode = getConnectMode();
		return (mode == ConnectionTrigger.AUTO_CONN || mode == ConnectionTrigger.USER_CONN || mode == ConnectionTrigger.FORCED_CONN);
	}
	
	public boolean isConnectedToiPassNetwork() {
		WifiNetwork network = getActiveNetwork();
		// False when no network is active.
		return network != null?network.supportsAuthentication():false;
	}
	
	public boolean isIdle() {
		return getCurrentState() == idleState;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isLoggingIn() {
		return getCurrentState() == loggingInState;
	}

	public boolean isLoggingOut() {
		return getCurrentState() == loggingOutState;
	}

	public boolean isLoginFailedState() {
		return getCurrentState() == loginFailedState;
	}

	public boolean isMdsConnected() {
		// Uses the cell package's NetworkUtil rather than the imported conn.util NetworkUtil.
		return com.sollevel.conn.cell.NetworkUtil.isMdsConnected(mContext) ? true : false;
	}
	
	public boolean isMdsRoaming() {
		return (com.sollevel.conn.cell.NetworkUtil.isMdsConnected(mContext) && com.sollevel.conn.cell.NetworkUtil.isMdsRoaming(mContext));
	}
	
	public boolean isOnline() {
		// Online when mobile data is connected or the machine is in wifiConnectedState; walled
		// garden alone does not count.
		return (com.sollevel.conn.cell.NetworkUtil.isMdsConnected(mContext) || isWifiConnected());
	}
	
	public boolean isPreConnectPhase() {
		return preConnectPhase;
	}

	private void setPreConnectPhase(boolean preConnectPhase) {
		this.preConnectPhase = preConnectPhase;
	}

	public boolean isThemisProbeInProgress() {
		return getCurrentState() == themisProbeState;
	}
	
	public boolean isWifiActive() {
		// Wi-Fi counts as active when the Wi-Fi layer is not idle, unless that activity is a
		// themis probe.
		return !isThemisProbeInProgress() && !wifiStateMachine.isIdle();
	}

	public boolean isWifiConnected() {
		return getCurrentState() == wifiConnectedState;
	}

	public boolean isWifiConnecting() {
		com.sollevel.statemachine.State currState = getCurrentState();
		// Connecting covers every state from link connecting up to QoE, including
		// connection-failed and login-failed. Walled garden, suspended access and the failed
		// connectivity test are not in the list.
		return (currState == connectingState) ||
			(currState == ipAcquiredState) ||
			(currState == amIOnState) ||
			(currState == transportState) ||
			(currState == preAuthState) ||
			(currState == loggingInState) ||
			(currState == connectionFailedState) ||
			(currState == loginFailedState) ||
			(currState == loginSuccessState) ||
			(currState == qoeCheckState) ||
			(currState == preAmIOnState)||
			(currState == waitForThemisStatusState);
	}
	
	public boolean isWifiDisconnecting() {
		// Logging out also counts as disconnecting.
		return (getCurrentState() == disconnectingState) || isLoggingOut();
	}

	public boolean isWifiRequiresLogin() {
		return getCurrentState() == walledGardenState;
	}

	private boolean isInGisState() {
		// The suspended-access state is the one canRetryConnection and retryConnection check for.
		return getCurrentState() == suspendedAccessState;
	}

	private boolean isDsRegisteredValid() {
		// An unregistered DS gives false.
		if (!DsPreferences.getInstance(mContext).isDsRegistered()) {
			return false;
		}
		// A registered but invalid device id clears both the stored id and the registered flag
		// before returning false, so the next registerDS call starts a new registration.
		if (!DsPreferences.isValidDeviceId(mContext)) {
			Logger2.i(TAG, "Invalid DS device id detected");
			DsPreferences.setPrefDeviceId(mContext, null);
			DsPreferences.getInstance(mContext).setDsRegistered(false);
			return false;
		}
		return true;
	}
	
	public void notifyConnectionSwitch(){
		if(connectionSwitchHandler != null){
			// Does nothing until registerConnectionSwitchHandler has been called.
			connectionSwitchHandler.notifyConnectionSwitch();
		}
	}
	
	// success results are not forwarded to the handler
	public void onAuthNotification(AuthNotification result) {
		if (null != result) {
			final int _withCode = result.getResponseCode();
			Logger2.i(TAG,"received auth response: ", _withCode);
			// Responses 17100 and 17505 stop here. onConnectionFailed sends those two codes to the
			// handler directly as message 7, without this filter.
			if (17100 == _withCode
					|| 17505 == _withCode) {
				return;
			}

			// Message 7 leads to handleAuthNotification on the handler thread.
			Message m = Message.obtain(connectionHandler, 7, result);
			connectionHandler.sendMessage(m);
		} else {		
			Logger2.e(TAG, "invalid auth notification");
		}
	}

	@Override
	protected boolean onEvent(StateMachineEvent e) {
		// Synchronized on the manager, like the public methods that read or change connection
		// state.
		synchronized (this) {			
			boolean consume = false;
			// Dispatch compares exact classes, so a subclass of a listed event matches no branch.
			// Unlisted types return false.
			Class<? extends StateMachineEvent> type = e.getClass();
	
			if (type.equals(ConnectRequestEvent.class)) {
				consume = onConnectRequest((ConnectRequestEvent)e);			
			} else if (type.equals(CancelConnectionEvent.class)) {			
				consume = onCancelConnection((CancelConnectionEvent) e);
			} else if (type.equals(LinkConnectingEvent.class)) {			
				consume = onLinkConnecting((LinkConnectingEvent) e);
			} else if (type.equals(ObtainIPAddrEvent.class)) {
				consume = true;
			} else if (type.equals(ConnectionFailedEvent.class)) {			
				consume = onConnectionFailed((ConnectionFailedEvent) e);
			} else if (type.equals(WifiKeyRequiredEvent.class) || 
					type.equals(WifiKeyInvalidEvent.class)) {
				consume = true;			
			} else if (type.equals(LinkLocalEvent.class)) {
				consume = onLinkLocal((LinkLocalEvent) e);
			} else if (type.equals(IPAcquiredEvent.class) ) {
				consume = onIpAcquired((IPAcquiredEvent) e);
			} else if (type.equals(WifiTransportRequestEvent.class)) {
				consume = onWifiTransportRequest((WifiTransportRequestEvent) e);
			} else if (type.equals(TestAmIOnEvent.class)) {
				consume = onTestAmIOn((TestAmIOnEvent) e);
			} else if (type.equals(AmIOnFailureEvent.class)) {
				consume = true;
			} else if (type.equals(PreAuthEvent.class)) {
				consume = onPreAuth((PreAuthEvent) e);
			}else if (type.equals(WalledGardenEvent.class)) {
				consume = onWalledGarden((WalledGardenEvent) e);
			} else if(type.equals(WaitForThemisStatusEvent.class)) {
				consume = true;
			} else if (type.equals(PreAmIonEvent.class)) {
				consume = onPreAmIon((PreAmIonEvent) e);		
			} else if (type.equals(LoginEvent.class)) {
				consume = onLogin((LoginEvent) e);
			} else if (type.equals(LoginSuccessEvent.class)) {
				consume = onLoginSuccess((LoginSuccessEvent) e);
			} else if(type.equals(QoECheckEvent.class)){
				consume = onQoeCheck((QoECheckEvent) e);
			} else if (type.equals(LogoutEvent.class)) {
				consume = onLogout((LogoutEvent) e);
			} else if (type.equals(LogoutCompleteEvent.class)) {	
				consume = onLogoutComplete((LogoutCompleteEvent) e);
			} else if (type.equals(LinkDisconnectedEvent.class)) {
				consume = onWifiLink((LinkDisconnectedEvent) e);
			} else if ((type.equals(WifiConnectedEvent.class))) {
				consume = onWifiConnected((WifiConnectedEvent) e);
			}  else if (type.equals(WifiDisconnectingEvent.class)) {
				consume = onWifiDisconnecting((WifiDisconnectingEvent)e);
			} else if (type.equals(WifiDisconnectedEvent.class)) {
				consume = onWifiDisconnected((WifiDisconnectedEvent)e);
			} else if (type.equals(DisconnectRequestEvent.class)) {
				consume = onDisconnectRequest((DisconnectRequestEvent) e);
			} else if (type.equals(MdsConnectedEvent.class)) {
				consume = onMdsConnected((MdsConnectedEvent) e);
			} else if (type.equals(MdsDisconnectedEvent.class)) {
				consume = true;
			} else if (type.equals(DisconnectDoneEvent.class)) { 
				// Only a disconnect whose payload carries a Wi-Fi network resets connectMode;
				// mobile data disconnects leave it unchanged.
				if (e.getPayload() instanceof DisableNetworkEvent) {
					DisableNetworkEvent event = (DisableNetworkEvent)e.getPayload();
					if (event.getNetwork() instanceof WifiNetwork) {
						connectMode = ConnectionTrigger.UNINITIALIZED;
					}
				}
				consume = true;
			} else if(type.equals(StartThemisProbeEvent.class)) {
				//Do nothing .. let themis start probe
				consume = true;
			} else if(type.equals(AbortThemisProbeEvent.class)) {
				consume = true;
			} else if (type.equals(LoginFailedEvent.class)) {
				consume = true;
			} else if (type.equals(CaptchaLaunchEvent.class)) {
				consume = true;
			} else if (type.equals(NetworkAccessSuspendedEvent.class)) {
				consume = true;
			}	

			return consume;
		}		
	}

	private boolean onConnectRequest(ConnectRequestEvent e) {
		// Only a CredentialsEvent payload is accepted. It sets the connecting network, marks it
		// CONNECTING and adopts the request's mode, which getConnectMode returns from now until
		// the machine is idle again.
		if (e.getPayload() instanceof CredentialsEvent) {
			CredentialsEvent payload = (CredentialsEvent) e.getPayload();
			sConnectingNetwork = (WifiNetwork) payload.getNetwork();
			sConnectingNetwork.setConnectionStatus(ConnectionEvent.CONNECTING);
			connectMode = payload.getConnectionMode();
			return true;
		}
		Logger2.e(TAG, "invalid event instance");
		return false;
	}

	private boolean onCancelConnection(CancelConnectionEvent e) {
		com.sollevel.statemachine.State currState = super.getCurrentState();
		// A cancel while idle is not consumed.
		boolean consume = currState != idleState;
		WifiNetwork network = (WifiNetwork) ((DisableNetworkEvent) e.getPayload()).getNetwork();
		// Read before the status is overwritten below, because the status becomes
		// CONNECTION_CANCELLED two steps later.
		boolean keyRequired = network.getConnectionStatus() == ConnectionEvent.WIFI_KEY_REQUIRED;
		CompositeAccumulator acc = accumulatorManager.getActiveAccumulator();
		int statusCode = 0;
		// Only a network not waiting for a key gets the cancellation records and status code
		// 23003. A network waiting for a key keeps statusCode 0.
		if (network.getConnectionStatus() != ConnectionEvent.WIFI_KEY_REQUIRED) {
			acc.addLeafAccumulator(new LeafAccumulator("connectionStatus", "0"));
			acc.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(23003)));
			acc.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
			acc.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis",
					Long.toString(System.currentTimeMillis())));
			statusCode = 23003;
		}
		network.setConnectionStatus(ConnectionEvent.CONNECTION_CANCELLED);
		broadcastConnectionStateDefault(ConnectionEvent.CONNECTION_CANCELLED, network, Integer.valueOf(statusCode));
		// For example, a network left at WIFI_KEY_REQUIRED is broadcast as CANCELLED with code 0,
		// then as DISCONNECTED, and then mobile data is checked so an MDS connection can be picked
		// up.
		if (keyRequired) {
			network.setConnectionStatus(ConnectionEvent.DISCONNECTED);
			broadcastConnectionStateDefault(ConnectionEvent.DISCONNECTED, network, null);
			checkAndNotifyMDSConnection();
		}
		return consume;
	}

	private boolean onLinkConnecting(LinkConnectingEvent e) {
		lastConnectTime = new Date();
		if (e.getPayload() instanceof WifiNetworkPayload) {
			WifiNetwork network = ((WifiNetworkPayload) e.getPayload()).getWifiNetwork();
			// A new link attempt clears the pre-auth blacklist flag, so canRetryConnection can
			// allow retries for this network again.
			network.setBlackListedInPreAuth(false);
			// Link events for a network without an SSID do not replace the connecting network.
			if (network.ssidDefined()) {
				sConnectingNetwork = network;
			}
			return true;
		}
		Logger2.e(TAG, "invalid event instance");
		return false;
	}

	private boolean onConnectionFailed(ConnectionFailedEvent e) {
		com.sollevel.conn.event.ConnectionEvent payload = (com.sollevel.conn.event.ConnectionEvent) e.getPayload();
		// Association failures and pre-auth results are consumed without further action; any other
		// payload type is not consumed.
		if (payload instanceof AssociationFailureEvent) {
			return true;
		}
		if (payload instanceof LoginResultEvent) {
			LoginResultEvent loginPayload = (LoginResultEvent) payload;
			WifiNetwork network = (WifiNetwork) loginPayload.getNetwork();
			int loginResult = loginPayload.getLoginResult();
			// The condition groups as GIS and ((code 17105 or 17103, with USER_CONN) or not
			// client-started). For example, GIS with 17103 in USER_CONN demotes; GIS in OS_CONN
			// demotes with any code; GIS with 17105 in AUTO_CONN does not.
			if (loginPayload.getAuthMethod() == AuthMethod.GIS && ((loginResult == 17105 || loginResult == 17103)
					&& loginPayload.getConnectionMode() == ConnectionTrigger.USER_CONN || !isClientInitiatedConnection())) {
				recordConnection(network, SwitchType.DEMOTE, null);
			}
			// These two codes are sent to the handler as a GisAuthNotification, but
			// handleGisAuthNotification acts only on 14407, 17050 and 20003.
			if (17100 == loginResult || 17505 == loginResult) {
				Message m = Message.obtain(connectionHandler, 7, new GisAuthNotification(loginResult));
				connectionHandler.sendMessage(m);
			}
			return true;
		}
		if (payload instanceof PreAuthResultEvent) {
			return true;
		}
		return false;
	}

	private boolean onDisconnectRequest(DisconnectRequestEvent e) {
		com.sollevel.statemachine.State currState = super.getCurrentState();
		// Disconnect requests are not consumed while idle or while only mobile data is connected.
		return currState != idleState && currState != mdsConnectedState;
	}

	private boolean onIpAcquired(IPAcquiredEvent e) {
		WifiNetwork network = (WifiNetwork) ((ClientAddressEvent) e.getPayload()).getNetwork();
		// Attaches the policy URL map for this SSID to the event before the transition to
		// ipAcquiredState.
		e.setInflightUrlMap(CMPolicyManager.getInstance().getUrlMap(network.getSSID()));
		// Any pending POI reset is cancelled, because the mark is settled here one way or the
		// other.
		cancelPoiTimer();
		// A POI is planned only when an earlier drop marked an SSID, this IP is on a different
		// SSID, and the connection is OS-started. For example, a mark on network A followed by an
		// OS connect to B sets the flag; reconnecting to A does not.
		if (poiMark != null && poiMark.shouldMarkConnectionForPoi() && !StringUtils.isNullOrEmpty(poiMark.getSsid())
				&& !poiMark.getSsid().equals(network.getSSID()) && getConnectMode() == ConnectionTrigger.OS_CONN) {
			Logger2.i(TAG, "Will create Wifi POI if this connection is successful");
			createPoiOnConnect = true;
		}
		// The mark is used by at most one IP acquisition, whether or not it qualified.
		poiMark = null;
		Logger2.i(TAG, "RECEIVED_IP: ", wifiStateMachine.getDhcpInfo(), " SSID: ",
				wifiStateMachine.getConnectionInfo().getSSID(), " AccessType: ", getActiveAccessType());
		return true;
	}

	private boolean onLinkLocal(LinkLocalEvent e) {
		return true;
	}

	private boolean onLogin(LoginEvent e) {
		WifiNetwork network = (WifiNetwork) ((AuthInfoEvent) e.getPayload()).getNetwork();
		e.setAmIOnList(amIOnList);
		e.setISEELPublicKey(iseelPublicKey);
		e.setISEELAlgorithm(iseelAlgorithm);
		e.setISEELKeyVersion(iseelKeyVersion);
		// Only FHIS and FLT1 records add data. If several FHIS records carry network records, the
		// last one wins, because each one overwrites the event's FHIS data.
		AuthRecordList authRecords = network.getAuthRecords();
		if (authRecords != null) {
			List<AuthRecord> records = authRecords.getAllRecords();
			if (records != null) {
				for (AuthRecord record : records) {
					if (record.getAuthMethod().equals(AuthMethod.FHIS)) {
						WifiNetworkRecord nwRecord = record.getNwRecord();
						if (nwRecord != null) {
							FhisData jsFhisData = nwRecord.getJsFhisData();
							FhisNetwork fhisData = new FhisNetwork();
							fhisData.setFhisData(jsFhisData);
							fhisData.setBssid(network.getBSSID());
							fhisData.setSsid(network.getSSID());
							e.setFhisData(fhisData);
						}
					} else if (record.getAuthMethod().equals(AuthMethod.FLT1)) {
						PolicyUrlMap urlMap = CMPolicyManager.getInstance().getUrlMap(network.getSSID());
						if (urlMap != null) {
							// FLT1 records attach the SSID's activation URL and activation state,
							// but only when a policy URL map exists for that SSID.
							e.setInflightAuthUrl(urlMap.getActivateDevice(), urlMap.getActivationState());
						}
					}
				}
			}
		}
		return true;
	}

	private boolean onLoginSuccess(LoginSuccessEvent e) {
		((LoginResultEvent) e.getPayload()).getLoginResult();
		return true;
	}

	private boolean onLogoutComplete(LogoutCompleteEvent e) {
		return true;
	}

	private boolean onLogout(LogoutEvent e) {
		return true;
	}

	private boolean onMdsConnected(MdsConnectedEvent e) {
		Logger2.i(TAG, "MDS connected");
		// Starts an accumulator for the mobile data connection request before the move to
		// mdsConnectedState.
		e.setAccumulator(accumulatorManager.getAccumulator(ConnectionAccumulatorHelper.AccumulatorTrigger.MDS_CONNECTION_REQUEST));
		return true;
	}

	private boolean onPreAmIon(PreAmIonEvent e) {
		// Gives every connectivity test the current configured entry list.
		e.setAmIOnConfig(ConfigManager.getInstance(mContext).getAmIOnList());
		return true;
	}

	private boolean onPreAuth(PreAuthEvent e) {
		// X8021 networks are treated as EAP, and the credential provider returns credentials for
		// that case.
		boolean isEap = ((WifiNetwork) ((AmIOnProbeResultEvent) e.getPayload()).getNetwork())
				.getAccessType() == AuthMethod.X8021;
		e.setCredentials(credentialProvider.getCredentials(isEap));
		// The callback is attached as it is, including null when setNotificationsCallback was
		// never called.
		e.setNotificationsCallback(notificationsCallback);
		return true;
	}

	private boolean onQoeCheck(QoECheckEvent e) {
		return true;
	}

	private boolean onTestAmIOn(TestAmIOnEvent e) {
		synchronized (this) {
			lastAmIOnTestTime = new Date();
			// Only an AmIOnUrlListEvent payload is accepted; the auto-redirect and timeout
			// policies come from the network's SSID.
			if (e.getPayload() instanceof AmIOnUrlListEvent) {
				AmIOnUrlListEvent payload = (AmIOnUrlListEvent) e.getPayload();
				WifiNetwork network = (WifiNetwork) payload.getNetwork();
				e.setAutoRedirectEnabled(CMPolicyManager.getInstance()
						.isAutoRedirectEnabled(network.ssid, AutoRedirectPolicy.AutoRedirectType.AM_I_ON));
				e.setTimeoutPolicy(CMPolicyManager.getInstance().getTimeout(network.ssid, TimeoutPolicy.TimeoutType.AM_I_ON));
				// A test started from suspended access begins a new deferred accumulator filled
				// with this connection's info, instead of reusing the active one.
				if (getCurrentState() == suspendedAccessState) {
					CompositeAccumulator acc = accumulatorManager.getAccumulator(ConnectionAccumulatorHelper.AccumulatorTrigger.AMION_DEFERRED);
					ConnectionAccumulatorHelper.getInstance(mContext).setConnectionInfo((WifiNetwork) payload.getNetwork(),
							payload.getConnectionMode(), mContext, acc, getCurrentSessionId());
					e.setAccumulator(acc);
				}
				return true;
			}
			Logger2.e(TAG, "invalid event instance");
			return false;
		}
	}

	private boolean onWalledGarden(WalledGardenEvent e) {
		// Both payload types get the current connectivity test entries before the move to walled
		// garden; other payloads are consumed unchanged.
		if (e.getPayload() instanceof ConnectivityLostEvent) {
			((ConnectivityLostEvent) e.getPayload()).setAmIOnEntries(ConfigManager.getInstance(mContext).getAmIOnList());
		} else if (e.getPayload() instanceof AmIOnEntriesEvent) {
			((AmIOnEntriesEvent) e.getPayload()).setAmIOnEntries(ConfigManager.getInstance(mContext).getAmIOnList());
		}
		Logger2.i(TAG, "current network in associated, posssibly no internet");
		return true;
	}

	private boolean onWifiConnected(WifiConnectedEvent e) {
		Logger2.i(TAG, "onWifiConnected , calling DSRegister");
		// Each successful connection starts a DS registration when none is valid.
		registerDS();
		return true;
	}

	private boolean onWifiDisconnected(WifiDisconnectedEvent e) {
		boolean consume;
		// Only a disconnect carrying a DisableNetworkEvent resets the app visibility record and
		// its listener, and only that case is consumed.
		if (e.getPayload() instanceof DisableNetworkEvent) {
			appVisibilityTracker.resetAppVisibility();
			appVisibilityTracker.removeListener();
			consume = true;
		} else {
			consume = false;
		}
		// Clearing the flag means a POI is never created for a connection that has already
		// dropped; the disconnect end time is recorded in both cases.
		createPoiOnConnect = false;
		accumulatorManager.setDisconnectEndTime();
		return consume;
	}

	private boolean onWifiDisconnecting(WifiDisconnectingEvent e) {
		// Returns false when the Wi-Fi layer is neither connected nor connecting, so there is
		// nothing to tear down.
		if (!wifiStateMachine.isConnectedOrConnecting()) {
			Logger2.i(TAG, "no active connection found to disconnect");
			return false;
		}
		return true;
	}

	private boolean onWifiTransportRequest(WifiTransportRequestEvent e) {
		Logger2.i(TAG, "onWifiTransportRequestEvent");
		return true;
	}

	private boolean onWifiLink(WifiLinkEvent e) {
		WifiNetwork network = ((WifiNetworkPayload) e.getPayload()).getWifiNetwork();
		// A drop before reaching connected in an AUTO or FORCED attempt on an authenticating
		// network removes that network's saved profile without disabling it.
		if (network.supportsAuthentication() && !isWifiConnected()
				&& (getConnectMode() == ConnectionTrigger.AUTO_CONN || getConnectMode() == ConnectionTrigger.FORCED_CONN)) {
			Logger2.i(TAG, "LinkDisconnectedEvent occurred before successful connection, removing the profile for network ",
					network.getSSID());
			delete(network, false);
		}
		// Marks the next connection for a POI when a connected auto connection on an identified
		// network drops with a signal level above the configured threshold.
		if (isWifiConnected() && getConnectMode() == ConnectionTrigger.AUTO_CONN && network.isIpassIdentifiedNetwork()
				&& network.getSignalLevel()
				> mContext.getResources().getInteger(ResourceIds.DimenIds.inherited_geofence_signal_level)) {
			Logger2.i(TAG, "Marking next connection for Wifi POI.");
			poiMark = new PoiMark(true, network.getSSID());
			startPoiTimer();
		}
		// The mode is read before the post, so the disconnect event keeps the mode of the state
		// being left; the any-state transition then moves to disconnectDoneState.
		WifiDisconnectedEvent event = new WifiDisconnectedEvent(network, getConnectMode());
		event.setAccumulator(accumulatorManager.getActiveAccumulator());
		super.postEvent(event);
		return true;
	}

	private boolean retryAmIOn(ConnectionTrigger mode) {
		Logger2.i(TAG, "retry connection, mode=", mode);
		WifiNetwork network = getActiveNetwork();
		// The visibility record is refreshed for the retry as for a new connection.
		setAppVisibilityDuringConnection(network, mode);
		ConnectionLogger.incrementCounter();
		// Broadcasts RE_LOGIN with event data 100 before the retry begins.
		broadcastConnectionStateDefault(ConnectionEvent.RE_LOGIN, network, Integer.valueOf(100));
		CompositeAccumulator acc = accumulatorManager.getAccumulator(ConnectionAccumulatorHelper.AccumulatorTrigger.AMION_RETRY);
		// The auth record iteration is reset before the session id is advanced, so the new session
		// belongs to the network's first auth record again.
		network.resetAuthRecordIteration();
		incrementSessionId(network.getCurrentAuthRecord());
		PolicyUrlMap urlMap = CMPolicyManager.getInstance().getUrlMap(network.getSSID());
		// The final true flag is passed into the PreAmIonEvent. That event moves the machine only
		// from the states listed for it in the transition table.
		PreAmIonEvent event = new PreAmIonEvent(mode, network, urlMap, true);
		ConnectionAccumulatorHelper.getInstance(mContext)
				.setConnectionInfo(network, mode, mContext, acc, getCurrentSessionId());
		event.setAccumulator(acc);
		super.postEvent(event);
		return true;
	}

    @Override
    public void onProvisionCallback(OMProvisionEvent event) {
		// Only a completed provision with a SUCCESS result does anything; every other callback is
		// ignored.
		ProvisionState state = event.getOperationState();
		ProvisionResult result = event.getResult();
		boolean background = event.isPersistentWifiScan();

    	if (isProvisionCompleted(state,result)) {
            Logger2.i(TAG,"on provisioned mIsInitialized" + initialized);
            //we only need to do it once
            if (!initialized) {                
                // One-time Wi-Fi setup. The suspend flag is passed through, and the two receivers
                // are created only when not suspended.
                wifiStateMachine.initialize(mContext,background,suspended);

                if (!suspended) {

                    connectivityReceiver = new LazySsidManager(mContext);
                    visibilityReceiver = new NetLocationHelper(mContext);                                 			   
                }

                initialized = true;
            }

            // Configuration is re-read on every successful provisioning, so login events and the
            // scan lock reflect the latest profile.
            amIOnList = ConfigManager.getInstance(mContext).getAmIOnList();
            forceAutoConnectDir = ConfigManager.getInstance(mContext).hasForceAutoConnectDir();
            iseelAlgorithm = ConfigManager.getInstance(mContext).getISEELAlgorithm();
            iseelKeyVersion = ConfigManager.getInstance(mContext).getISEELKeyVersion();
            iseelPublicKey = ConfigManager.getInstance(mContext).getISEELPublicKey();
            profileId = ConfigManager.getInstance(mContext).getProfileID();

            registerDS();

			// Runs the Wi-Fi configuration cleanup on its own thread so the callback does not wait
			// for it. Exceptions are logged there and do not reach the caller.
			NamedThread thread = new NamedThread(new Runnable () {
				@Override
				public void run() {
					try {
						removeiPassEntries();
					} catch (Exception e) {
						Logger2.e(TAG, "Exception:", e.getMessage());
					}
				}
			},"SMC.CleariPassEntries");

			thread.start();

			//acquire or release the Wi-Fi scan lock according to the profile
	   		updateWifiScanLock();

			// Signals through EventManager with id 4 that provisioning handling has finished.
			EventManager.getInstance().dispatchEvent(new PlainEvent(), 4);
    	} 
    }
    
    public void onResumeState() {
		//clearing the suspend flag first;
		this.suspended = false;

		EventCenter ec = EventCenter.getInstance();

		ec.subscribe(OMIgnoreConnectEvent.class, ignoreConnectListener);
		ec.subscribe(OMLoginEvent.class, loginListener);
		ec.subscribe(OMAuthenticatorEvent.class, authenticatorListener);
		sessionManager.register();

		if (wifiStateMachine != null) {
			wifiStateMachine.onResumeState();
		}

		//un-initialize it again
		this.initialized = false;
		
		Logger2.d(TAG, "Resumed ConnectionManager");
	}

	public void onSuspendState() {
		// Mirrors onResumeState. It also ends any pre-connect phase and releases both receivers,
		// which cannot be recreated until initialized is cleared and provisioning succeeds again.
		this.suspended = true;
		EventCenter ec = EventCenter.getInstance();

		ec.unsubscribe(ignoreConnectListener);
		ec.unsubscribe(loginListener);
		ec.unsubscribe(authenticatorListener);
		sessionManager.unregister();

		setPreConnectPhase(false);

		if (visibilityReceiver != null) {
			visibilityReceiver.unregisterEvents();
			visibilityReceiver = null;
		}

		if (connectivityReceiver != null) {
			connectivityReceiver.unregisterReceiver();
			connectivityReceiver = null;
		}
	
		if(wifiStateMachine != null) {
			wifiStateMachine.onSuspendState();
		}

		Logger2.d(TAG, "Suspended ConnectionManager");
	}
    
    @Override
    public void onWifiNotification(WifiLinkEvent event) {
    	synchronized (this) {
    		// Link notifications are queued as message 4, so they are handled in arrival order on
    		// the handler thread by handleWifiLinkEvent.
    		Message m = Message.obtain(connectionHandler, 4, event);
    		connectionHandler.sendMessage(m);
    	}
    }
	
	private WifiNetwork prepareNetwork(WifiNetwork network) {
		NetworkService ns = NetworkService.getInstance(mContext);
		// Returns the network stored in NetworkService for this SSID and security and updates it;
		// the incoming object only supplies fresh scan data.
		WifiNetwork currNetwork = ns.getNetwork(network.ssid, network.security);
		
		// add the bssid and signal level
		if (network.bssid != null && network.bssid.length() > 0 && !network.bssid.equals("00:00:00:00:00:00")) {
			currNetwork.setBssid(network.bssid);
		}
		
		// A signal of -99 or lower is treated as no reading. For example, -60 is copied and -99 is
		// not.
		if (network.signalLevel > -99) {
			currNetwork.setSignal(network.signalLevel);
		} 
		
		ArrayList<WifiNetwork.AccessPoint> aps = network.getHopOnAccessPointList();
		
		// The stored hop-on access points are replaced only when the incoming list has entries; an
		// empty list keeps the old ones.
		if (!aps.isEmpty()) {
			currNetwork.clearHopOnAccessPoints();
			for (WifiNetwork.AccessPoint ap : aps) {
				currNetwork.addHopOnAccessPoint(ap);
			}
		}
		
		return currNetwork;
	}
	
	public final void printNetworkProperties(ConnectionEvent state, WifiNetwork network) {
		if (network == null) {
			Logger2.e(TAG,"cannot print network properties - network instance is null");
		} else {
			Logger2.i(TAG,String.format("state: %s network properties: %s instance=%x",state, network.toString(),network.hashCode()));
		}
	}
	
	private void recordConnection(WifiNetwork network, SwitchType switchType, Object data) {
		// Broadcasts the network, switch type and data so the switch is recorded.
		OMRecordConnectionEvent event = new OMRecordConnectionEvent(network,switchType,data);
		EventCenter.getInstance().broadcast(event);
	}

	private void broadcastConnectionStateDefault(ConnectionEvent event, ConnectionInfo info, Object data) {
        // Broadcasts with event data 0.
        broadcastConnectionState(event,info,0,data);
    }
    private void broadcastConnectionState(ConnectionEvent event, ConnectionInfo info, int eventData, Object data) {
    	//broadcast the connection event
    	OMConnectionEvent cEvent = new OMConnectionEvent(event,info,getConnectMode(),eventData, accumulatorManager.getActiveAccumulator(),getCurrentSessionId(),data);
    	EventCenter.getInstance().broadcastOnMainThread(cEvent);
    }
    
	private void broadcastThemisProbe(ConnectionEvent event, WifiNetwork network) {
		// Themis probe events are always tagged THEMIS_PROBE rather than the current connect mode.
		ThemisProbeEvent cEvent = new ThemisProbeEvent(event, network, ConnectionTrigger.THEMIS_PROBE);
		EventCenter.getInstance().broadcast(cEvent);		
	}
	
	private void cancelConnectionAttempt(boolean disable) {
		setPreConnectPhase(false);
		Logger2.i(TAG,"cancelling connection attempt in progress");
		
		// Targets the static connecting network, not the active network, so it cancels the attempt
		// this instance started.
		CancelConnectionEvent event = new CancelConnectionEvent(getConnectMode(),sConnectingNetwork);
		event.setDisableNetwork(disable);
		event.setAccumulator(accumulatorManager.getActiveAccumulator());
		postEvent(event);
	}

    private boolean isConnectedState(ConnectivityState connectState) {
    	boolean isConnected = false;
    	// CONNECTED and ONLINE both count as connected; every other state counts as not connected.
    	if (connectState == ConnectivityState.CONNECTED ||
    			connectState == ConnectivityState.ONLINE) {
    		Logger2.d(TAG, "connected");
    		isConnected = true;
    	}
    	return isConnected;
    }

    private boolean isProvisionCompleted(ProvisionState provision, ProvisionResult result) {
    	boolean isDone = false;
    	// Requires both PROVISION_COMPLETED and SUCCESS.
    	if(provision == ProvisionState.PROVISION_COMPLETED && result == ProvisionResult.SUCCESS) {
    		isDone = true;
    	}
    	return isDone;
    }

	private void updateWifiScanLock() {
		Logger2.i(TAG, "forced ac Dir?", Boolean.valueOf(forceAutoConnectDir));
		if (forceAutoConnectDir) {
			// The scan lock is acquired when the forced auto-connect directory is set and released
			// otherwise, so each provisioning settles it one way.
			wifiStateMachine.acquireLock(WifiStateMachine.LockType.WIFI_SCAN_LOCK);
			return;
		}
		wifiStateMachine.releaseLock(WifiStateMachine.LockType.WIFI_SCAN_LOCK);
	}
    
	private void handleLogout(WifiNetwork network,boolean disable) {    	
		AuthMethod method = network.getAccessType();
		
		// GC, CG, DS and GIS post a LogoutEvent, which moves wifiConnectedState to
		// loggingOutState; X8021 and the other methods skip logout and disconnect directly.
		switch(method) {
		case GC:
		case CG:
		case DS:		
		case GIS:
			LogoutEvent event = new LogoutEvent(method, getConnectMode(), network);
			CompositeAccumulator activeAcc = ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator();
			event.setAccumulator(activeAcc);
			super.postEvent(event);
			Logger2.i(TAG, "posted LogOutEvent to start logout session");
			break;
		case X8021:
			// An X8021 network that is not identified is neither logged out nor disconnected here.
			if (network.isIpassIdentifiedNetwork()) {			
				Logger2.i(TAG,"logout not required, initiating WiFi disconnect");
				disconnect(network,disable);	
			}
			break;
		default:
			// Other methods disconnect only when the network config may be removed or the caller
			// asked to disable; otherwise nothing happens.
			if (removeNetworkConfigAllowed(network) || disable) {
				Logger2.i(TAG,"logout not required, initiating WiFi disconnect");
				disconnect(network);	
				break;
			}
		}
	}

    private void handleMdsConnected(String type) {
    	// The cell info is built from the given type string.
    	MdsConnectedEvent event = new MdsConnectedEvent(getConnectMode(), new CellNetworkInfo(mContext, type));
        super.postEvent(event);
        registerDS();    	
    }

	private void handlePreConnect(ConnectionTrigger mode, WifiNetwork network) {
		synchronized(this) {
			// Connected, walled garden, failed connectivity test or login failed: queue the
			// request and demote the current network. The disconnect that follows leads back to
			// idle, where the queued request can proceed.
			if (isWifiConnected() || isWifiRequiresLogin() || isAmIOnFailed() || isLoginFailedState()) {
				//Connect during associated state
				addToPendingQueue(mode,network,shouldDeferConnection(network,mode));
				switchNetwork(SwitchType.DEMOTE);					
			}else if (getCurrentState() == themisProbeState ){
				themisProbeState.shouldDisconnect(false);
				wifiStateMachine.removeNetworkConfigOrDisable(themisProbeState.getProbingNetwork());
				addToPendingQueue(mode,network,false);
				themisProbeState.setAbortingThemisProbe();
				super.postEvent(new AbortThemisProbeEvent(), 1000L);				
			} else if (isWifiConnecting()) {
				addToPendingQueue(mode,network,shouldDeferConnection(network,mode));
				connectionAttemptRejected();
			} else if (isWifiDisconnecting()) {
				addToPendingQueue(mode,network,shouldDeferConnection(network,mode));
			} else {
				Logger2.i(TAG,"preconnect Success, initiating connection to network:", network.ssid);
				// Nothing is busy, so any older queued request is dropped and this one starts at
				// once.
				pendingConnection = null;
				sConnectingNetwork = network;
				startConnection(network,mode);
			}
		}
	}

	private void startConnection(WifiNetwork network, ConnectionTrigger mode) {
		sConnectingNetwork = network;
		ConnectionLogger.incrementCounter();
		// A network that needs a PSK but has none stops here with a WIFI_KEY_REQUIRED broadcast
		// and does not post a ConnectRequestEvent.
		if (network.requiresPsk() && !wifiStateMachine.isPskAvailable(network)) {
			sConnectingNetwork.setConnectionStatus(ConnectionEvent.WIFI_KEY_REQUIRED);
			broadcastConnectionStateDefault(ConnectionEvent.WIFI_KEY_REQUIRED, network, null);
			return;
		}
		// Forced connections hold the full-power Wi-Fi lock.
		if (mode == ConnectionTrigger.FORCED_CONN) {
			wifiStateMachine.acquireLock(WifiStateMachine.LockType.WIFI_FULLPOWER_LOCK);
		}
		// A new connection clears any pending session-limit alert and marks the session as not
		// ended.
		CMPolicyManager.getInstance().getWIFISessionLimit().cancelAlert(mContext);
		Logger2.logDiagInfoEx(TAG, "Starting connection to:", network.ssid, "Connection Mode:", mode);
		CMPolicyManager.getInstance().getWIFISessionLimit().setSessionEnded(false);
		lastConnectTime = new Date();
		// Every connection starts with a new accumulator carried by the ConnectRequestEvent.
		CompositeAccumulator acc = new CompositeAccumulator("ConnectionInfo");
		boolean isEap = network.getAccessType() == AuthMethod.X8021;
		Credentials credentials = credentialProvider.getCredentials(isEap);
		ConnectRequestEvent event = new ConnectRequestEvent(mode, network, credentials);
		event.setAccumulator(acc);
		// The event moves the machine to connectingState from any state, and onConnectRequest
		// adopts this mode and network.
		super.postEvent(event);
		setPreConnectPhase(false);
	}
	
	private void addToPendingQueue(ConnectionTrigger mode, WifiNetwork network, boolean poiMark) {
		Logger2.i(TAG,"Active connection exists, Adding ",network.ssid," to the pending queue");
		// Replaces any earlier pending request.
		pendingConnection = new ConnectionRequest(network,mode,poiMark);
	}
	
	private boolean shouldDeferConnection (WifiNetwork current, ConnectionTrigger mode) {
		WifiNetwork connectingNetwork = getActiveNetwork();
		// Returns true in only two cases: a USER_CONN request while an AUTO_CONN connection is
		// active, or a USER_CONN request while an OS_CONN connection to an identified network is
		// active. For example, USER_CONN over AUTO_CONN gives true, and AUTO_CONN over OS_CONN
		// gives false.
		if (isWifiActive()) {
			if (getConnectMode() == ConnectionTrigger.AUTO_CONN ) {
				if (mode == ConnectionTrigger.USER_CONN) {
					//Next preference user_conn
					return true;
				}
			} else if (getConnectMode() == ConnectionTrigger.OS_CONN) {
				// Give user selected connection next preference.
				if (connectingNetwork != null && connectingNetwork.isIpassIdentifiedNetwork() && mode == ConnectionTrigger.USER_CONN) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Handles a decision not to connect: during pre-connect it only clears the phase flag, and
	 * during login it cancels the attempt.
	 */
	private class IgnoreConnectEventListener extends EventReceiver<OMIgnoreConnectEvent> {
		@Override
		public void onEvent(OMIgnoreConnectEvent event) {
			synchronized (this) {
				WifiNetwork network = event.getNetwork();
				if (isPreConnectPhase()) {
					// ignore connect request and reset preconnect flag
					Logger2.i(TAG, "ignoring connect request for network: " + network.ssid);
					setPreConnectPhase(false);
				} else if (isLoggingIn()) {
					// ignore the login request
					Logger2.i(TAG, "ignoring login request for network: " + network.ssid);
					connectionAttemptRejected();
				}
			}
		}
	}
	
	/**
	 * Turns an approved connect back into message 6, so handlePreConnect runs on the handler
	 * thread.
	 */
	private class ProceedConnectEventListener extends EventReceiver<OMProceedConnectEvent> {
		@Override
		public void onEvent(OMProceedConnectEvent event) {
			synchronized (this) {
				WifiNetwork network = event.getWifiNetwork();
				ConnectionTrigger connectionMode = event.getConnectionMode();			
				Message msg = Message.obtain(connectionHandler, 6, new PendingConnectRequest(network,connectionMode));
				connectionHandler.sendMessage(msg);
			}
		}		
	}	
	
	/**
	 * Network and mode carried in message 5 or 6 from the caller to the handler.
	 */
	private class PendingConnectRequest {
		private WifiNetwork network;
		private ConnectionTrigger connectionMode;
		
		PendingConnectRequest(WifiNetwork network, ConnectionTrigger mode) {
			this.network = network;
			this.connectionMode = mode;
		}
	}
	
	/**
	 * Runs on the state machine's looper. Codes: 5 pre-connect, 6 proceed connect, 4 Wi-Fi link
	 * event, 7 auth notification; 2, 3 and 8 are accepted and ignored.
	 */
	private class ConnectionHandler extends Handler {
		ConnectionHandler(Looper looper) {
			super(looper);
		}

		private void handleAuthNotification(AuthNotification result) {
			if (null == result) {
				Logger2.e(TAG, "error processing auth result");
			}
			
			// Only GIS notifications are acted on; other types are dropped.
			if (result instanceof GisAuthNotification) {
				handleGisAuthNotification((GisAuthNotification) result);
			}
		}
		
		private void doPostGisSuccessTasks(GisAuthNotification gisResult) {
			
			String urlStr = "";
			// Needs an active network that has a network record; otherwise it logs and opens
			// nothing.
			WifiNetwork network = getActiveNetwork();			
			if (network == null) {
				Logger2.e(TAG, "no active network to doPostGisSuccessTasks");
				return;
			}

			if (network.networkRecord != null) {				
				// When the gateway-returned flag is false, the record's local content URL is
				// opened; when it is true, the redirection URL from the notification is opened.
				if (!network.networkRecord.getGatewayReturnedURLFlag()) {
					String localContentUrl = network.networkRecord.getLocalContentURL();
					if (StringUtils.isNullOrEmpty(localContentUrl) || 
							!isValidHttpUrl(localContentUrl)) {
						Logger2.i(TAG, "invalid/missing local content url");
						return;
					}
					
					Logger2.i(TAG, " redirection url is set to  " + localContentUrl);
					Uri uri = Uri.parse(localContentUrl);

					if(uri != null) {
						launchBrowser(uri);
					} else {
						Logger2.i(TAG, "local content uri is null");
					}
					
				} else {
					
					if (null == gisResult) {
						Logger2.e(TAG, "no auth result");
						return;		
					}
					
					urlStr = gisResult.getRedirectionUrl();
					
					if (StringUtils.isNullOrEmpty(urlStr) || 
							!isValidHttpUrl(urlStr)) {
						Logger2.i(TAG, "invalid/missing gateway redirect url");
						return;
					}
					Logger2.i(TAG, "redirection url is ", urlStr);
					Uri uri = Uri.parse(urlStr);
					if(uri != null) {
						launchBrowser(uri);
					} else {
						Logger2.i(TAG, "gateway URI is null");
					}
				} 
			} else {
				Logger2.e(TAG, "network record is null");
				return;
			}
		}
		
		private boolean isValidHttpUrl(String stringUrl) {
			// Accepts only URLs that parse and use http or https. For example, an https address
			// gives true, an ftp address gives false, and text without a scheme throws
			// MalformedURLException and gives false.
			boolean result = true;
			URL url;
			try {
				url = new URL(stringUrl);

				if(url.getProtocol() == null) {
					Logger2.e(TAG, "no protocol");
					return false;
				}
			} catch (MalformedURLException e) {
				Logger2.e(TAG, "invalid url exception: ", e.getMessage());
				return false;
			}
			
			if ("http".equals(url.getProtocol())) {
				result = true;
			} else if ("https".equals(url.getProtocol())) {
				result = true;
			} else {
				result = false;
			}

			return result; 
		}

		private void handleGisAuthNotification(GisAuthNotification result) {
			if (null == result) {
				Logger2.e(TAG,"error in gis auth result");
				return;
			}
			
			final int responseCode = result.getResponseCode();

			// 14407 and 17050 open the post-login page, 20003 is only logged, and any other code
			// is ignored.
			switch (responseCode) {
				case 14407:
				case 17050: 
					doPostGisSuccessTasks(result);
					break;
				case 20003:
					Logger2.i(TAG, "onGisAuthNotification ", 20003);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				Logger2.i(TAG,"received pre-connect connect request msg");
				PendingConnectRequest request = (PendingConnectRequest) msg.obj;
				WifiNetwork network = request.network;
				ConnectionTrigger connectionMode = request.connectionMode; 
				// A request whose network is null or has no SSID is dropped here, and the
				// pre-connect phase does not begin.
				if (network != null && network.ssidDefined()) {
					// The credential provider is rebuilt for each request, from the network's own
					// SMC credential when it has one.
					if (network.getSMCCredential() != null) {
						credentialProvider = new CredentialsProvider(mContext, network.getSMCCredential());
					}else {
						credentialProvider = new CredentialsProvider(mContext);
					}
					Logger2.i(TAG,"initiating preconnect request for: ",network.ssid);
					setAppVisibilityDuringConnection(network,connectionMode);	
					setPreConnectPhase(true);				
					EventCenter ec = EventCenter.getInstance();
					// The reply comes back as an OMProceedConnectEvent (message 6) or an
					// OMIgnoreConnectEvent.
					ec.broadcast(new OMPreConnectEvent(network,connectionMode));
				} else {
					Logger2.i(TAG,"not initiating preconnect request as SSID is empty");
				}
				break;
			case 6:
				Logger2.i(TAG,"received proceed connect request msg");
				request = (PendingConnectRequest)msg.obj;
				network = request.network;
				connectionMode = request.connectionMode;
				handlePreConnect(connectionMode,network);				
				break;
			case 4:
				handleWifiLinkEvent((WifiLinkEvent)msg.obj);				
				break;
			case 2:
			case 3:
			case 8:
				break;
			case 7:
				handleAuthNotification((AuthNotification) msg.obj);
				break;
			}
		}

		private void launchBrowser(Uri uri) {
			Intent localIntent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			// The new-task flag is required when mContext is not an Activity.
			localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(localIntent);		
		}		
	}
	
	/**
	 * Receives connectivity test results started by testConnectivity and turns them into state
	 * events or broadcasts, depending on the current state.
	 */
	private class AmIOnCallback implements AmIOnTester.Listener {

		@Override
		public void onTestAmIOnCallback(AmIOnTester.ConnectionState connected, int status) {
			synchronized (ConnectionManager.this) {
				com.sollevel.statemachine.State state = getCurrentState();
				ConnectionTrigger mode = getConnectMode();
				if (connected == AmIOnTester.ConnectionState.CONNECTED) {
					Logger2.i(TAG, "Random internet connectivity result: CONNECTED");

					WifiConnectedEvent event;

					// Marks the transport evaluation as vetoed before the state-specific handling.
					evaluate(true);

					WifiNetwork network = getActiveNetwork();

					if (state == walledGardenState) {
						if (network == null) {
							return;    				
						}

						AuthMethod type = network.getAccessType();
						int successCode;

						// An authenticating network or an OS connection leaving walled garden
						// reports 14407; any other case reports 23000.
						if (network.supportsAuthentication() || mode == ConnectionTrigger.OS_CONN) {
							successCode = 14407;
						} else {
							successCode = 23000;
						}
						
						event = new WifiConnectedEvent(successCode,mode,type,network,CaptivePortalState.AM_I_ON,null);
						event.setAccumulator(accumulatorManager.getActiveAccumulator());
						postEvent(event);
						return;
					} else if (state == loginFailedState) {
						// Leaving login failed through a passing test drops the Authentication
						// child accumulator, so the failed login is not logged with this success.
						accumulatorManager.getActiveAccumulator().removeAccumulator("Authentication");

						AuthMethod type = network.getAccessType();
						event = new WifiConnectedEvent(23000,mode,type,network,CaptivePortalState.AM_I_ON,null);
						event.setAccumulator(accumulatorManager.getActiveAccumulator());
						postEvent(event);
						return;
					} else if (state == ConnectionManager.this.wifiConnectedState) {
						// When already connected, a passing test is only broadcast and the state
						// does not change.
						broadcastConnectionStateDefault(ConnectionEvent.CONNECTIVITY_CHECK_PASSED, network,null);
						return;
					}
				} else {
					WifiNetwork currentNetwork = getActiveNetwork();
					// A failed test while connected, with auto-connect on and an identified
					// network, retries through retryAmIOn in AUTO_CONN mode.
					if (ConnectionManager.this.isWifiConnected() && 
							isAutoConnectEnabled() &&
							currentNetwork.isIpassIdentifiedNetwork()) {
						Logger2.i(TAG, "Retry connection because logout or don't have internet connectivity anymore" );
						retryAmIOn(ConnectionTrigger.AUTO_CONN);
					} else if (!isWifiConnecting()) {
						Logger2.i(TAG, "Internet connectivity check failed, will fall to associated state");    				

						evaluate(false);		
						
						WalledGardenEvent evt = new WalledGardenEvent(true, mode, currentNetwork);
						evt.setAccumulator(accumulatorManager.getActiveAccumulator());
						postEvent(evt);
						return;
					} else {
						Logger2.d(TAG, "Ignoring AmIOn callback because connection process is underway. CurrentState = ", state);
						return;
					}
				}

			}
		}		
	}

	/**
	 * Subscribed only while not suspended.
	 */
	private class LoginEventListener extends EventReceiver<OMLoginEvent> {
		@Override
		public void onEvent(OMLoginEvent event) {
			synchronized (this) {
				handleOmLogin(event);
			}
		}
	}
	
	  /**
	   * Requests a login when a login event arrives for a network while Wi-Fi is connected.
	   * 
	   * @param event
	   */
	   private void handleOmLogin(OMLoginEvent event) {
     		WifiNetwork network = event.getWifiNetwork();
     		com.sollevel.statemachine.State currState = getCurrentState();
     		
     		// Sends the empty message 2 only when a network is given and the machine is in
     		// wifiConnectedState; handleMessage takes no action for code 2.
     		if (network != null && (currState == wifiConnectedState)) {
     			this.connectionHandler.sendEmptyMessage(2);
     		}
	   }
	
	private class AuthenticatorEventListener extends EventReceiver<OMAuthenticatorEvent> {
		
		@Override
		public void onEvent(OMAuthenticatorEvent event) {
			AuthNotification result = event.getAuthNotification();
			// Authenticator results are ignored during a themis probe, and only GIS notifications
			// go on to onAuthNotification.
			if (isThemisProbeInProgress()) {
				return;
			} else if (result instanceof GisAuthNotification) {
				onAuthNotification(result);
			} else {
				return;
			}
		}
	}
	
	private class AppVisibilityEventListener extends EventReceiver<AppVisibilityEvent> {
		/**
		 * Starts as background, so the first foreground event counts as a change.
		 */
		boolean previouslyInForeground = false;
		private long backgroundTimestamp = 0L;

		final int thresholdMillis = 10000; // 10 seconds.

		/**
		 * Processes the UI visibility state and evaluates when to trigger am-i-on test.
		 * This method filters out any multiple consecutive duplicate state messages.  It then checks
		 * to see if the app has been user foreground'd.  When this happens, it checks to make sure it
		 * was in the background for a substantial amount of time (10 seconds) before triggering
		 * am-i-on.
		 *
		 * @param event the event containing app uistate and payload.
		 */
		@Override
		public void onEvent(AppVisibilityEvent event) {
			boolean inForeground = event.isInForeground();
			Logger2.i(TAG, String.format("Current:%s Previous:%s", (inForeground?"foreground":"background"),
					((previouslyInForeground)?"foreground":"background")));

			// Repeated events with the same visibility are ignored.
			if (previouslyInForeground == inForeground) {
				return;
			}
			previouslyInForeground = inForeground;

			if (previouslyInForeground) {
				long time = SystemClock.elapsedRealtime();
				long background = backgroundTimestamp;
				backgroundTimestamp = 0L;
				// A return to the foreground after at least 10000 ms in the background runs a
				// connectivity test. For example, background at 100000 and foreground at 112000
				// gives 12000, which runs the test. Before any background event the timestamp is
				// 0, so the whole uptime is compared.
				if (time - background >= thresholdMillis) {
					testConnectivity();
				}
			}
			else {
				backgroundTimestamp = SystemClock.elapsedRealtime();
			}
		}
	}

	/**
	 * Reacts to OS connectivity changes: a connected or online mobile type starts MDS handling,
	 * and every other combination, including Wi-Fi types, goes to handleNetworkDisconnected.
	 */
	private class ConnectivityEventListener extends EventReceiver<OMConnectivityEvent> {

       @Override
       public void onEvent(OMConnectivityEvent event) {
           // Process OS connectivity events only.
           if (event ==null || event.getSource() != OMConnectivityEvent.Source.OS) return;

           Logger2.i(TAG, "received OS connectivity change event");
           String type = event.getNetworkType();
           ConnectivityState state = event.getConnectionState();
           if (isConnectedState(state) && NetworkUtil.isMobileType(type)) {
               handleMdsConnected(type);
           } else {
               handleNetworkDisconnected(type);
           }
       }
   }
	
	/*
	 * Removes stale open Wi-Fi configurations that came from the directory, except the currently connected one.
	 */
	public void removeiPassEntries() {
		// Removes open saved networks whose first stored record comes from DIRECTORY, except the
		// SSID currently connected or connecting. The connected SSID stays empty when Wi-Fi is
		// idle.
		List<WifiConfiguration> configList = wifiStateMachine.getConfiguredAccessPts();
		NetworkListStore networkListStore = NetworkListStore.getInstance(mContext);
		String connectedSsid = "";
		if (wifiStateMachine.isConnectedOrConnecting()) {
			connectedSsid = wifiStateMachine.getConnectionInfo().getSSID();
		}
		if (configList != null) {
			Logger2.i(TAG,"removing stale Wifi network entries");
			for (WifiConfiguration config : configList) {
				// A null entry ends the whole scan, and any entries after it are left unchecked.
				if (config == null){
					Logger2.i(TAG,"No valid Wifi configuration found");
					return;
				}
				String security = WifiNetwork.getWifiConfigurationSecurity(config);
				if (security.equals("Open")) {
					WifiNetworkRecordList networkList = networkListStore.getNetworkRecord(WifiNetwork.stripSsidQuotes(config.SSID),security);
					// Only the first stored record for the SSID and security is checked for its
					// source.
					if(networkList != null && networkList.get(0).getSource() == WifiNetworkRecord.NetworkSource.DIRECTORY) {
						if (!networkList.get(0).getSsid().equals(connectedSsid)) {
							Logger2.i(TAG,String.format("flushing : %s (%d)",config.SSID,config.networkId));
							wifiStateMachine.delete(config, false);
						}
					}
				}
			}
		} 
	}
	
	/**
	 * Carried to recordConnection; handlePreConnect and onConnectionFailed use DEMOTE.
	 */
	public enum SwitchType {
		NONE,
		PROMOTE,
		DEMOTE,
		SUSPEND,
		DISABLE
	};
	
	/**
	 * Registered through registerQoEHandler; without one, the QoE checks give NONE and no speed
	 * test runs.
	 */
	public interface QoeHandler {
		public QoeResult checkQoEofConnection(LatencyTestStats stats);
		public QoeResult checkQoEofConnection(SpeedTestStats stats);
		public SpeedTestMode getSpeedTestMode();
	}
	
	public interface ConnectionSwitchHandler {
		public void notifyConnectionSwitch();
	}

	public enum QoeResult {
		NONE,
		ABOVE_THRESHOLD,
		ABOVE_CELLULAR,
		LESS_THAN_THRESHOLD,
		LESS_THAN_CELLULAR
	};

	public boolean removeNetworkConfigAllowed(WifiNetwork network) {
		// A network whose record marks it as non-broadcast is never allowed.
		boolean nonBroadcastNw = (null != network.networkRecord) && (!network.networkRecord.getBroadcast());
		//allow remove config either if there is no security for the wifinetwork or configured remove flag is true.
		if ((!StringUtils.isNullOrEmpty(network.ssid))
				&& ((network.removeConfig()) || (!network.hasSecurity()))&& (!nonBroadcastNw)){
			Logger2.i(TAG,"removeNetworkConfigAllowed returns true");
			return true;
		} else {
			return false;
		}
		
	}
	public void registerConnectionSwitchHandler(ConnectionSwitchHandler handler){
		this.connectionSwitchHandler = handler;
	}
	
	public void registerDS() {
		// register with IxviRio server to get IDs used for initializing the IxviRio database
		if (!isDsRegisteredValid()) {
			try {
				NamedThread thread = new NamedThread(new Runnable() {
					@Override
					public void run() {
						DsRegistrar ds = new DsRegistrar(mContext);
						ds.register(ClientSettings.getInstance(mContext).getValidClientId());
					}
				});
				thread.start();
			} catch (Exception e) {
				Logger2.e(TAG, "Failed to create iPassThread", e.getMessage());
			} 
		}		
	}

	public void registerQoEHandler(QoeHandler handler){
		this.qoeHandler = handler;
	}
	
	public boolean retryConnection(ConnectionTrigger mode) {
		// Allowed in more states than canRetryConnection, including plain associated, and without
		// that method's active-network or network-flag checks.
		if (isAmIOnFailed() || isWifiRequiresLogin() || isLoginFailedState() || isAssociated() /*if currently connected, try retry*/ || (isInGisState() && DozeUtil.isInteractive(mContext))  /*if gis state, allow retry if device is interactive*/) {
			return retryAmIOn(mode);
		}
		
		Logger2.e(TAG, "Cannot retry connection in "+getCurrentState());
		return false;
	}
	
	public void saveNetwork(WifiNetwork network){
		boolean saved = false;
		WifiConfiguration config = findWifiConfiguration(network);
		// Only a network with no existing saved config is saved, using non-EAP credentials;
		// otherwise saved stays false.
		if (config == null) {
			saved=wifiStateMachine.saveNetwork(network,credentialProvider.getCredentials(false));
		}
		
		Logger2.i(TAG,String.format("NB %s event, saved = %b",network.getSSID(),saved));	
	}
	
	public void setAppVisibilityDuringConnection(WifiNetwork network, ConnectionTrigger mode) {
		// Networks without assess support leave the visibility record unchanged.
		if (!network.isAssessSupported()) {
			Logger2.i(TAG, "INR Params not required to be set.return");
			return;
		}
		appVisibilityTracker.setAppVisibilityDuringConnection(network, mode);
	}
	
	public void setNotificationsCallback(AcaMigrationCallback callback) {
		notificationsCallback = callback;
	}
	
	public void switchNetwork(SwitchType type) {
        switchNetwork(type, null);
    }
	public void switchNetwork(SwitchType type, Object data) {
		synchronized (this) {
			Logger2.i(TAG, "switchNetwork called with ", type.toString());

			WifiNetwork network = getActiveNetwork();

			// Does nothing when no network is active.
			if (network == null) {
				Logger2.e(TAG, "no active network to disconnect");
				return;
			}

			// AUTO_DISCONNECT is broadcast only when data is given; the disconnect start time and
			// the switch record happen in every case.
			if (data != null) {
				broadcastConnectionStateDefault(ConnectionEvent.AUTO_DISCONNECT, network, data);
			}

			accumulatorManager.setDisconnectStartTime();
			recordConnection(network, type, data);
			// Disconnects without disabling the network.
			disconnect(network);
		}
	}
	
	public void testConnectivity(){
		// Runs only in connected, walled garden or login failed states; the result arrives through
		// AmIOnCallback.
		if (isWifiConnected() || isWifiRequiresLogin() || isLoginFailedState()) {
	    	AmIOnTester urlTester = new AmIOnTester();
	    	urlTester.registerCallback(new AmIOnCallback());
	    	urlTester.testConnection(mContext, 1);
		}
	}
	
	@Override
	public String toString() {
		// Reads the access type of the static connecting network, which getInstance sets to a
		// placeholder before any connect.
		return new StringBuilder()
				.append("### ConnectionMgr").append('\n')
				.append("mConnectingNetwork=").append(sConnectingNetwork).append('\n')
				.append("AccessType=").append(sConnectingNetwork.getAccessType()).append('\n')
				.append("mNaiString= ").append('\n')
				.append((wifiStateMachine!=null)? wifiStateMachine.toString():"mWiFiManager==null\n")
				.toString();	
	}
	
	public boolean updateNetworkKey(WifiNetwork network){
		Logger2.i(TAG,"updateNetworkKey for network: " + network.ssid);
		// Updates the stored key for the network through WifiStateMachine.
		return wifiStateMachine.updateKey(network);
	}
	
	public String updateSessionId(AuthRecord rec) {
		// Unlike incrementSessionId, this refreshes the id through SessionIdManager with the
		// context.
		return sessionManager.refreshSessionId(mContext, rec);
	}
	
	/**
	 * Handler method to handle the wifi link events.
	 * @param event - The wifi network event. 
	 */
	private void handleWifiLinkEvent(WifiLinkEvent event) {
		WifiNetwork linkNetwork = ((WifiNetworkPayload) event.getPayload()).getWifiNetwork();
		ConnectionEvent whichEvent = ConnectionEvent.DISCONNECTED;
		StateMachineEvent stateMachineEvent = null;
		
		 Logger2.i(TAG, "received Wifi event: ", event.getName(), " network: ", linkNetwork.ssid);

		WifiNetwork network = null;
		 // For failure events, the stored network is fetched from NetworkService by SSID and
		 // security. If none is found, prepareNetwork merges the link's scan data into the stored
		 // entry.
		 if (event instanceof LinkAssociationFailedEvent ||
	        	event instanceof LinkIPFailedEvent ||
	        	event instanceof WifiKeyInvalidEvent) {
			// for failure cases pull the cloned instance from network service
			network = NetworkService.getInstance(mContext).fetchNetwork(linkNetwork.ssid, linkNetwork.security);
		}
		if (network == null) {
			network = prepareNetwork(linkNetwork);
		}

		// start a new accumulator when none is active or the connection is inherited
		ConnectionAccumulatorHelper accumulatorHelper = accumulatorManager;
		CompositeAccumulator acc = accumulatorHelper.getActiveAccumulator();
		ConnectionTrigger mode = getConnectMode();
		
		// if connect mode is unititialized, its inherited connection
		if (acc == null || getConnectMode() == ConnectionTrigger.UNINITIALIZED) {
			if (getConnectMode() == ConnectionTrigger.UNINITIALIZED) {
				ConnectionLogger.incrementCounter();
				// For an inherited network with unknown themis status, the cached response is
				// used. An empty response falls back to the directory record; otherwise ranking 50
				// is set so the network ranks above the default 0.
				if(!network.isThemisStatusKnown()) {
					// if network is new find if we have a valid cached response
					NetworkService.getInstance(mContext).updateThemisResponseFromCache(network);
					if(network.hasEmptyThemisNetworksResponse()){
						//check REST directory record as well
						network.loadDirectoryRecord(mContext);
					} else {
						//if successful the  set ranking to 50 default, 
						// default for ranking is 0 which is the lowest, so during the visibility event if 
						//ranking for this network does not change, it would never be picked. So pick up 50 (Higher than 0)
						NetworkService.getInstance(mContext).setThemisRankingStatus(network.getSSID(),50);
					}
					NetworkService.getInstance(mContext).getNetworkCollection().updateNetwork(network);
				}
				Logger2.i(TAG,"Possible inherited connection to: ",network.ssid );
				// set the connectmode to OS_CONN so that associated state is triggered on wifi failure.
				// set connect mode to OS_CONN so if event results in failure or association state, data will be logged correctly.
				connectMode= ConnectionTrigger.OS_CONN;
				// The previous accumulator is serialized before being replaced.
				AccumulatorManager.getInstance().serializeAccumulator(mContext, acc);
				network.setRoamingAlertShown(false);  // reset it
				setAppVisibilityDuringConnection(network,connectMode);
			}

			acc = new CompositeAccumulator("ConnectionInfo");
			accumulatorHelper.setActiveAccumulator(acc);
		}

		// If this is first network event, then create a network info child accumulator
		if (!acc.hasChildAccumulator("NetworkInfo")) {
			Logger2.i(TAG, "Network Info accumulator not found, creating one..");
			accumulatorHelper.setConnectionInfo(network, connectMode, mContext, acc, getCurrentSessionId());
			// Refresh the user probing flag for inherited networks, normally its set in pre auth state, hence user probe flag is set in auth record
			if(network.getCurrentAuthRecord() != null) {
				if(network.getCurrentAuthRecord().isThemisUserProbe())
					network.setUserProbeEnabled(true);
				else
					network.setUserProbeEnabled(false);
			}
		}

		Logger2.d(TAG, "fetched from NetworkService: ", network.ssid);

		// Maps each link event to a broadcast status and, in most cases, a state machine event.
		// Initiated and connecting both become LinkConnectingEvent.
		if (event instanceof LinkInitiatedEvent) {
			whichEvent= ConnectionEvent.LINK_CONNECTING;
			stateMachineEvent= new LinkConnectingEvent(network);
		} else if(event instanceof LinkConnectingEvent) {
			whichEvent= ConnectionEvent.LINK_CONNECTING;
			stateMachineEvent= new LinkConnectingEvent(network);
		} else if(event instanceof ObtainIPAddrEvent) {
			Logger2.i(TAG, "Obtaining IP: ", network.ssid);
			whichEvent = ConnectionEvent.OBTAINING_IP;
			stateMachineEvent= new ObtainIPAddrEvent(network);
		}  else if (event instanceof LinkIPFailedEvent) {
			Logger2.i(TAG, "IP acquisition failed for network: ", network.ssid);
			whichEvent= ConnectionEvent.IP_CONFIG_FAILED;
			stateMachineEvent= new ConnectionFailedEvent(ConnectFailure.FAILED_TO_OBTAIN_IP, mode, network);
		} else if (event instanceof LinkAssociationFailedEvent) {
			Logger2.i(TAG, "Association failed: ", network.ssid);
			whichEvent= ConnectionEvent.ASSOCIATION_FAILED;
			stateMachineEvent= new ConnectionFailedEvent(ConnectFailure.ASSOCIATION_FAILED, mode, network); 
		} else if(event instanceof LinkConnectedEvent) {
			whichEvent= ConnectionEvent.LINK_CONNECTED;

			String ip = wifiStateMachine.getIpAddress();
			DhcpInfo2 dhcp=wifiStateMachine.getDhcpInfo();
			// LinkConnected becomes IPAcquiredEvent only when DHCP info is available; without it,
			// the link is reported as an IP failure.
			if (dhcp != null) {
				stateMachineEvent = new IPAcquiredEvent(mode,network,ip,dhcp);
			} else {
				stateMachineEvent = new ConnectionFailedEvent(ConnectFailure.FAILED_TO_OBTAIN_IP, mode, network); 
			}
		} else if(event instanceof WifiKeyRequiredEvent) {
			// A key request only sets the broadcast status; no state machine event is posted.
			whichEvent= ConnectionEvent.WIFI_KEY_REQUIRED;
		} else if(event instanceof WifiKeyInvalidEvent) {
			Logger2.i(TAG, "Association failed (******): ", network.ssid);
			whichEvent= ConnectionEvent.WIFI_KEY_INVALID;
			stateMachineEvent= new ConnectionFailedEvent(ConnectFailure.WIFI_KEY_INVALID, mode, network);
		} else if (event instanceof LinkAuthenticatingEvent) {
		} else if (event instanceof LinkAuthenticationFailed) {
			whichEvent= ConnectionEvent.LOGIN_FAILED;
				stateMachineEvent= new ConnectionFailedEvent(ConnectFailure.EAP_AUTHENTICATION_FAILURE, mode, network);
		}  else if (event instanceof LinkDisconnectingEvent) {
			Logger2.i(TAG, "disassociating: ", network.ssid);
			whichEvent= ConnectionEvent.DISCONNECTING;
			stateMachineEvent= new LinkDisconnectingEvent(network);				
		}  else if (event instanceof LinkDisconnectedEvent) {
			// During a probe, a disconnect the probing state can process becomes
			// THEMIS_CONTINUE_PROBING.
			if(getCurrentState() == themisProbeState ) {
				if(((ThemisProbingState)getCurrentState()).canProcessDisconnect()) {
					whichEvent = ConnectionEvent.THEMIS_CONTINUE_PROBING;
				}
			}
			stateMachineEvent= new LinkDisconnectedEvent(network);		
		}
		//broadcast the connection event
		printNetworkProperties(whichEvent,network);
		// While probing, the status goes out as a ThemisProbeEvent. A continue-probing result
		// stops here, so no LinkDisconnectedEvent is posted.
		if ( (getCurrentState().getClass()).equals(ThemisProbingState.class) ) {
			//Do not broadcast disconnect event from here.Let the themis state machine broadcast
			broadcastThemisProbe(whichEvent, network);
			if(whichEvent == ConnectionEvent.THEMIS_CONTINUE_PROBING) {
				return;
			}
		}
		// DISCONNECTED and the four failure statuses are not broadcast here, and neither is any
		// status while probing; only progress statuses update the network and are broadcast.
		if(whichEvent != ConnectionEvent.DISCONNECTED && 
				whichEvent != ConnectionEvent.IP_CONFIG_FAILED &&
				whichEvent != ConnectionEvent.ASSOCIATION_FAILED && 
				whichEvent != ConnectionEvent.WIFI_KEY_INVALID &&
				whichEvent != ConnectionEvent.LOGIN_FAILED &&
				//Do not broadcast from here if it is currently in themis probe
				!(getCurrentState().getClass().equals(ThemisProbingState.class))
				) {
			network.setConnectionStatus(whichEvent);	
			broadcastConnectionStateDefault(whichEvent, network, null);
		}
		
		if (stateMachineEvent != null) {
			// The state event carries the accumulator picked or created above.
			stateMachineEvent.setAccumulator(acc);
			super.postEvent(stateMachineEvent);
		}
	}
	
	/**
	 * Handles a network disconnection: records traffic stats for Wi-Fi, posts an MDS disconnect for mobile.
	 * @param type - The network type
	 */
	private void handleNetworkDisconnected(String type) {
		// A Wi-Fi disconnect only updates traffic statistics, and a mobile disconnect posts
		// MdsDisconnectedEvent; other types do nothing.
		if (NetworkUtil.isWiFiType(type)) {
			// update the total usage in database when wifi is disconnected
			UsageHelper usage = UsageHelper.getInstance(mContext);
			usage.updateTrafficStats();
		} else if (NetworkUtil.isMobileType(type)) {
				CellNetworkInfo mdsNi = NetworkService.getInstance(mContext).getMdsNetwork();
				// When NetworkService has no MDS network, a new one is built from the type so the
				// event still carries cell info.
				if (mdsNi==null) {
					Logger2.e(TAG,"MDS network null, creating MDS network");
					mdsNi = new CellNetworkInfo(mContext,type);
				}
				MdsDisconnectedEvent mdsDisconnectedEvent = new MdsDisconnectedEvent(getConnectMode(), mdsNi);
				CompositeAccumulator activeAcc = ConnectionAccumulatorHelper.getInstance(mContext).getActiveAccumulator();
				mdsDisconnectedEvent.setAccumulator(activeAcc);
				super.postEvent(mdsDisconnectedEvent);
		}
	}
	
	/**
	 * Immutable record of an SSID marked for a POI when a qualifying connection dropped.
	 */
	private class PoiMark {
		private final boolean markForPoi;
		private final String ssid;

		private PoiMark(boolean markForPoi, String ssid) {
			this.markForPoi = markForPoi;
			this.ssid = ssid;
		}

		public String getSsid() {
			return ssid;
		}

		public boolean shouldMarkConnectionForPoi() {
			return markForPoi;
		}
	}

	private class PoiResetTask extends TimerTask {
		/**
		 * True until the task runs; startPoiTimer reads it to keep an unfired countdown.
		 */
		private boolean poiMarkActive = true;
		private boolean isPoiMarkActive() { return poiMarkActive; }

		@Override
		public void run() {
			Logger2.i(TAG, "Reset Wifi POI mark flag");
			// Runs on the Timer thread and clears the mark, so an IP acquisition more than a
			// minute after the drop creates no POI.
			poiMark = null;
			poiMarkActive = false;
		}
	}

	/**
	 * Tracks whether the application is in foreground or background when the last connection was initiated.
	 */
	private class AppVisibilityTracker {
		/**
		 * UNINITIALIZED until a connection sets it, and again after a Wi-Fi disconnect that
		 * carried a DisableNetworkEvent.
		 */
		private AppState appState = AppState.UNINITIALIZED;
		AppForegroundListener foregroundListener = null;

        /**
         * Registers a listener for the app coming to the foreground.
         */
		private void registerForegroundListener() {
			// The listener overrides no methods; registering it lets the app foreground tracking
			// include this connection.
			foregroundListener = new AppForegroundListener() {
			};
			AppForeground.addAppInForegroundListener(foregroundListener);
		}
        /**
         * Removes the registered app visibility listener, if any.
         */
		public void removeListener() {
			// Does nothing when no listener was registered.
			if (null !=foregroundListener) {
                AppForeground.removeAppInForegroundListener(foregroundListener);
            }
		}
        /**
         * Resets the app visibility during connection, when wifi is disconnected.
         */
		public void resetAppVisibility(){
			 appState = AppState.UNINITIALIZED;
		}

        /**
         * Sets the current ui visibility state of the applciation. It is either in
         * foreground or in background.
         * @param network the connected network
         * @param mode the connection type, used for logging
         */
		public void setAppVisibilityDuringConnection(WifiNetwork network, ConnectionTrigger mode) {
			// The choice depends on getConnectMode(): anything other than USER_CONN checks the
			// real visibility, and a background result also registers a foreground listener.
			if (getConnectMode() != ConnectionTrigger.USER_CONN) {
				boolean bAppVisible = AppForeground.isAppInForeground();
				Logger2.d(TAG, "connectionMode=",mode,"bAppVisibilityDuringConnection=",bAppVisible);
				if (!bAppVisible) {
					appState = AppState.BACKGROUND;
					// registering for app foreground event to track the UI during OS connection in background
					Logger2.d(TAG,"registerForAppInForegroundEvent");
					registerForegroundListener();
				} else {
					appState = AppState.FOREGROUND;
				}
			} else {
				// user connections are always in the foreground
				appState = AppState.FOREGROUND;
			}
			Logger2.d(TAG, "connectionMode=",mode,"AppVisibilityDuringConnection=",appState);
		}

	}
}
