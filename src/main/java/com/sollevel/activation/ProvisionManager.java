/*
 * Drives profile activation and periodic profile updates for the client. A singleton talks to
 * login, profile-finder and update servers through per-request HTTP callbacks. It downloads the
 * listed resources on a background thread into the Profile_update staging directory, unpacks them,
 * and posts a task to its own Handler that swaps the candidate configuration and databases into
 * place. A private StateMachine (OFFLINE, IDLE, UPDATE_PENDING, UPDATE_ACTIVE, PROVISION_ACTIVE)
 * decides which request may start. Connectivity, screen-on and clock-change events and a
 * five-minute periodic message trigger update checks, and failed updates back off from 2 to 8
 * hours. Progress goes out as OMProvisionEvent, and the provisionState field chooses what each
 * HTTP 200 response means.
 */
package com.sollevel.activation;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sollevel.ResourceIds;
import com.sollevel.aca.AcaMigration;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.auth.fhis.data.FhisDbHelper;
import com.sollevel.cert.CertificateManager;
import com.sollevel.blacklist.BlacklistDatabase;
import com.sollevel.conn.cell.NetworkUtil;
import com.sollevel.conn.wlan.WifiUtil;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigLocation;
import com.sollevel.config.ConfigManager.ConfigSubdir;
import com.sollevel.config.CredentialsParser;
import com.sollevel.config.DsPreferences;
import com.sollevel.config.DownloadableResource;
import com.sollevel.config.NetworkListStore;
import com.sollevel.config.PasswordPrefs;
import com.sollevel.config.UpdateResponseXml;
import com.sollevel.config.UserPreferences;
import com.sollevel.credentials.ActivationMethod;
import com.sollevel.credentials.ConnectivityState;
import com.sollevel.credentials.ProfileAssignment;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.device.AppConstants;
import com.sollevel.device.ConfigMigrator;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.DozeUtil;
import com.sollevel.device.NaiStringBuilder;
import com.sollevel.device.NamedThread;
import com.sollevel.device.RecursiveFile;
import com.sollevel.device.StringUtils;
import com.sollevel.device.ZipUtil;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;
import com.sollevel.network.NetworkService;
import com.sollevel.notify.AcaMigrationCallback;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.sqm.ActivationConfirmSender;
import com.sollevel.ticket.activation.ActivationLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements DownloadStatusHolder so that downloadTask reports its outcome through
 * onDownloadStatusNotify. Most entry points lock on the singleton, and the periodic handler and
 * time-change receiver take the same lock, so state changes from those paths are serialized.
 */
public class ProvisionManager implements DownloadStatusHolder
{
    /**
     * Final outcome codes carried in OMProvisionEvent. They are also returned by
     * processDownloadedData and by Configuration.applyCredentials, and any value other than
     * SUCCESS from those calls stops the flow.
     */
    public enum ProvisionResult {
        NONE,
        SUCCESS,
        FAILED,
        INTERNAL_ERROR,
        INVALID_PROFILEID,
        INCOMPATIBLE_USERNAME,
        INCOMPATIBLE_DOMAIN,
        INCOMPATIBLE_PASSWORD,
        INCOMPATIBLE_PREFIX,
        INCOMPATIBLE_AUTO_CONNECT,
        SERVER_ERROR,
        ACTIVATION_ERROR,
        NO_INTERNET_CONNECTION,
        INVALID_PIN,
        INVALID_PROFILE_MODE,
        PROFILE_UP_TO_DATE
    }

    /**
     * Immediate answer to doProvision, startActivation and startUpdateCheck. It says whether a
     * request was started, refused or merged into a running one; the real outcome arrives later as
     * an OMProvisionEvent.
     */
    public enum ProvisionStatus {
        NONE,
        STATUS_UPDATE_IN_PROGRESS,
        STATUS_PROVISION_IN_PROGRESS,
        STATUS_CONFIGURATION_IN_PROGRESS,
        STATUS_BUSY,
        STATUS_PROVISION_SUCCESSFUL,
        STATUS_PROVISION_FAILED,
        STATUS_NO_UPDATES,
        STATUS_UPDATE_INTERNAL_ERROR,
        STATUS_NOT_POSSIBLE,
        STATUS_INTERNAL_ERROR,
        STATUS_INVALID_PROFILE,
        STATUS_INCOMPATIBLE_DOMAIN,
        STATUS_INCOMPATIBLE_PREFIX,
        STATUS_SERVER_ERROR,
        STATUS_ACTIVATION_ERROR,
        STATUS_INVALID_PIN,
        STATUS_INVALID_PROFILE_MODE
    }

    /**
     * Step of the HTTP exchange. handleHttpResponse uses it to read a 200 response:
     * REQUEST_AUTHORIZED means a login POST was sent and the profile request comes next, and
     * JOB_REQUEST_SUCCESS means the response body is the resource list. DOWNLOADED_RESOURCES and
     * CERTIFICATE_INSTALL_PENDING are only broadcast, and PROVISION_COMPLETED ends a run.
     */
    public enum ProvisionState {
        NONE,
        REQUEST_AUTHORIZED,
        JOB_REQUEST_SUCCESS,
        DOWNLOADED_RESOURCES,
        CERTIFICATE_INSTALL_PENDING,
        PROVISION_COMPLETED
    }

    /**
     * Only read by onProvisionFailed, which treats any value other than NONE as "a profile exists"
     * when it reports a failed activation.
     */
    public enum BundleState {
        NONE,
        PROCESSING,
        SUCEEDED,
        FAILED
    }

    /**
     * OFFLINE can only be entered or left through StateMachine.onConnectivityStateChange, because
     * setState ignores every change while the machine is OFFLINE.
     */
    private enum EngineState {
        IDLE,
        UPDATE_PENDING,
        UPDATE_ACTIVE,
        PROVISION_ACTIVE,
        OFFLINE
    }

    // how long should the updates be postponed if they fail
    private int retryIntervalHours = 1;

    // when was the last failed update attempt
    private long lastRetryTime = 0;

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which still fits in an int. isDailyUpdateDue compares the
     * time since the last update against it, and the log lines divide by 3,600,000 to print 24.
     */
    private static long updateIntervalMillis = 24 * 3600 * 1000;  // update interval in milliseconds: 24 hours
    private static final String LOG_TAG = "OM.ProvisionManager";
    /**
     * Name of the app-private directory that holds the active profile. It is also the resource
     * name that marks the profile entry in a downloaded bundle.
     */
    private static final String PROFILE_DKEY = "Profile";
    /**
     * Name of the app-private staging directory. downloadTask fills it and processDownloadedData
     * works from it before the swap.
     */
    private static final String PROFILE_UPDATE_DKEY = "Profile_update";

    /**
     * Subdirectory of Profile_update that holds the unpacked partner and OM config archives and
     * the certificates queued for install.
     */
    private static final String CUSTOM_CONFIG_SUBDIR = "Custom";

    private static final String GLOBAL_NOTIFICATIONS_FILE = "GlobalNotifications.zip";
    /**
     * Sent as the platform attribute of the activation confirm record.
     */
    private static final String PROFILE_FINDER_PRODUCT = "Android";

    /**
     * Handled by PeriodicUpdateHandler. The periodic message reschedules itself every
     * PERIODIC_UPDATE_DELAY, which is 300,000 ms or 5 minutes. The force message runs a
     * non-required update check at once.
     */
    private static final int PERIODIC_UPDATE_MSG = 2;
    private static final int FORCE_UPDATE_MSG = 3;
    private static final long PERIODIC_UPDATE_DELAY = 300000L;

    /**
     * Credentials that a caller passes to doProvision. processDownloadedData applies them to the
     * candidate config, and startUpdateCheck clears them so that a later update does not apply
     * them again.
     */
    private Configuration currentRequest;
    /**
     * Set from doProvision's restart argument and cleared by startUpdateCheck. SwapDbTask posts a
     * process restart after a swap when it is set.
     */
    private boolean restartPending;
    private String profileId;
    private String pin;
    private String email;
    private String latitude;

    private String longitude;
    /**
     * Records which path startActivation took. validateDownloadedProfile uses it to choose between
     * retrying through the login path and reporting INVALID_PROFILE_MODE. The 403 handler only
     * retries through login while it is false.
     */
    private boolean webLogin;
    private boolean testMode;
    /**
     * Parsed from the server's resource list in validateDownloadedProfile. The download thread and
     * onDownloadStatusNotify then read it, so it must be set before startDownloadThread runs.
     */
    private UpdateResponseXml resourceBundle;
    /**
     * True for update checks and false for doProvision activations. It selects the download URL
     * form, whether the PIN is saved, and whether activation confirms are sent and logs collected.
     */
    private boolean isUpdateMode;
    /**
     * Saved by ActivateTask for non-first activations and then reset to empty, so each token is
     * stored once.
     */
    private String activationToken;
    private ActivationConfirmSender.ActivationSource configSource;
    /**
     * Replaced on every processDownloadedData call. sendStatus sends it message 6 once a swap
     * finishes, and the download path passes null so that no message is sent.
     */
    private Handler resultHandler;
    private ActivationMethod activationMode;
    private CredentialsParser pendingProfile;
    private ClientSettings appStateStore;
    /**
     * Last state and result that were broadcast. sendProvisionIntent sets both, and
     * handleHttpResponse drops responses whose expected state no longer matches.
     */
    private ProvisionState provisionState;
    private ProvisionResult provisionResult;
    private static ProvisionManager instance;
    /**
     * Static so that the static getProfileUpdateDir can reach it. It is only set by the
     * constructor, so that method needs getInstance to have been called first.
     */
    private static Context appContext;
    private boolean  receiversRegistered = false;

    private StateMachine stateMachine;
    private BundleState bundleState;
    /**
     * Creates the singleton lazily under the class lock. The context from the first call is kept,
     * and contexts passed on later calls are ignored.
     */
    public static synchronized ProvisionManager getInstance(Context context)
    {
        if (instance == null)
        {
            ActivationLogger.i(LOG_TAG, "new instance");
            instance = new ProvisionManager(context);
        }
        return instance;
    }
    /**
     * startDownloadThread reuses this slot and only starts a new thread when no earlier download
     * is still alive.
     */
    private NamedThread downloadThread = null;
    private NamedThread updateThread = null;
    private NamedThread activationThread = null;

    /**
     * Static callback set through setProvisionManagerCallback. It is used to build update URLs and
     * to migrate partner files, and it is notified after swaps and deactivation.
     */
    private static AcaMigrationCallback provisionManagerCallback;
    private PreferenceProfileManager smcPreferenceProfileManager;

    private ApplicationContextHolder smcManagerData;

    /**
     * Context.getDir creates the directory if it is missing, so callers always get an existing
     * staging path.
     */
    public static File getProfileUpdateDir()
    {
        return appContext.getDir(PROFILE_UPDATE_DKEY, Context.MODE_PRIVATE);

    }

    /**
     * These Handlers use the no-argument constructor, so they bind to the Looper of the thread
     * that builds the manager. Every posted swap, activation, deactivation and restart task runs
     * on that thread.
     */
    private ProvisionHandler provisionHandler = new ProvisionHandler();

    private LocationEventHandler locationListener = new LocationEventHandler();
    private PeriodicUpdateHandler handler = new PeriodicUpdateHandler();

    /**
     * Field initializers, including the Handlers, run before this body. The order matters: the
     * state machine must exist before the connectivity check, and receivers are subscribed before
     * the first messages are queued.
     */
    private ProvisionManager(Context context)
    {
        provisionState = ProvisionState.NONE;
        activationMode = ActivationMethod.NONE;
        bundleState = BundleState.NONE;
        profileId = "";
        pin = "";
        email = "";
        latitude = "";
        longitude = "";
        activationToken = "";
        testMode = false;
        appContext = context;
        webLogin = false;
        downloadThread = null;
        updateThread = null;
        resourceBundle = null;
        appStateStore = ClientSettings.getInstance(appContext);
        stateMachine = new StateMachine();
        // The StateMachine starts OFFLINE. Reporting the current network state here moves it to
        // IDLE when a mobile-data or Wi-Fi connection is already up.
        boolean isNetUp = NetworkUtil.isMdsConnected(appContext) || WifiUtil.getInstance(appContext).isConnected();
        stateMachine.onConnectivityStateChange( isNetUp );
        ConfigManager config = ConfigManager.getInstance(context);
        profileId = config.getProfileID();
        provisionResult = ProvisionResult.NONE;

        registerReceivers();
        // request an immediate update
        handler.sendMessage(Message.obtain(handler, FORCE_UPDATE_MSG));
        // Enqueue an update task
        handler.sendEmptyMessageDelayed(PERIODIC_UPDATE_MSG, PERIODIC_UPDATE_DELAY);
        // The receiver registers itself with the context in its constructor, so no reference to it
        // needs to be kept here.
        new TimeSetReceiver(appContext);
        registerLocationListener();
    }

    /**
     * Loads the SMC manager data.
     */
    public void loadSMCManagerData()
    {
        smcPreferenceProfileManager = new PreferenceProfileManager(appContext);
        smcManagerData = new ApplicationContextHolder(appContext);
    }

    public PreferenceProfileManager getSMCPreferenceProfileManager()
    {
        return smcPreferenceProfileManager;
    }

    public BundleState getBundleState()
    {

        return bundleState;
    }

    /**
     * subscribe to connectivity and screen events
     * @return true if successful
     */
    private boolean registerReceivers()
    {
        ActivationLogger.i(LOG_TAG, "register BCR");
        if(receiversRegistered)
           return receiversRegistered;
        //register with event bus
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, new ConnectivityEventHandler());
        EventCenter.getInstance().subscribe(OMScreenEvent.class, new ScreenEventHandler());
        receiversRegistered = true;
        return receiversRegistered;
    }

    /**
     * create and register the TIME_SET intent filter with the OS
     */
    private class TimeSetReceiver
    {
        BroadcastReceiver timeSetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes the manager lock, the same lock as the periodic handler and the public
                // entry points.
                synchronized (ProvisionManager.this) {
                    String action = intent.getAction();
                    ActivationLogger.i(LOG_TAG, "Received intent: " + action);
                    if (action.equals(android.content.Intent.ACTION_TIME_CHANGED)) {
                        ActivationLogger.i(LOG_TAG, "Update State: " + stateMachine.toString());
                        Message msg = Message.obtain(handler, PERIODIC_UPDATE_MSG, Integer.valueOf(0));
                        handler.sendMessage(msg);
                    }
                }
            }
        };
        public TimeSetReceiver(Context context)
        {
            IntentFilter timeSetIntent = new IntentFilter();
            timeSetIntent.addAction(android.content.Intent.ACTION_TIME_CHANGED);
            context.registerReceiver(timeSetReceiver, timeSetIntent);
        }
    }

    /**
     * Class to handle our periodic background update tasks
     */
    @SuppressLint("HandlerLeak")
    private class PeriodicUpdateHandler extends Handler
    {
        /**
         * Runs on the Handler's thread under the manager lock. When the activated state is not 2,
         * the periodic branch returns before rescheduling, so no further periodic message is
         * queued until another one is sent, for example by a time change.
         */
        public void handleMessage(Message msg)
        {
            synchronized (ProvisionManager.this) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case PERIODIC_UPDATE_MSG: {
                        ActivationLogger.i(LOG_TAG, "Received PERIODIC_UPDATE_MSG");
                        int activateState = ClientSettings.getInstance(appContext).getAppActivatedState();
                        if(activateState != 2)
                        {
                            ActivationLogger.v(LOG_TAG, "Updates not allowed in default mode");
                            return;
                        }
                        // PROVISION_ACTIVE has no case here and ends in the default branch, so an
                        // activation in progress is only logged.
                        switch (stateMachine.getState()) {
                            case IDLE:
                            {
                                // IDLE only starts an update when the daily interval has passed.
                                // For example, a last update 25 hours ago calls doUpdate, and one
                                // 10 hours ago does nothing.
                                if (isDailyUpdateDue()) {
                                    ActivationLogger.i(LOG_TAG, "Initiating daily updates ..");
                                    getInstance(appContext).doUpdate();
                                }
                                break;
                            }
                            case UPDATE_PENDING:
                                retryPendingUpdates();
                                break;
                            case UPDATE_ACTIVE:
                            {
                                ActivationLogger.i(LOG_TAG, "Active Update is in progress");
                                break;
                            }
                            case OFFLINE:
                                // wait to resume if offline
                                break;
                            default:
                                ActivationLogger.i(LOG_TAG, "unknown state");
                        }
                        // reset the periodic update task
                        if (!hasMessages(PERIODIC_UPDATE_MSG))
                            sendEmptyMessageDelayed(PERIODIC_UPDATE_MSG, PERIODIC_UPDATE_DELAY);
                        break;
                    }
                    case FORCE_UPDATE_MSG: {
                        ActivationLogger.i(LOG_TAG, "Received FORCE_UPDATE_MSG ");
                        // A non-required check: when it fails the engine returns to IDLE rather
                        // than entering the retry backoff.
                        doUpdateImmediate();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Screen-on runs the same update decision as a reconnect. Unlike PeriodicUpdateHandler, it
     * does not take the manager lock.
     */
    private class ScreenEventHandler extends EventReceiver<OMScreenEvent>
    {
        public void onEvent(OMScreenEvent event)
        {
            if (event != null)
            {
                if (event.isScreenOn())
                     checkAutoUpdate();
            }
        }
    }
    /**
     * This class receives connection state change events.
     */
    private class ConnectivityEventHandler extends EventReceiver<OMConnectivityEvent>
    {
        /**
         * Drops null events before they reach onConnectivityEvent, which reads the event again
         * after its own null check.
         */
        public void onEvent(OMConnectivityEvent event_)
        {
            if (event_ != null)
                 onConnectivityEvent(event_);
        }
    }

     /**
     * This handles the state of connection to the network.
     * ReLaunch an update request on next available network
     * */
    private void onConnectivityEvent(OMConnectivityEvent event) {
        if (event != null) {
            ConnectivityState status = event.getConnectionState();
            switch (status) {
                case ONLINE: {
                    stateMachine.onConnectivityStateChange(true);
                    break;
                }
                case DISCONNECTED: {
                    stateMachine.onConnectivityStateChange(false);
                    break;
                }
                default:
                    break;
            }
        }
        ActivationLogger.i(LOG_TAG, "Status:", event.getConnectionState(),
                ", Network Type:", event.getNetworkType(), ", State: ", stateMachine.getState());
        checkAutoUpdate();
    }

    /**
     * Same decision table as the periodic handler but without rescheduling. The activated state
     * must be 2. Then IDLE starts an update when it is due, UPDATE_PENDING retries once the
     * backoff has passed, and the other states wait.
     */
    private void checkAutoUpdate()
    {
        int activateState = ClientSettings.getInstance(appContext).getAppActivatedState();
        if(activateState != 2)
        {
            ActivationLogger.v(LOG_TAG, "Updates not allowed in default mode");
            return;
        }

        switch (stateMachine.getState())
        {
            case IDLE:
                if (isDailyUpdateDue())
                {
                    ActivationLogger.i(LOG_TAG, "Initiating auto-update");
                    getInstance(appContext).doUpdate();
                }
                break;
            case UPDATE_ACTIVE:
                ActivationLogger.i(LOG_TAG, "Active Update is in progress");
                break;
            case UPDATE_PENDING:
                retryPendingUpdates();
                break;
            case OFFLINE:
                // wait to resume if offline
                break;
            default:
                ActivationLogger.i(LOG_TAG, "unknown state");
        }
    }

    /**
     * Keeps the latest coordinates as strings. sendActivationConfirm sends them, and
     * startActivation asks for a fresh fix through registerLocationRequest before each activation.
     */
    private class LocationEventHandler extends EventReceiver<OMLocationEvent>
    {
        public void onEvent(OMLocationEvent event) {
            if (event != null) {
                latitude = event.getLat();
                longitude = event.getLong();
            }
        }
    }
    /**
     * Handles the result of the resource download.
     * */
    public void onDownloadStatusNotify(DownloadStatusHolder.DownloadResult status_)
    {
        ActivationLogger.i(LOG_TAG, "Download Status: " + status_.toString());
        // Stays INTERNAL_ERROR for every failure except a DOWNLOAD_FAILED while the engine is
        // OFFLINE, which is reported as NO_INTERNET_CONNECTION.
        ProvisionResult result = ProvisionResult.INTERNAL_ERROR;
        switch (status_) {
            case DOWNLOAD_FAILED:
                if (stateMachine.getState() == EngineState.OFFLINE)
                    result = ProvisionResult.NO_INTERNET_CONNECTION;
            default:
                ActivationLogger.e(LOG_TAG, "Failed to download");
                collectLogs();
                sendActivationConfirm(profileId, "0.000", pin, email, "NotActivated");
                break;
            case DOWNLOAD_SUCCESSFUL:
                // The candidate (update) configuration, as distinct from the active one returned
                // by getInstance.
                ConfigManager config = ConfigManager.getUpdateInstance(appContext);

                // The custom archives must be unpacked and synced before loadConfig, or the
                // candidate would be loaded without the new partner and OM config files.
                applyUpdateConfig(config);

                config.loadConfig(true, true);

                if (!config.isValid()) {
                    ActivationLogger.e(LOG_TAG, "invalid configuration found!!");
                    result = ProvisionResult.INTERNAL_ERROR;
                    break;
                }
                // A configuration that parses but fails the platform check is reported as
                // INVALID_PROFILEID, and logs are collected.
                if (!config.isValidPlatform()) {
                    result = ProvisionResult.INVALID_PROFILEID;
                    collectLogs();
                    break;
                }

                // Passes false as the last flag, so SwapDbTask does not run the first-activation
                // path. Activation is instead recorded asynchronously by onActivationComplete just
                // below.
                result = processDownloadedData(resourceBundle.hasDirectory(), resourceBundle.hasPolicy(), resourceBundle.hasProfile(), false, null);
                break;
        }

        // processDownloadedData has already set IDLE on success, so setting it again here is
        // harmless. It also clears the update-requested flag.
        if (result == ProvisionResult.SUCCESS) {
            ActivationLogger.i(LOG_TAG, "provisioned successfully");
            ActivationLogger.i(LOG_TAG, "The next update will run after  " + (updateIntervalMillis / (1000 * 3600)) + " hours");
            onActivationComplete(false, false);
            stateMachine.setState(EngineState.IDLE);
        }
        else {

            // A failed required update goes to UPDATE_PENDING with a longer backoff so that it is
            // retried. A non-required one returns to IDLE, which drops the request.
            if (stateMachine.isUpdateRequested())
            {
                stateMachine.setState(EngineState.UPDATE_PENDING);
                increaseRetryInterval();
            }
            else
                stateMachine.setState(EngineState.IDLE);
            sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, result);
        }
    }

    /**
     * Records the activation through ActivateTask, either inline or posted. The PIN is stored only
     * for a non-first activation outside update mode, which is a doProvision activation.
     * CERTIFICATE_INSTALL_PENDING is broadcast when certificates queued during processing are
     * still waiting.
     */
    private void onActivationComplete(boolean firstActivation, boolean synchronous)
    {
        provisionHandler.recordActivationEvent(firstActivation, synchronous);
        if (!firstActivation && !isUpdateMode)
        {
            UserPreferences userPrefs = UserPreferences.getInstance(appContext);
            userPrefs.setPin(pin);
        }
        if (CertificateManager.needToInstallCerts())
        {
            sendProvisionIntent(ProvisionState.CERTIFICATE_INSTALL_PENDING, ProvisionResult.SUCCESS);
            ActivationLogger.i(LOG_TAG, "certificates are pending to be installed");
        }
    }

    /**
     * Order of work: broadcast DOWNLOADED_RESOURCES, apply caller credentials, load the network
     * directory, load the blacklist, queue certificates, unpack global notifications, extract the
     * FHIS database, then post the swap. Any failure before the swap returns early without posting
     * it. Exceptions from these steps are not caught here and reach the caller after the finally
     * block.
     */
    public ProvisionResult processDownloadedData(boolean hasNetwork,
              boolean hasPolicy, boolean hasProfile, boolean isRestartRequired,
                                                 Handler resultHandler)
    {
        // Replaced on every call, so a later sendStatus only notifies the handler from the most
        // recent call. The download path passes null.
        this.resultHandler = resultHandler;
        sendProvisionIntent(ProvisionState.DOWNLOADED_RESOURCES, ProvisionResult.SUCCESS);
        ProvisionResult result = ProvisionResult.SUCCESS;
        try {
            ConfigManager config = ConfigManager.getUpdateInstance(appContext);
            UserPreferences userPrefs = UserPreferences.getInstance(appContext);
            // apply the caller-supplied credentials to the update config
            if (currentRequest != null) {
                configSource = ActivationConfirmSender.ActivationSource.API;
                result = currentRequest.applyCredentials(config, userPrefs);
                if (result != ProvisionResult.SUCCESS) {
                    ActivationLogger.e(LOG_TAG, "Failed to apply the configuration");
                    return result;
                }

            }

            // Start loading network records to the DB
            if (hasNetwork && !WifiNetworkHelper.prepareDirectoryDB(appContext, false)) {
                ActivationLogger.e(LOG_TAG, "Failed to load directory records");
                result = ProvisionResult.INTERNAL_ERROR;
                return result;
            }
            if (hasNetwork && !WifiNetworkHelper.loadWifiRecords(appContext))
            {
                ActivationLogger.e(LOG_TAG, "Failed to load directory records");
                result = ProvisionResult.INTERNAL_ERROR;
                return result;
            }

            // A blacklist failure is not fatal. Clearing hasPolicy makes SwapDbTask keep the
            // current blacklist database instead of swapping in a half-loaded one.
            if (hasPolicy && !BlacklistDatabase.loadBlacklistNetworkRecords(appContext)) {
                ActivationLogger.w(LOG_TAG, "Failed to load black list records");
                hasPolicy = false;  //just continue even though we had a problem
            }
            File customDir = getCustomConfigDir();
            //queue up the certificates for installation after the update
            new CertificateManager(appContext).registerCertDirForInstall(customDir);
            unzipGlobalNotifications(config);
            logConfigState();
            // Extract FHIS to files directory during update
            FhisDbHelper.extractFhisDB(appContext, config);

            // The swap is posted to the Handler and runs later. This method returns SUCCESS before
            // the new configuration is active, and SwapDbTask broadcasts the completion.
            provisionHandler.swapDbConfig(hasNetwork, hasPolicy, isRestartRequired);
        } finally {
            // Only a successful run returns the engine to IDLE here. On failure the state is left
            // for the caller, such as onDownloadStatusNotify, which picks between UPDATE_PENDING
            // and IDLE.
            if (result == ProvisionResult.SUCCESS) {
                ActivationLogger.i(LOG_TAG, "The next update will run after  " + (updateIntervalMillis / (1000 * 3600)) + " hours");
                stateMachine.setState(EngineState.IDLE);
            }
        }
        return result;
    }

    /**
     * Apply the update config files.
     */
    private void applyUpdateConfig(ConfigManager config)
    {
        try {
            if (!resourceBundle.hasProfile())
                return;

            String outputDirStr = getCustomConfigDir().getPath();
            unzipConfigs(config, outputDirStr);

            syncConfigFiles(config);
        }
        catch (Exception e) {
            ActivationLogger.e(LOG_TAG, "Exception: ", e.getMessage());
        }

    }

    /**
     * Maps each archive to a folder of the same base name. For example, <dir>/omconfig.zip goes to
     * <dir>/omconfig and <dir>/partnerconfig.zip goes to <dir>/partnerconfig. The OM archive is
     * processed first, and the partner-file migration runs right after it is unpacked.
     */
    private void unzipConfigs(ConfigManager config, String outputDirStr) {
        Map<String, String> zipFiles = new HashMap<String, String> ();

        String omZipFile = outputDirStr + File.separator + "omconfig.zip";
        String partnerZipFile = outputDirStr + File.separator
                + "partnerconfig.zip";

        zipFiles.put(partnerZipFile, outputDirStr
                + File.separator + "partnerconfig");

        zipFiles.put(omZipFile, outputDirStr
                + File.separator + "omconfig");

        // unzip the files
        for (String zipFile : new String[]{omZipFile, partnerZipFile})
        {
            // A missing archive is skipped, so a bundle may carry either archive, both, or
            // neither.
            if (new RecursiveFile(zipFile).exists())
            {
                ZipUtil.unzip(zipFile, zipFiles.get(zipFile));
                // migrate the partner configuration files immediately
                if (zipFile.equals(omZipFile))
                {
                    ConfigMigrator.migratePartnerFiles(config, ConfigLocation.Custom,
                            provisionManagerCallback);
                }
            }
        }
    }

    /**
     * Handle activation request responses.
     *
     * @param httpClient the http client.
     */
    private void handleHttpResponse(HttpRequestClient httpClient, ProvisionState detailedState)
    {
        if (provisionState != detailedState)
        {
            ActivationLogger.e(LOG_TAG, "State mismatch! Discarding state: " + detailedState.toString());
            return;
        }

        String content = httpClient.getResponseData();
        switch (detailedState)
        {
            case REQUEST_AUTHORIZED:
                ConfigManager config = ConfigManager.getInstance(appContext);
                ClientSettings clientsettings = ClientSettings.getInstance(appContext);

                String buildVersion = appContext.getString(ResourceIds.StringIds.ipass_configuration_version);
                StringBuilder buffer = new StringBuilder();
                // Updates take the URL from the config. Activation builds it by hand: with profile
                // id 12345 and test mode off the query is ?id=<client
                // id>&profileid=12345.V0&test=false. Both forms then get
                // &acceptszip=true&cv=<configuration version>.
                if (isUpdateMode)
                {
                	buffer.append(config.getUpdateUrl(clientsettings.getClientID(), provisionManagerCallback));
                }
                else
                {
                    buffer.append(config.getUpdateURL());
                    buffer.append("?id=");
                    buffer.append(URLEncoder.encode(clientsettings.getClientID()));
                    buffer.append("&profileid=");
                    buffer.append(URLEncoder.encode(profileId + ".V0"));
                    buffer.append("&test=");
                    if (testMode)
                        buffer.append("true");
                    else
                        buffer.append("false");
                }
                buffer.append("&acceptszip=true");
                buffer.append("&cv=");
                buffer.append(buildVersion);
                String url = buffer.toString();
                // The Set-Cookie header from the login response is copied into the WebView cookie
                // store for the download URL. A failure here ends the run as INVALID_PIN and
                // returns the engine to IDLE.
                try {
                    CookieSyncManager.createInstance(appContext).sync();
                    CookieManager.getInstance().setCookie(url, httpClient.getResponseHeader("Set-Cookie"));
                }
                catch (Exception e) {
                    ActivationLogger.e(LOG_TAG, "Exception occured :" + e.getMessage());
                    stateMachine.setState(EngineState.IDLE);
                    sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                    break;
                }
                ActivationLogger.i(LOG_TAG, "sendHttpRequest to download profile" );
                httpClient.sendHttpRequest(url, 0, null);
                // Moves to the next step so that the next 200 response is read as the resource
                // list.
                setProvisionState(ProvisionState.JOB_REQUEST_SUCCESS);
                break;
            case JOB_REQUEST_SUCCESS:
            {
                // On failure validateDownloadedProfile has already set the state and broadcast the
                // result, so the only remaining work is to skip the download.
                if (validateDownloadedProfile(content))
                {
                    ActivationLogger.i(LOG_TAG, "Resources found");
                    /** Initiate a thread and start download of the resources*/
                    startDownloadThread();
                }
                else
                {
                    // failure was handled in the validate call above
                    break;
                }
                break;
            }
            // Any other step has no follow-up request. The engine returns to IDLE and the last
            // state and result are broadcast again.
            default:
                ActivationLogger.e(LOG_TAG , String.format("unknown detailed state %s", detailedState.toString()));
                stateMachine.setState(EngineState.IDLE);
                sendProvisionIntent(provisionState, provisionResult);
                break;

        }
    }

    /**
     * Only one download runs at a time. If the previous thread is still alive, no new thread is
     * started and the running one keeps using the shared resourceBundle.
     */
    private void startDownloadThread()
    {
        if (downloadThread == null || !downloadThread.isAlive())
        {
            downloadThread = new NamedThread(downloadTask, "OM.ProvisionMgr.downloadThread");
            downloadThread.start();
        }
    }
    /**
     * Runs on its own thread. It clears Profile_update and seeds it with the active profile when
     * the bundle has no compressed profile. It then downloads every resource, extracts a
     * compressed profile, and reports exactly one status to onDownloadStatusNotify before
     * returning.
     */
    private Runnable downloadTask = new Runnable()
    {
        public void run()
        {
            boolean hasCompressedProfile = false;

            RecursiveFile profileUpdateDir = new RecursiveFile(appContext.getDir(PROFILE_UPDATE_DKEY, Context.MODE_PRIVATE).toString());

            // Decides before any download whether the bundle replaces the whole profile
            // (compressed Profile entry) or only patches parts of it.
            for (DownloadableResource resrc : resourceBundle.getResourceList())
            {
                if (resrc.getName().equals(PROFILE_DKEY) && resrc.isCompressed())
                {
                    hasCompressedProfile = true;
                    break;
                }
            }

            try {
                // clean-up the download dir
                ActivationLogger.i(LOG_TAG, "Cleaning Profile_update directory");
                // Deleting and recreating the staging directory keeps files from an earlier
                // attempt out of this bundle.
                profileUpdateDir.delete();
                profileUpdateDir.mkdirs();
            }
            catch (Exception e) {
                ActivationLogger.e(LOG_TAG, e.getMessage());
                onDownloadStatusNotify(DownloadResult.DOWNLOAD_INTERNAL_ERROR);
                return;
            }

            if (hasCompressedProfile)
            {
                ActivationLogger.i(LOG_TAG, "Update contains profile");
            }
            else
            {
                // In a partial bundle the downloaded files overlay a copy of the active profile,
                // so Profile_update still ends up as a complete profile.
                ActivationLogger.i(LOG_TAG, "Update does not contain profile, copying Profile to Profile_update");

                RecursiveFile profileDir = new RecursiveFile(appContext.getDir(PROFILE_DKEY, Context.MODE_PRIVATE).toString());

                // copy the existing profile to profile_update directory to facilitate
                // processing of partial update bundle resources
                try {
                    profileUpdateDir.copyDir(profileDir);
                }
                catch (Exception e) {
                    onDownloadStatusNotify(DownloadResult.DOWNLOAD_INTERNAL_ERROR);
                    ActivationLogger.e(LOG_TAG, e.getMessage());
                    return;
                }
            }
            // The first download or extraction failure stops the loop and reports DOWNLOAD_FAILED.
            // The remaining resources are not fetched.
            for (DownloadableResource resrc : resourceBundle.getResourceList())
            {
                if (!resrc.downloadToInternalMemory(appContext, PROFILE_UPDATE_DKEY))
                {
                    ActivationLogger.e(LOG_TAG, String.format("download failed %s", resrc.getUrl()));
                    onDownloadStatusNotify(DownloadResult.DOWNLOAD_FAILED);
                    return;
                }

                if (resrc.getName().equals(PROFILE_DKEY) && resrc.isCompressed())
                {
                    if (!ZipUtil.extractZipFile(appContext, PROFILE_UPDATE_DKEY,
                            resrc.getFilename(), PROFILE_UPDATE_DKEY))
                    {
                        ActivationLogger.e(LOG_TAG, "Error while extracting the zip file");
                        onDownloadStatusNotify(DownloadResult.DOWNLOAD_FAILED);
                        return;
                    }
                }
            }

              onDownloadStatusNotify(DownloadResult.DOWNLOAD_SUCCESSFUL);
        }
    };

    /**
     * Parses the server's resource list into resourceBundle. An invalid list during a required
     * update schedules a retry and stops. An invalid list otherwise continues to the empty-list
     * check. An empty list counts as "nothing to download" and ends the run here, except in one
     * case that retries activation through login.
     */
    private boolean validateDownloadedProfile(String resourceList)
    {
        resourceBundle = new UpdateResponseXml("", resourceList);

        if (! resourceBundle.isValid())
        {
            ActivationLogger.e(LOG_TAG, "DOWNLOAD_FAILED");
            if (stateMachine.isUpdateRequested())
            {
                stateMachine.setState(EngineState.UPDATE_PENDING);
                increaseRetryInterval();
                sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.FAILED);
                return false;
            }
        }

        // Stamping the last update time means isDailyUpdateDue stays false for the next 24 hours
        // even though nothing was downloaded.
        if (resourceBundle.getResourceList().size() == 0)
        {
            ClientSettings.getInstance(appContext).setLastUpdate();
            stateMachine.setState(EngineState.IDLE);
            // This local variable hides the field of the same name and holds a ProvisionState, not
            // a ProvisionResult.
            ProvisionState provisionResult;
            ProvisionResult status;
            if (isUpdateMode)
            {
                ActivationLogger.i(LOG_TAG, "PROFILE_UP_TO_DATE");
                ActivationLogger.i(LOG_TAG, "The next update is scheduled to run after  " + (updateIntervalMillis / (1000 * 3600)) + " hours");
                provisionResult = ProvisionState.PROVISION_COMPLETED;
                status = ProvisionResult.PROFILE_UP_TO_DATE;
            }
            else if(!webLogin)
            {
                ActivationLogger.i(LOG_TAG, "NO_RESOURCES");
                startActivation(profileId, pin, true);
                return false;
            }
            else
            {
                ActivationLogger.i(LOG_TAG, "INVALID_MODE");
                provisionResult = ProvisionState.PROVISION_COMPLETED;
                status = ProvisionResult.INVALID_PROFILE_MODE;
            }
            sendProvisionIntent(provisionResult, status);
            return false;
        }
        return true;
    }

    /**
     * Synchronize the active bundle config directories with the candidate bundle:
     * files the candidate does not have are removed, and directories missing from the
     * candidate are deleted from the active bundle.
     */
    private void syncConfigFiles(ConfigManager candidateConfig)
    {

        ConfigSubdir[] allSubdirs = new ConfigSubdir[] {ConfigSubdir.OmConfig, ConfigSubdir.PartnerConfig};
        for (ConfigSubdir subdir : allSubdirs)
        {
            String activeDir = ConfigManager.getInstance(appContext).makeConfigPath(
                    ConfigLocation.Bundle, subdir, "");
            RecursiveFile activeFile = new RecursiveFile(activeDir);

            String candidateDir = candidateConfig.makeConfigPath(
                    ConfigLocation.Custom, subdir, "");
            RecursiveFile candidateFile = new RecursiveFile(candidateDir);
            if (candidateFile.exists())
            {
                //candidate bundle has the directory, so remove the stale files from the active bundle
                deleteStaleFiles(activeFile, candidateFile);
                ActivationLogger.i(LOG_TAG, "Synchronize files src=", candidateFile, ", Dest=", activeFile);
            }
            else if (activeFile.exists())
            {
                //candidate does not have Omconfig or Partnerconfig but active does so delete the active files
                activeFile.delete();
                ActivationLogger.i(LOG_TAG, "Deleting " + activeFile);
            }
        }
    }

    /**
     * Compares top-level names only. For example, if active holds a.xml and b.xml and candidate
     * holds a.xml, only b.xml is deleted. Files new in the candidate are not copied here. list
     * returns null when active is not a readable directory, and nothing is deleted then.
     */
    private void deleteStaleFiles(File active, final File candidate)
    {
        String[] deleteThese = active.list( new FilenameFilter() {
            public boolean accept(File dir, String file) {
                File fd = new File(candidate, file);
                return (!fd.exists());
            }
        });

        if (deleteThese != null)
        {
            for (String s : deleteThese)
            {
                File del = new File(active, s);
                if (del.exists())
                    del.delete();
            }
        }
    }

    /**
     * Sends nothing in update mode, so only activations produce confirm records, including the
     * Activated record sent from SwapDbTask. The nai attribute is a full NAI string only when both
     * domain and user name are set; otherwise it is the plain user name.
     */
    private void sendActivationConfirm(String profileId, String profileVersion,
                                       String pin, String email, String status)
    {
        if (!isUpdateMode)
        {
            String bundleClass = appContext.getString(ResourceIds.StringIds.target_class);
            String name = appContext.getString(ResourceIds.StringIds.entity_name);
            String version = appContext.getString(ResourceIds.StringIds.ipass_internal_version_number);
            String guid = DeviceIdentity.getSecuredDeviceId(appContext);
            String companyId = ConfigManager.getInstance(appContext).getCompanyID();
            String authenticationFormat = ConfigManager.getInstance(appContext).getAccounts().getAuthFormat();
            UserPreferences userPref = UserPreferences.getInstance(appContext);
            NaiStringBuilder nai = new NaiStringBuilder();
            nai.setAuthFormat(authenticationFormat);
            nai.setUserName(userPref.getUserName());
            nai.setCustomerPrefix(userPref.getPrefix());
            String userName = userPref.getUserName();
            if (!StringUtils.isNullOrEmpty(userPref.getDomain())
                    && !StringUtils.isNullOrEmpty(userName)) {

                nai.setDomain(userPref.getDomain());
                userName = nai.naiString(ConfigManager.getInstance(appContext));
            }

            ActivationConfirmSender confirmSender = new ActivationConfirmSender();
            confirmSender.setAttribute("bundleClass", bundleClass);
            confirmSender.setAttribute("name", name);
            confirmSender.setAttribute("platform", PROFILE_FINDER_PRODUCT);
            confirmSender.setAttribute("version", version);
            confirmSender.setAttribute("profileId", profileId);
            confirmSender.setAttribute("profileVersion", profileVersion);
            confirmSender.setAttribute("pin", pin);
            confirmSender.setAttribute("companyId", companyId);
            confirmSender.setAttribute("email", email);
            confirmSender.setAttribute("guid", guid);
            confirmSender.setAttribute("nai", userName);
            confirmSender.setAttribute("status", status);
            confirmSender.setAttribute("lat", latitude);
            confirmSender.setAttribute("lng", longitude);
            confirmSender.sendActivationConfirmRecord(appContext, configSource);
        }
    }

    /**
     * This method unzips GlobalNotifications.zip in the profile folder after update.
     */

    private  void unzipGlobalNotifications(ConfigManager config) {
        String outputDirStr = config.makeConfigPath(ConfigLocation.Profile,
                ConfigSubdir.None, "");

        String globalNotificationZip = outputDirStr + GLOBAL_NOTIFICATIONS_FILE;
        File  GNZipFile = new File(globalNotificationZip);

        if (GNZipFile.exists()) {
            ActivationLogger.i(LOG_TAG, "Unzipping " + globalNotificationZip);
            ZipUtil.unzip(globalNotificationZip,
                    outputDirStr);
        }
    }

    /**
     * Logs the record counts of the active and candidate network databases so that both can be
     * compared before the swap.
     */
    private void logConfigState()
    {
        WifiNetworkHelper helper = WifiNetworkHelper.getInstance(appContext);
        int recordCount = helper.getRecordCount();
        helper = WifiNetworkHelper.getUpdateInstance(appContext);
        int updateRecordCount = helper.getRecordCount();

        ActivationLogger.i(LOG_TAG, String.format("valid config: %s record count = %d update record count = %d",
                Boolean.toString(ConfigManager.getInstance(appContext).isValid()),
                recordCount,
                updateRecordCount
        ));
    }

    /**
     * Sets the tracked state and result before broadcasting. This is also how a terminal broadcast
     * such as PROVISION_COMPLETED makes later responses fail handleHttpResponse's state check.
     */
    public void sendProvisionIntent(ProvisionState status, ProvisionResult result)
    {
        // this update is used to track the progress of provisioning
        provisionState = status;
        provisionResult = result;

        boolean forceAutoConnect = ConfigManager.getInstance(appContext).hasForceAutoConnectDir();
        OMProvisionEvent event = new OMProvisionEvent(provisionState, provisionResult, forceAutoConnect, false);
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Same as the two-argument form but passes the caller's mainscreen flag in the event instead
     * of false.
     */
    public void sendProvisionIntent(ProvisionState status, ProvisionResult result, boolean mainscreen)
    {
        // this update is used to track the progress of provisioning
        provisionState = status;
        provisionResult = result;

        boolean forceAutoConnect = ConfigManager.getInstance(appContext).hasForceAutoConnectDir();
        OMProvisionEvent event = new OMProvisionEvent(provisionState, provisionResult, forceAutoConnect, mainscreen);
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Writes the pending profile and then clears the field, so a later activation does not save it
     * again.
     */
    private void savePendingProfile()
    {
        ActivationDataWriter saveData = new ActivationDataWriter(appContext);
        saveData.save(pendingProfile);
        pendingProfile = null;
    }

    /**
     * Reload the SMC manager data and notify the result handler, if any.
     */
    public void sendStatus(ProvisionState provisionState, ProvisionResult provisionResult)
    {
        loadSMCManagerData();

        if(resultHandler != null)
            resultHandler.sendEmptyMessage(6);
    }

    /**
     * Builds the login form body. For example, id " 12345 ", version ".V0" and PIN "9876" give
     * profileid=12345.V0&pin=9876, with the id trimmed and both values URL-encoded. An empty or
     * null id returns an empty string.
     */
    private static String buildStartActivationParams(String profileId, String profileVersion, String pin_)
    {
        StringBuffer requestStr = new StringBuffer();
        if (StringUtils.isNullOrEmpty(profileId))
        {
            ActivationLogger.e(LOG_TAG, "profile ID is empty!!");
        }
        else
        {
            String profileIdEncoded = URLEncoder.encode(profileId.trim() + profileVersion);
            String pinCodeEncoded = URLEncoder.encode(pin_);

            requestStr.append("profileid=");
            requestStr.append(profileIdEncoded);

            requestStr.append("&pin=");
            requestStr.append(pinCodeEncoded);
        }

        return requestStr.toString();
    }

    /**
     * Start the activation: with web login the credentials are posted to the login URL,
     * otherwise the profile finder is queried for the profile id.
     */
    private ProvisionStatus startActivation(String profileId_, String pin_, boolean webLogin_)
    {
        synchronized (this)
        {
            ActivationLogger.i(LOG_TAG, "activate: entering with state: " + stateMachine.getState());
            ProvisionStatus result = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
            // The location request goes out before the HTTP request so that coordinates can be in
            // place when the confirm record is built.
            registerLocationRequest();
            switch (stateMachine.getState())
            {
                case IDLE:
                case UPDATE_PENDING:
                {
                    webLogin = webLogin_;
                    if (webLogin)
                    {
                        String params = buildStartActivationParams(profileId_, ".V0", pin_);
                        String loginFormat = ConfigManager.getInstance(appContext).getLoginURL();
                        stateMachine.setState(EngineState.PROVISION_ACTIVE);
                        // The step is set before the request is sent, so a 200 answer is routed to
                        // the cookie-and-download branch of handleHttpResponse.
                        provisionState = ProvisionState.REQUEST_AUTHORIZED;
                        
                        HttpCallback httpClient = new HttpCallback(AppConstants.appName);
                        // Cookies are cleared so that the session cookie from this login is the
                        // one copied into the WebView store.
                        httpClient.getHttpClient().clearCookies();
                        httpClient.sendHttpRequest(loginFormat, 1, params);
                    }
                    else
                    {
                        String buildVersion = appContext.getString(ResourceIds.StringIds.ipass_configuration_version);
                        String url = ConfigManager.getInstance(appContext).getProfileFinderURL()
                                + "?targetplatform=Android"
                                + "&targetclass=" + appContext.getString(ResourceIds.StringIds.target_class) //getting target class from resource values
                                + "&profileid=" + URLEncoder.encode(profileId_.trim())
                                + "&acceptszip=true" 
                                + "&cv=" + buildVersion;
                        
                        stateMachine.setState(EngineState.PROVISION_ACTIVE);
                        // Skips the login step: the finder's 200 answer is read directly as the
                        // resource list.
                        provisionState = ProvisionState.JOB_REQUEST_SUCCESS;
                        
                        HttpCallback httpClient = new HttpCallback(AppConstants.appName);                       
                        httpClient.sendHttpRequest(url, 0, null);                      
                    }
                    break;
                }
                default:
                    result = ProvisionStatus.STATUS_NOT_POSSIBLE;
                    break;
            }
            return result;
        }
    }

    /**
     * Start an update check.
     * @param  isUpdateRequired : keep the update requested so that it is retried on failure.
     */
    private ProvisionStatus startUpdateCheck(boolean isUpdateRequired)
    {
        synchronized (this)
        {
            int activateState = ClientSettings.getInstance(appContext).getAppActivatedState();
            if (activateState != 2)
            {
                ActivationLogger.v(LOG_TAG, "Updates not allowed in default mode");
                return ProvisionStatus.NONE;
            }

            // Cleared so that caller credentials from an earlier doProvision are not applied to
            // this update's candidate config.
            currentRequest = null;
            ActivationLogger.i(LOG_TAG, "checkForUpdate: entering with state: " + stateMachine.getState());
            ProvisionStatus result = ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
            switch (stateMachine.getState())
            {
                case IDLE:
                case UPDATE_PENDING:
                {
                    restartPending = false;
                    isUpdateMode = true;
                    if (stateMachine.getState() == EngineState.IDLE)
                    {
                        resetRetryInterval();
                        stateMachine.setUpdateRequested(isUpdateRequired);
                    }
                    else
                    {
                        stateMachine.setUpdateRequested(isUpdateRequired || stateMachine.isUpdateRequested());
                    }

                    ConfigManager config = ConfigManager.getInstance(appContext);
                    UserPreferences userPrefs = UserPreferences.getInstance(appContext);
                    ClientSettings clientSettings = ClientSettings.getInstance(appContext);

                    HttpCallback httpInterface = new HttpCallback(AppConstants.appName);
                    httpInterface.getHttpClient().clearCookies();
                    String pinExt = userPrefs.getPin();
                    // With a stored PIN the update first logs in, and handleHttpResponse then
                    // builds the update URL because isUpdateMode is true. Without a PIN the update
                    // URL is requested directly. For example, profile 12345 at version 5 posts
                    // profileid=12345.V5.
                    if (!StringUtils.isNullOrEmpty(pinExt))
                    {
                        String params = buildStartActivationParams(config.getProfileID(),
                                ".V" + config.getProfileVersion(), pinExt);
                        String loginFormat = config.getLoginURL();
                        stateMachine.setState(EngineState.UPDATE_ACTIVE);
                        setProvisionState(ProvisionState.REQUEST_AUTHORIZED);
                        httpInterface.sendHttpRequest(loginFormat, 1, params);
                    }
                    else
                    {
                        String buildVersion = appContext.getString(ResourceIds.StringIds.ipass_configuration_version);
                        StringBuilder buffer = new StringBuilder();

                        buffer.append(config.getUpdateUrl(clientSettings.getClientID(), provisionManagerCallback));
                        buffer.append("&acceptszip=true");
                        buffer.append("&cv=");
                        buffer.append(buildVersion);
                        String url = buffer.toString();
                        ActivationLogger.i(LOG_TAG, "sendHttpRequest to download profile" );
                        httpInterface.sendHttpRequest(url, 0, null);
                        setProvisionState(ProvisionState.JOB_REQUEST_SUCCESS);
                    }
                    break;
                }
                // An activation is running, so no update is queued. The caller only learns that
                // work is in progress.
                case PROVISION_ACTIVE:
                    result = ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                    break;
                case UPDATE_ACTIVE:
                {
                    ActivationLogger.i(LOG_TAG, "An update is already in progress");
                    // The request flag is merged so that, if the running update fails, a required
                    // request still moves it to UPDATE_PENDING.
                    stateMachine.setUpdateRequested(isUpdateRequired || stateMachine.isUpdateRequested());
                    result = ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                    break;
                }
                // A required update only sets the flag; when the network returns,
                // onConnectivityStateChange moves to UPDATE_PENDING. A non-required one falls
                // through to default and is refused.
                case OFFLINE:
                    if (isUpdateRequired)
                    {
                        stateMachine.setUpdateRequested(true);
                        if (stateMachine.getState() == EngineState.IDLE)
                        {
                            resetRetryInterval();
                            stateMachine.setState(EngineState.UPDATE_PENDING);
                        }
                        result = ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
                        break;
                    }
                default:
                    result = ProvisionStatus.STATUS_NOT_POSSIBLE;
                    break;
            }
            return result;
        }
    }

    private void resetRetryInterval()
    {
        retryIntervalHours = 1;
    }

    /**
     * Example: with lastRetryTime T and a 2-hour interval, a check at T+1h returns at once and a
     * check at T+2h or later starts a required update. When lastRetryTime is 0 the retry starts
     * immediately.
     */
    private void retryPendingUpdates()
    {
        if (lastRetryTime != 0)
        {
            // Computed in int and then widened. The largest value, 8 * 3,600,000 = 28,800,000 ms,
            // fits in an int.
            long diff = retryIntervalHours * 3600 * 1000;
            long next = lastRetryTime + diff;
            if (System.currentTimeMillis() < next)
                return;
            else
                ActivationLogger.i(LOG_TAG, "Initiating pending retry updates ..");
        }
        else
            ActivationLogger.i(LOG_TAG, "Initiating pending updates ..");

        startUpdateCheck(true);
    }

    /**
     * Stamps the failure time and doubles the wait. Starting from 1 after resetRetryInterval,
     * successive failures give waits of 2, 4, 8 and then 8 hours.
     */
    private void increaseRetryInterval()
    {
        lastRetryTime = System.currentTimeMillis();
        // the interval has the format 2^n
        retryIntervalHours = retryIntervalHours * 2;

        // initial retry is 1 hour and max is 8 hours
        retryIntervalHours = retryIntervalHours < 8 ? retryIntervalHours : 8;

        ActivationLogger.i(LOG_TAG, "The next update retry will run after " + retryIntervalHours + " hours");
    }

    private void setProvisionState(ProvisionState detailedState)
    {
        provisionState = detailedState;
    }

    /**
     * Never due while the device is dozing. Otherwise it is due once 24 hours have passed since
     * the stored last update: 23 hours gives false and 24 hours gives true.
     */
    private boolean isDailyUpdateDue()
    {
        boolean  dueUpdate = false;

        if (DozeUtil.isDozing(appContext))   // device is in doze mode, we don't want to wake it up every 24 hours..
           return dueUpdate;

        ClientSettings clientSettings = ClientSettings.getInstance(appContext);
        if (System.currentTimeMillis() - clientSettings.getLastUpdate() >= updateIntervalMillis)
           dueUpdate = true;

        return dueUpdate;
    }

    /**
     * Used by DeactivateTask so that no stale step or result survives a deactivation.
     */
    private void resetProvisionState()
    {
        provisionState = ProvisionState.NONE;
        provisionResult = ProvisionResult.NONE;
    }

    /**
     * Callback for the activation and update http requests.
     */
    private class HttpCallback implements com.sollevel.http.HttpCallback
    {
        HttpRequestClient httpClient = null;

        public HttpCallback(String appName)
        {
            httpClient = new HttpRequestClient(this, appName);
        }

        public HttpRequestClient getHttpClient()
        {
            return httpClient;
        }

        @Override
        public void httpInterfaceCallback(Request2 request)
        {
            // Locks this callback object, not the manager, so this block does not exclude the
            // manager's synchronized methods.
            synchronized (this)
            {
                int statusCode = httpClient.getStatusCode();
                switch (statusCode)
                {
                    case 200:
                        handleHttpResponse(httpClient, provisionState);
                        break;
                    case 401:
                        ActivationLogger.i(LOG_TAG, "pin mismatch");
                        stateMachine.setState(EngineState.IDLE);
                        sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                        sendActivationConfirm(profileId, "0.000", pin, email, "NotActivated");
                        onProvisionFailed();
                        break;
                    case 403:
                        // Example: a profile-finder request with PIN 9876 gets 403. The engine
                        // returns to IDLE and startActivation sends the login POST. Because
                        // webLogin is then true, a second 403 takes the INVALID_PIN path instead
                        // of looping.
                        if (!StringUtils.isNullOrEmpty(pin) && !webLogin)
                        {
                            ActivationLogger.i(LOG_TAG, "Authorizing the request");
                            stateMachine.setState(EngineState.IDLE);
                            startActivation(profileId, pin, true);
                            break;
                        }
                        ActivationLogger.i(LOG_TAG, "no pin");
                        // Stamping the last update time keeps the daily check from hitting the
                        // same 403 again for 24 hours.
                        ClientSettings.getInstance(appContext).setLastUpdate();
                        stateMachine.setState(EngineState.IDLE);
                        sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                        sendActivationConfirm(profileId, "0.000", pin, email, "NotActivated");
                        onProvisionFailed();
                        break;
                    case 404:
                        ActivationLogger.i(LOG_TAG, "not found");
                        stateMachine.setState(EngineState.IDLE);
                        sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.INVALID_PIN);
                        sendActivationConfirm(profileId, "0.000", pin, email, "NotActivated");
                        onProvisionFailed();
                        break;
                    default:
                    {
                        ProvisionResult result = ProvisionResult.ACTIVATION_ERROR;
                        onProvisionFailed();
                        // A negative status code means no HTTP answer arrived, so the client's
                        // exception message is logged and SERVER_ERROR is reported.
                        if (statusCode < 0)
                        {
                            result = ProvisionResult.SERVER_ERROR;
                            ActivationLogger.e(LOG_TAG, "socket exception: " + httpClient.getExceptionMessage());
                        }
                        else
                            ActivationLogger.e(LOG_TAG, "server error: " + httpClient.getStatusCode());
                        // A failed required update goes to UPDATE_PENDING with backoff. Any other
                        // failure returns to IDLE, which also clears the request flag.
                        if (stateMachine.isUpdateRequested())
                        {
                            stateMachine.setState(EngineState.UPDATE_PENDING);
                            increaseRetryInterval();
                        }
                        else
                            stateMachine.setState(EngineState.IDLE);
                        sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, result);
                        break;
                    }
                }
            }
        }

        public void sendHttpRequest(String url, int method, String params)
        {
            httpClient.sendHttpRequest(url, method, params);
        }
    }

    /**
     * Runs activation, deactivation, database swap and restart tasks.
     */
    private class ProvisionHandler extends Handler
    {
        /**
         * Ends the process immediately. Unlike doRestart, it schedules no relaunch.
         */
        private class RestartTask implements Runnable
        {
            public void run()
            {
                ActivationLogger.i(LOG_TAG, "RESTARTING...");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        /**
         * Swaps the network DB, then the blacklist, each only when its flag is set, and then
         * always the configuration. It then flushes cached networks, notifies the callback,
         * reinitialises policy, stamps the update time and sends the Activated confirm. The
         * finally block broadcasts SUCCESS even when a step threw.
         */
        private class SwapDbTask implements Runnable
        {
            private boolean swapDb;
            private boolean swapBlacklist;
            private boolean activateOnSuccess;

            SwapDbTask(boolean swapNetworks, boolean swapBlacklist_, boolean activateOnSuccess)
            {
                swapDb = swapNetworks;
                swapBlacklist = swapBlacklist_;
                this.activateOnSuccess = activateOnSuccess;
            }

            public void run()
            {
                try
                {
                    ActivationLogger.i(LOG_TAG, String.format("swapDbConfig: swapDb=%s", Boolean.valueOf(swapDb)));
                    if (swapDb)
                        WifiNetworkHelper.swapInstances(appContext);
                    if (swapBlacklist)
                    {
                        ActivationLogger.i(LOG_TAG, "Swap BlacklistNetwork DB");
                        BlacklistDatabase.swapInstances(appContext);
                    }

                    // The profile id and version for the confirm record are read after this swap.
                    ConfigManager.swapInstances(appContext);
                    // flush out the network list in memory as it is no longer valid
                    NetworkListStore.getInstance(appContext).clearCache();
                    provisionManagerCallback.handleUpdate();
                    CMPolicyManager.getInstance().reinit();
                    appStateStore.setLastUpdate();
                    ConfigManager config = ConfigManager.getInstance(appContext);
                    String profileId = config.getProfileID();
                    String version = config.getProfileVersion();
                    sendActivationConfirm(profileId, version, pin, email, "Activated");

                }
                catch (Exception e)
                {
                    ActivationLogger.e(LOG_TAG, e.getMessage());
                }
                finally
                {
                    // Set from processDownloadedData's isRestartRequired argument. When true, the
                    // first activation is recorded synchronously on this thread and the engine is
                    // returned to IDLE.
                    if (activateOnSuccess)
                    {
                        onActivationComplete(true, true);
                        stateMachine.setState(EngineState.IDLE);
                    }
                    sendStatus(ProvisionState.PROVISION_COMPLETED, ProvisionResult.SUCCESS);
                    sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, ProvisionResult.SUCCESS);
                    // restartPending comes from doProvision. The restart is posted as a separate
                    // task, so it runs after this swap task finishes.
                    if (restartPending)
                        provisionHandler.restart();
                }

            }
        }

        /**
         * The one-argument constructor sets either fullWipe or the provision-deactivated notice,
         * never both. The three-argument constructor never sets fullWipe, so that path always
         * clears SDK preferences only.
         */
        private class DeactivateTask implements Runnable
        {
            private boolean fullWipe;
            private boolean notifyProvisionDeactivated;
            private boolean restartAfter;
            private Intent restartIntent;
            DeactivateTask(boolean fullWipe)
            {
                if (fullWipe) this.fullWipe = true;
                else notifyProvisionDeactivated = true;
            }
            DeactivateTask(boolean notifyProvisionDeactivated, boolean restartAfter, Intent intent)
            {
                this.notifyProvisionDeactivated = notifyProvisionDeactivated;
                this.restartAfter = restartAfter;
                restartIntent = intent;
            }
            private void clearNetworkCache()
            {
                ActivationLogger.i(LOG_TAG, "clearing network records/cache");
                WifiNetworkHelper.getInstance(appContext).delete();
                NetworkListStore.getInstance(appContext).clearCache();

            }
            /**
             * sdkOnly keeps user preferences. Both modes clear the network selections, referrer
             * token, password and DS preferences, and set the activated state to 0.
             */
            private void clearPreferences(boolean sdkOnly)
            {
                ActivationLogger.i(LOG_TAG, "clearing preferences");
                if (sdkOnly) appStateStore.clearSdkPrefs();
                else
                {
                    appStateStore.clearPrefs();
                    UserPreferences userPrefs = UserPreferences.getInstance(appContext);
                    userPrefs.clearPrefs();
                }
                appStateStore.cleanExclusiveNetwork();
                appStateStore.cleanReferrerToken();
                appStateStore.cleanExclusiveNetworkEx();
                appStateStore.clearPreferredNetworksPref();
                appStateStore.clearJsonLogPrefStore();
                PasswordPrefs.getInstance(appContext).clearPrefs();
                DsPreferences.getInstance(appContext).clearDsPref();
                appStateStore.setActivatedState(0);
            }
            private void deleteAppDirectories()
            {
                String[] dirKeys = {
                        PROFILE_DKEY,
                        "databases",
                        "shared_prefs"
                };
                // Each directory is tried independently, so a failure on one is logged and the
                // others are still removed.
                for (String key : dirKeys)
                {
                    try
                    {
                        File resource = new RecursiveFile(appContext.getDir(key, Context.MODE_PRIVATE).toString());

                        if (!resource.delete())
                            ActivationLogger.e(LOG_TAG, String.format("failed to delete directory - %s", key));
                        else
                            ActivationLogger.i(LOG_TAG, String.format("deleted directory - %s", key));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        ActivationLogger.e(LOG_TAG ,String.format("Error deleting directory - %s", key));
                    }
                }
            }
            /**
             * Order: network cache, hotspot DB, app directories, preferences, service cache,
             * notification, then reset provisionState. doRestart calls System.exit, so when
             * restartAfter is set nothing after it runs. That flag only comes from the
             * three-argument constructor, where fullWipe is false anyway.
             */
            public void run()
            {
                ActivationLogger.i(LOG_TAG ,"deactivation - start");
                clearNetworkCache();
                if(provisionManagerCallback !=null)
                    provisionManagerCallback.deleteHotspotDb(appContext);
                deleteAppDirectories();
                clearPreferences(!fullWipe);
                NetworkService.getInstance(appContext).deleteAllCachedData();
                if (notifyProvisionDeactivated && provisionManagerCallback != null)
                    provisionManagerCallback.handleProvisionDeactivated();
                resetProvisionState();
                if (restartAfter)
                    doRestart(restartIntent, 100);
                if (provisionManagerCallback != null && fullWipe)
                    provisionManagerCallback.handleDeactivated();
                ActivationLogger.i(LOG_TAG ,"deactivation - end");
            }
        }
        /**
         * A non-first activation first persists the pending profile and activation token.
         * activateProfile then acts only when the activated state is neither 2 nor 3. A first
         * activation of a default bundle only sets 1. Any other activation broadcasts success and
         * sets 2, and a first activation also starts an update at once.
         */
        private class ActivateTask implements Runnable
        {
            private boolean firstActivation;
            ActivateTask(boolean firstActivation)
            {
                this.firstActivation = firstActivation;
            }
            @Override
            public void run()
            {
                ActivationLogger.i(LOG_TAG, "running ActivateEvent");
                if (!firstActivation)
                {
                    // save the pending profile to the persistent store.
                    savePendingProfile();
                    // save the activation token in the persistent store.
                    saveActivationToken();
                }
                activateProfile();
            }
            public void saveActivationToken()
            {
                if (!StringUtils.isNullOrEmpty(activationToken))
                    ClientSettings.getInstance(appContext).setLastSuccessfulActivationToken(activationToken);

                activationToken = "";
            }

            private void activateProfile()
            {
                ConfigManager config;
                if (appStateStore.getAppActivatedState() != 2
                        && appStateStore.getAppActivatedState() != 3)
                {
                    if (firstActivation)
                    {
                        // A default bundle only sets state 1 and returns before broadcasting, so
                        // updates stay disabled, because every update path requires state 2.
                        if (appStateStore.isDefaultBundle())
                        {
                            appStateStore.setActivatedState(1);
                            ActivationLogger.i(LOG_TAG, "activated default profile");
                            return;
                        }

                        broadcastActivation(firstActivation);
                        appStateStore.setActivatedState(2);
                        // doUpdate takes the manager lock; state 2 was set just above, so the
                        // update check is allowed to run.
                        doUpdate();
                    }
                    else
                    {
                        broadcastActivation(firstActivation);
                        appStateStore.setActivatedState(2);
                        ActivationLogger.i(LOG_TAG, "activated successfully");
                    }
                }

                try
                {
                    String profileId ;
                    // When the user preferences name a different profile id than the active
                    // config, later confirm records are tagged with the Generic source.
                    if (!isUpdateMode)
                    {
                        UserPreferences userPrefs = UserPreferences.getInstance(appContext);
                        profileId = userPrefs.getProfileID();
                        if (profileId != null)
                        {
                            config = ConfigManager.getInstance(appContext);
                            if (!config.getProfileID().equals(profileId))
                            {
                                configSource = ActivationConfirmSender.ActivationSource.Generic;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    ActivationLogger.e(LOG_TAG, e.getMessage());
                }
            }
        }
        /**
         * The third argument becomes SwapDbTask's activateOnSuccess flag.
         */
        public  void swapDbConfig(boolean hasNetwork_, boolean hasPolicy_, boolean isRestart)
        {
            post(new SwapDbTask(hasNetwork_, hasPolicy_, isRestart));
        }
        public void restart()
        {
            post(new RestartTask());
        }

        /**
         * The synchronous form runs the task on the caller's thread, as SwapDbTask does from the
         * Handler thread. The asynchronous form posts it behind any queued tasks.
         */
        public void recordActivationEvent(boolean firstActivation, boolean synchronous)
        {
            if (synchronous)
            {
                ActivationLogger.i(LOG_TAG, "calling "+"ActivateEvent synchronously..");
                (new ActivateTask(firstActivation)).run();
            }
            else
            {
                ActivationLogger.i(LOG_TAG, "calling "+"ActivateEvent asynchronously..");
                post(new ActivateTask(firstActivation));
            }
        }
        /**
         * A full wipe always runs. A plain deactivation is skipped when the activated state is
         * already 0.
         */
        public void deactivate(boolean fullWipe)
        {
            //full wipe performed from default mode or from auto-profile mode
            if (appStateStore.getAppActivatedState() != 0 || fullWipe)
                post(new DeactivateTask(fullWipe));
        }
        public void deactivate(boolean notifyProvisionDeactivated, boolean restartAfter, Intent restartIntent)
        {
            if (appStateStore.getAppActivatedState() != 0)
                post(new DeactivateTask(notifyProvisionDeactivated, restartAfter, restartIntent));
        }
    }

    /**
     * Refused with STATUS_BUSY while an activation or update runs. From IDLE or UPDATE_PENDING, a
     * non-empty profile id starts activation. A Configuration alone is applied straight to the
     * active config when the activated state is 2, and the process is then restarted. OFFLINE only
     * allows that credential-only path. With no id and no configuration the result stays NONE.
     */
    public ProvisionStatus doProvision(String profileId_, String pin_, String email_, boolean testMode_, Configuration config, boolean restart,
                              ActivationMethod mode)
    {
        ActivationLogger.incrementCounter();

        ProvisionStatus result;
        synchronized (this)
        {
            // The PIN is logged only as "*" or "null", never as its value.
            ActivationLogger.i(LOG_TAG, String.format("doProvision: profileId=%s pin=%s test=%s config[%s] restart=%s",
                    profileId_,
                    pin_ != null ? "*" : "null",
                    Boolean.valueOf(testMode_),
                    config == null ? "" : config.toString(),
                    Boolean.valueOf(restart)));

            int activateState = ClientSettings.getInstance(appContext).getAppActivatedState();
            result = ProvisionStatus.NONE;

            activationMode = mode;
            switch (stateMachine.getState())
            {
                case UPDATE_ACTIVE:
                case PROVISION_ACTIVE:
                    result = ProvisionStatus.STATUS_BUSY;
                    break;
                case IDLE:
                case UPDATE_PENDING:
                    currentRequest = config;
                    restartPending = restart;
                    isUpdateMode = false;
                    email = email_;
                    if (!StringUtils.isNullOrEmpty(profileId_))
                    {
                        profileId = profileId_;
                        pin = pin_;
                        testMode = testMode_;
                        configSource = ActivationConfirmSender.ActivationSource.Code;
                        // startActivation receives the testMode argument as its web-login flag.
                        result = startActivation(profileId, pin, testMode);
                    }
                    else if (currentRequest != null)
                    {
                        switch (activateState)
                        {
                            case 2:
                            {
                                if (currentRequest.hasAnyValue())
                                {
                                    configSource = ActivationConfirmSender.ActivationSource.API;
                                    ProvisionResult provRes = currentRequest.applyCredentials(ConfigManager.getInstance(appContext),
                                          UserPreferences.getInstance(appContext));
                                    sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, provRes);
                                    result = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
                                    // Credentials were written to the active configuration, and a
                                    // successful result restarts the process through RestartTask
                                    // so they take effect.
                                    if (provRes == ProvisionResult.SUCCESS)
                                        provisionHandler.restart();
                                }
                                else
                                {
                                    ActivationLogger.e(LOG_TAG, "No provision parameters supplied");
                                    // Returns from inside the lock, so the closing state log below
                                    // is skipped for this case.
                                    return ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
                                }
                                break;
                             }
                            // State 3 is logged as suspended, and the result stays NONE.
                            case 3:
                                ActivationLogger.i(LOG_TAG, "SDK is in suspended state, not performing update");
                                break;
                            default:
                                if (currentRequest.hasAnyValue())
                                {
                                    ActivationLogger.e(LOG_TAG, "Cannot provision credentials to unactivated client");
                                    result = ProvisionStatus.STATUS_INVALID_PROFILE;
                                    break;
                                }
                                else
                                    ActivationLogger.e(LOG_TAG, "Invalid profile id");
                                collectLogs();
                                result = ProvisionStatus.STATUS_INVALID_PROFILE;
                                break;
                        }
                    }
                    break;
                case OFFLINE:
                    currentRequest = config;
                    restartPending = restart;
                    isUpdateMode = false;
                    // Unlike the IDLE branch, this checks only for null. An empty-string profile
                    // id therefore takes the NOT_POSSIBLE path here.
                    if (profileId_ == null)
                    {
                        switch (ClientSettings.getInstance(appContext).getAppActivatedState())
                        {
                            case 2:
                                if (currentRequest != null && currentRequest.hasAnyValue())
                                {
                                    ProvisionResult provRes = currentRequest.applyCredentials(ConfigManager.getInstance(appContext),
                                            UserPreferences.getInstance(appContext));
                                    sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, provRes);
                                    result = ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
                                    if (provRes == ProvisionResult.SUCCESS)
                                        provisionHandler.restart();
                                }
                                else
                                {
                                    ActivationLogger.e(LOG_TAG, "No provision parameters supplied");
                                    result = ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
                                }
                                break;
                            default:
                                ActivationLogger.e(LOG_TAG, "Cannot provision credentials to unactivated client");
                                collectLogs();
                                result = ProvisionStatus.STATUS_INVALID_PROFILE;
                                break;
                        }
                    }
                    else
                    {
                        ActivationLogger.e(LOG_TAG, "Cannot provision profile in OFFLINE state");
                        collectLogs();
                        result = ProvisionStatus.STATUS_NOT_POSSIBLE;
                    }
                    break;
                default:
                    result = ProvisionStatus.STATUS_NOT_POSSIBLE;
                    break;
            }
            ActivationLogger.i(LOG_TAG, String.format("doProvision: state_machine=%s status=%s",
                    stateMachine.getState().toString(), result.toString()));
            return result;
        }
    }

    /**
     * Logs are collected only for activations, never in update mode. A collection failure is
     * logged and does not interrupt the caller.
     */
    private void collectLogs()
    {
        try
        {
            if (!isUpdateMode)
            ActivationLogger.collectLog();
        }
        catch (Exception e)
        {
            ActivationLogger.e(LOG_TAG, e.getMessage());
        }
    }

    public void deactivate(boolean fullWipe)
    {
        provisionHandler.deactivate(fullWipe);
    }
    public void deactivate(boolean notifyProvisionDeactivated, boolean restartAfter, Intent restartIntent)
    {
        provisionHandler.deactivate(notifyProvisionDeactivated, restartAfter, restartIntent);
    }
    /**
     * Broadcasts a successful OMActivationEvent. When the profile was auto-assigned, it also
     * broadcasts an ACA success event with a migration request filled from the device id, profile
     * id and company id. Any exception is logged and not propagated.
     */
    private  void broadcastActivation(boolean firstActivation)
    {
        try
        {
            ActivationLogger.i(LOG_TAG, "onActivationSuccess");
            OMActivationEvent omActiEvent = new OMActivationEvent(activationMode, true, firstActivation);
            EventCenter.getInstance().broadcast(omActiEvent);
            // Profile was auto-assigned; call to migrate.
            if (UserPreferences.getInstance(appContext).getCredType() == ProfileAssignment.AUTO_ASSIGNED)
            {
                AcaMigration acaMigration = new AcaMigration();
                acaMigration.request.setGuid(DeviceIdentity.getSecuredDeviceId(appContext));
                ConfigManager cfgMgr = ConfigManager.getInstance(appContext);
                acaMigration.request.setProfileid(cfgMgr.getProfileID());
                acaMigration.request.setCustomerid(cfgMgr.getCompanyID());
                OMAcaStateChangeEvent e = new OMAcaStateChangeEvent(OMAcaStateChangeEvent.AcaState.aca_success, acaMigration,ProfileAssignment.AUTO_ASSIGNED );
                EventCenter.getInstance().broadcast(e);
            }
        }
        catch(Exception e){
            ActivationLogger.e(LOG_TAG, "onActivationEvent failed to send event " + e);
        }
    }
    /**
     * The failure event is broadcast only while the client is not yet activated (states 0 and 1).
     * For an activated client, a failed update does not emit an activation failure.
     */
    private void onProvisionFailed()
    {
        try
        {
            ActivationLogger.i(LOG_TAG, "onProvisionFailed");
            collectLogs();
            boolean hasProfile = (getBundleState() != BundleState.NONE);
            int activateState = ClientSettings.getInstance(appContext).getAppActivatedState();
            switch (activateState) {
                case 0:
                case 1:
                    OMActivationEvent omActiEvent = new OMActivationEvent(activationMode, false, hasProfile);
                    EventCenter.getInstance().broadcast(omActiEvent);
                    break;
            }
        }
        catch (Exception e) {
            ActivationLogger.e(LOG_TAG, "onActivationEvent failed to send event " + e);
        }

    }
    /**
     * When an intent is given, an RTC alarm relaunches that activity after delayms; for example,
     * DeactivateTask passes 100 ms. The process then exits in both cases, so with a null intent
     * the app only terminates.
     */
    public void doRestart(Intent restartIntent, long delayms)
    {
        try {
            if (appContext == null) {
                ActivationLogger.i(LOG_TAG, "doRestart:Was not able to restart application, Context null");
                return;
            }
            ActivationLogger.i(LOG_TAG, "doing Restart");
            if (appContext != null) {
                if (restartIntent != null) {

                    // the system alarm service relaunches the activity after the delay
                    AlarmManager alm = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

                    PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, restartIntent, PendingIntent.FLAG_IMMUTABLE);

                    alm.set(AlarmManager.RTC, System.currentTimeMillis() + delayms, pendingIntent);
                }
                // exit now so that the alarm can relaunch the application
                System.exit(0);
            }
        }
        catch (Exception e) {
            ActivationLogger.e(LOG_TAG, "Was not able to restart application");
        }
    }

    public void registerLocationListener()
    {
        EventCenter.getInstance().subscribe(OMLocationEvent.class, locationListener);
    }
    public void registerLocationRequest()
    {
        EventCenter.getInstance().broadcast(new OMLocationRequestEvent(0, 0, true));
    }
    /**
     * Clearing lastRetryTime means a pending retry is not held back by the backoff. As a required
     * update, a failure leaves it pending for retry.
     */
    public ProvisionStatus doUpdate(){
        synchronized (this) {
            lastRetryTime = 0;
            return startUpdateCheck(true);
        }
    }
    /**
     * A non-required check: a failure returns the engine to IDLE and schedules no retry.
     */
    public ProvisionStatus doUpdateImmediate(){
        synchronized (this) {
            return startUpdateCheck(false);
        }
    }
    public void setProvisionManagerCallback(AcaMigrationCallback handler)
    {
        provisionManagerCallback = handler;
    }

    /**
     *
     * @return the directory used by the activation manager to deposit custom partner configuration files
     */
    private File getCustomConfigDir()
    {
        String activationMgrDir = getProfileUpdateDir().getAbsolutePath()
                .concat("/").concat(CUSTOM_CONFIG_SUBDIR);
        return new File(activationMgrDir);
    }

    /**
     * Holds the engine state and the update-requested flag. Its methods take no lock themselves.
     */
    private static class StateMachine
    {
        private EngineState state;
        private boolean updateRequested;

        StateMachine()
        {
            // Starts OFFLINE until the manager's constructor reports the real connectivity.
            state = EngineState.OFFLINE;
            updateRequested = false;
        }

        EngineState getState()
        {
            return state;
        }
        /**
         * Ignored while OFFLINE. For example, a failure that calls setState(UPDATE_PENDING) while
         * offline leaves OFFLINE in place, but the request flag set earlier survives, so
         * reconnecting resumes as UPDATE_PENDING. Entering IDLE always clears the flag.
         */
        void setState(EngineState update)
        {
            if (state != EngineState.OFFLINE)
            {
                state = update;
                if (state == EngineState.IDLE)
                    setUpdateRequested(false);
            }
        }

        void setUpdateRequested(boolean req)
        {
            updateRequested = req;
        }

        boolean isUpdateRequested()
        {
            return updateRequested;
        }

        /**
         * Coming online from OFFLINE resumes as UPDATE_PENDING when an update was requested, and
         * as IDLE otherwise; coming online in any other state changes nothing. Going offline goes
         * through setState, which works from any other state and keeps the request flag.
         */
        public void onConnectivityStateChange(boolean up)
        {
            if (up)
            {
                if (state == EngineState.OFFLINE)
                {
                    // network becomes available
                    state = updateRequested ? EngineState.UPDATE_PENDING : EngineState.IDLE;
                }
            }
            else
            {
                // network becomes unavailable
                setState(EngineState.OFFLINE);
            }
        }
    }
}
