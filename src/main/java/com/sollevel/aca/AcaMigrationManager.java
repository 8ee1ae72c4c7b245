/*
 * Runs automatic credential assignment (ACA). It decides when to ask a server for ACA credentials,
 * sends that request through a small state machine, and applies the server's answer to stored
 * preferences. Listeners for provisioning, connection progress, reissue requests and entered email
 * addresses choose a request type and post an AcaRequestStartEvent. Entering
 * RequestInProgressState builds a JSON body and sends it over HTTP, using the request type's
 * ordinal as the request id. The HTTP callback routes the reply by its result code to success,
 * email, suspension, retry or revert handling, records it in migrationRecord, and then posts
 * AcaRequestDoneEvent so the machine returns to idle. UI progress, the last attempt time and the
 * saved non-ACA credentials live in preference stores shared with the UI, which is reached through
 * AcaMigrationCallback.
 */
package com.sollevel.aca;

import android.content.Context;
import android.content.Intent;

import com.sollevel.ResourceIds;
import com.sollevel.aca.AcaMigration.MigrationRequest;
import com.sollevel.aca.AcaMigration.MigrationResponse;
import com.sollevel.aca.OMAcaStateChangeEvent.AcaState;
import com.sollevel.config.AcaPreferences;
import com.sollevel.config.AccountsXmlParser;
import com.sollevel.config.ClientSettings;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.DataSource;
import com.sollevel.credentials.ProfileAssignment;
import com.sollevel.device.AppConstants;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.EncryptionUtil;
import com.sollevel.device.StringUtils;
import com.sollevel.device.TimeUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMAcaMigrationResponseEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;
import com.sollevel.ticket.activation.ActivationLogger;
import com.sollevel.activation.ProvisionManager;
import com.sollevel.activation.ProvisionManager.ProvisionResult;
import com.sollevel.activation.ProvisionManager.ProvisionState;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.sqm.SqmHelper;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.notify.AcaMigrationCallback;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AcaMigrationManger handles the complete Automatic credential assignment process. Main functions of the class are
 * 1) start request for automatic credential migration
 * 2) In case email address is required, notify the callback to take the email address, and also subscribe to email address
 *    provided event
 * 3) Also subscribe to re-issue event, and handle automatic credential re-issue
 */
public class AcaMigrationManager {

    /**
     * Log tag used by the manager's own methods; the state classes log under their own label
     * instead.
     */
    private static final String MODULE = "OM.AcaMigrationManager";

    /**
     * Sent as the targetplatform field in both request bodies and stored as the platform of the
     * recorded request.
     */
    private static final String prodName = "Android";
    /**
     * Static context shared by the singleton and its inner classes. The constructor writes it
     * once, from the first getInstance call.
     */
    private static Context context;

    private static AcaMigrationManager instance = null;

    /**
     * This enum is used to indicate the recent Aca Migration response.  
     * The value is used for renderer to display 
     * appropriate UI message.
     */
    public enum AcaMigrationResponse {
        /**
         * Broadcast through handleMigrationResponse when the server answers emailRequired, so
         * listeners learn that email entry is to be shown. Values of this enum reach listeners
         * only through OMAcaMigrationResponseEvent.
         */
        INIT,
        /**
         * HTTPINTERFACE_ERRORS
         * 1)	Reserved for any interface errors
         * 2)	Connectivity error (Timeouts, No connection, Bad URL)
         */
        HTTPINTERFACE_ERRORS,
        /**
         * InvalidEmail_CompanyNotFound - Email address does not belong to a valid Aca company
         */
        INVALID_EMAIL_COMPANY_NOT_FOUND,

        /**
         * User has entered valid email address but favorite profile not found for a company
         */

        VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND,
        
        /**
         * An activation email is sent when user requested only after enter their emailid.
         */
        
        EMAIL_SENT,
        
        /**
         * The RS_AuthorizationFailed_Retry, when retrying the MRE conn attempt failed
         */
     
        RS_USER_RETRY_FAILED;
    }
    
    
    /**
     * This enum is used for the  Aca UI Screens. This could be for location screen, verification screen etc.
     *  
     */
    public enum AcaUiState {
        
        /**
         * No Aca UI state.
         */
        NONE,
        /**
         *  This is corresponding to move the UI to Email entry Screen.
         */
        EMAIL_VERIFICATION_START,
        
        /**
         *  This is corresponding to move the UI to Email verified Screen.
         */
        EMAIL_VERIFIED,
        
        ENTER_ACTIVATION_CODE,
        
        /**
         *  This is corresponding to move the UI to activation code entered screen.
         */
        ACTIVATION_CODE_ENTERED,
        /*
         * This is corresponding to move the UI to successful state.
         */
        SUCCEEDED,
        /*
         * This is corresponding to move the UI to deactivated state.
         */
        DEACTIVATED,
        
        /**
         * Set by handleRoamServerUser after an RS_AuthorizationFailed_Retry reply. While it is the
         * stored UI state, CONNECTED events skip the normal check, and a later GIS Wi-Fi login
         * sends an RsUserRetry request. UI states are saved as ordinals in AcaPreferences, so
         * reordering these constants changes the meaning of values already stored.
         */
        RS_USER_TRY_AFTER_AUTH_SUCCESS;
    }

    /**
     * Builds the state machine before subscribing, because every listener ends by posting events
     * to it. Each subscribe call first drops any listener it registered earlier, so repeating the
     * calls does not deliver events twice.
     */
    private AcaMigrationManager(Context context) {
        this.context = context;

        stateMachine = new AcaStateMachine(context, "OM."
                + "AcaMigrationStateMachine", "OM.AcaMigrationManager");

        subscribeConnectionEvent();

        subscribeReissueEvent();

        subscribeEmailAddressEvent();

        /**
         * NOTE:Listeners subscribe to events in the constructor; provisioning
         * events are used as a trigger for Automatic Credential assignment.
         */
        subscribeProvisionEvents();

        // subscribe to the event to record Aca migration response from server
        SqmHelper.registerAcaMigrationListener(context);

    }

    /**
     * Lazily creates one manager per process. The context from the first call is kept, and
     * contexts passed in later calls are ignored. Creating the manager also registers every
     * listener, so this first call is what starts ACA handling.
     */
    public static synchronized AcaMigrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new AcaMigrationManager(context);
        }
        return instance;
    }

    /**
     * Upper bound on delayed retries after AuthorizedRetryLater replies; the count is traced in
     * handleServerResponse.
     */
    private final static int MAX_RETRY = 3;

    /**
     * Counts consecutive delayed retries. Every result branch except AuthorizedRetryLater and
     * ValidEmail_FavoriteProfileNotFound resets it to zero. HTTP errors leave it unchanged.
     */
    private int retryCount = 0;

    /**
     * UI hooks, null until setAcaMigrationCallback is called. Callers that check it log an error
     * instead of calling it.
     */
    private AcaMigrationCallback callback;

    /**
     * Can be replaced at any time; replies handled after the change use the newest callback.
     */
    public void setAcaMigrationCallback(AcaMigrationCallback callback) {
        this.callback = callback;
    }

    /**
     * Asks the callback for the screen intent shown after the activation email is sent. Without a
     * callback it returns null, and deactivateAfterMigration then receives a null intent.
     */
    private Intent getEmaVerifiedScreenIntent(ArrayList<String> domainList) {
        if (callback != null)
            return callback.makeAcaEmaVerifiedScreenIntent(domainList);
        else
            ActivationLogger.e(MODULE,
                    "getAcaEmaVerifiedScreenIntent : Callback is null!");
        return null;
    }

    /*
     * last migration response
     */
    private AcaMigrationResponse lastResponse = null;

    /**
     * Decides whether a first migration request is needed. It returns true only when ACA is
     * enabled in the accounts config and the stored credential type is neither ACA_MIGRATED nor
     * AUTO_ASSIGNED. For example, MANUAL_ASSIGNED credentials with ACA enabled give true, while
     * ACA disabled in accounts always gives false.
     */
    private boolean shouldStartMigration() {
        boolean isACAInAccounts = ConfigManager.getInstance(context)
                .isACAEnabledInAccounts();

        ProfileAssignment credType = UserPreferences.getInstance(context)
                .getCredType();
        boolean isACACredenAvailable = (credType == ProfileAssignment.ACA_MIGRATED)
                || (credType == ProfileAssignment.AUTO_ASSIGNED);
        boolean bMigrationNeeded = false;
        if (isACAInAccounts) {
            if (!isACACredenAvailable) {
                ActivationLogger
                        .i(MODULE,
                                "ACA is enabled in accounts, but ACA credentials are not available..initiating ACA migration process");
                bMigrationNeeded = true;
            } else
                ActivationLogger.i(MODULE, "Already migrated to ACA");
        }
        return bMigrationNeeded;
    }

    /**
     * A reissue is considered only for auto-assigned credentials. It is needed when the stored ACA
     * credential parts are incomplete or the last credentials check was REJECTED. The empty check
     * runs first, so its log line is the one written when both hold.
     */
    private boolean needsReissue() {
        boolean result = false;
        UserPreferences up = UserPreferences.getInstance(context);
        if (up.isAutoAssignedCredentials()) {
            if (isAcaCredEmpty()) {
                ActivationLogger
                        .i(MODULE,
                                "aca:isACACredEmpty() returned true, need to start reissue request");
                result = true;
            } else if (isAuthCheckRejected()) {
                ActivationLogger
                        .i(MODULE,
                                "aca:CredentailsCheck rejected the creds, need to start reissue request");
                result = true;
            }
        }
        return result;
    }

    private boolean isAuthCheckRejected() {
        boolean result = false;
        UserPreferences up = UserPreferences.getInstance(context);
        // Compares against the exact upper-case string. Any other stored value, including the
        // UNRESOLVED written after a reissue, counts as not rejected.
        if (up.getAuthCheckResult().equals("REJECTED"))
            result = true;
        return result;
    }

    /**
     * Reports empty unless username, domain, auth token and secret are all non-empty. A missing
     * username or domain returns true without logging; a missing token or secret is logged.
     */
    private boolean isAcaCredEmpty() {
        boolean isEmpty = true;
        UserPreferences up = UserPreferences.getInstance(context);
        String username = up.getUserName();
        String domain = up.getDomain();
        if (!StringUtils.isNullOrEmpty(username)) {
            if (!StringUtils.isNullOrEmpty(domain)) {
                String acaUserAuthToken = up.getAcaUserAuthToken();
                String acaUserAuthSecret = up.getAcaSecret();
                if (!StringUtils.isNullOrEmpty(acaUserAuthToken)
                        && !StringUtils.isNullOrEmpty(acaUserAuthSecret)) {
                    isEmpty = false;
                } else {
                    ActivationLogger
                            .i(MODULE,
                                    "isACACredEmpty: dynamic password param/s missing, re-issue required..");
                }
            }
        }
        return isEmpty;
    }

    /**
     * This method will retrieve events for provisioning which
     * will be used as triggers for starting the Automatic Credential Assignment
     * process
     */
    private void subscribeProvisionEvents() {
        // Replaces any earlier provision listener so only one stays subscribed. Provision success
        // is what triggers the first migration check.
        if (provisionListener != null)
            EventCenter.getInstance().unsubscribe(provisionListener);
        provisionListener = new ProvisionEventListener();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class,
                provisionListener);

    }

    /**
     * Email entered in the UI arrives as an event and becomes a SendEmail request. Like the two
     * subscribe methods below, this is package-private and unsubscribes its previous listener
     * first.
     */
    void subscribeEmailAddressEvent() {
        if (emailListener != null)
            EventCenter.getInstance().unsubscribe(emailListener);
        emailListener = new EmailAddressListener();
        EventCenter.getInstance().subscribe(
                OMAcaEmailAddressProvidedEvent.class, emailListener);
    }

    /**
     * Reissue requests from elsewhere in the app arrive through this listener and bypass the
     * needsReissue checks.
     */
    void subscribeReissueEvent() {
        if (reissueListener != null)
            EventCenter.getInstance().unsubscribe(reissueListener);
        reissueListener = new ReissueEventListener();
        EventCenter.getInstance().subscribe(OMRequestAcaReissueEvent.class,
                reissueListener);
    }

    /**
     * Connection progress drives both the kick-start check on CONNECTED and the roaming retry on
     * LOGIN_SUCCESS.
     */
    void subscribeConnectionEvent() {
        if (connectionListener != null)
            EventCenter.getInstance().unsubscribe(connectionListener);
        connectionListener = new ConnectionProgressListener();
        EventCenter.getInstance().subscribe(
                OMConnectionProgressEvent.class, connectionListener);

    }

    /**
     * Returns true when at least 86400000 ms (24 hours) have passed since the stored attempt time.
     * Several result branches store 0 to clear this gate; the difference is then the whole current
     * time, so the check passes at once and skips the elapsed log line. A stamp written by a
     * ServerError reply at time T blocks new migration requests until T plus 24 hours.
     */
    private boolean is24HoursElapsed() {

        ClientSettings cs = ClientSettings.getInstance(context);
        long stamp = cs.getACAMigrationAttemptTS();
        long currentTs = System.currentTimeMillis();
        ActivationLogger.i(MODULE, "Current timestamp:", String.valueOf(currentTs),
                " Last check timestamp:", String.valueOf(stamp));

        if (currentTs - stamp >= 86400000L) {
            if (stamp > 0)
                ActivationLogger.i(MODULE, "24 hrs have elapsed");
            return true;
        }
        ActivationLogger.i(MODULE, "24 hrs have not elapsed");
        return false;
    }

    private EmailAddressListener emailListener;

    private ReissueEventListener reissueListener;

    /**
     * Created in the constructor. Every request start and completion goes through its event queue.
     * Per the transition table, start events are mapped only from idle and done events only from
     * in progress.
     */
    AcaStateMachine stateMachine;

    private ProvisionEventListener provisionListener;

    private ConnectionProgressListener connectionListener;

    /**
     * Replaced by each request builder before sending, then completed by recordMigrationResult
     * when the reply or error arrives. A reply must therefore follow a build, and a newer build
     * replaces the record an older reply would fill.
     */
    AcaMigration migrationRecord; // record of the last request and response

    /**
     * Deactivates the client after ACA has taken over or the user is suspended, and does nothing
     * when the activated state is 0. It first broadcasts the given ACA state. If a client base
     * version is known, it saves that version and marks ACA deactivation. It then calls
     * ProvisionManager with the intent to show afterwards.
     */
    private void deactivateAfterMigration(Intent i, AcaState state) {
        ClientSettings cs = ClientSettings.getInstance(context);
        if (cs.getAppActivatedState() != 0) {

            EventCenter.getInstance().broadcast(
                    new OMAcaStateChangeEvent(state, migrationRecord,
                            ProfileAssignment.ACA_MIGRATED));

            // A version of 0 is treated as unknown: nothing about deactivation is written to
            // AcaPreferences, but the client is still deactivated below.
            int version = cs.getClientBaseVersion();
            if (version != 0) {
                // Save the client base version for ACA user
                AcaPreferences.saveClientBaseVersion(context, version);
                AcaPreferences.setAcaDeactivated(context, true);
                ActivationLogger.i(MODULE,
                        "Setting aca deactivated true, clientBaseVersion: ",
                        version);

                AcaPreferences.setAcaDeactivationStateAndVersion(context,
                        true, version);
            }

            ProvisionManager.getInstance(context).deactivate(false, true, i);

        } else {
            ActivationLogger.i(MODULE, "Client is already deactivated");
        }
    }

    /**
     * This subscriber class subscribes for Connection in progress events, which
     * will be used to complete actual Automatic Credential migration
     * 
     */
    private class ConnectionProgressListener extends
            EventReceiver<OMConnectionProgressEvent> {
        /**
         * Reads the saved UI state on every event, because handleRoamServerUser can change it
         * between events.
         */
        @Override
        public void onEvent(OMConnectionProgressEvent event) {

            if (event == null)
                return;

            int uiState = AcaPreferences.getAcaUIState(context);
            boolean isResumedAfterRoamingAuthFailure = AcaUiState.RS_USER_TRY_AFTER_AUTH_SUCCESS
                    .ordinal() == uiState;

            switch (event.getStatus()) {
            case LOGIN_SUCCESS:
                // Only a GIS Wi-Fi login while waiting after a roaming auth failure sends the
                // retry. The WifiNetwork cast is reached only after the WIFI network type check.
                if (isResumedAfterRoamingAuthFailure
                        && event.getNetworkType().equals(DataSource.WIFI)) {
                    ActivationLogger.d(MODULE, "logged in successfully");
                    if (((WifiNetwork) event.getNetwork()).getAccessType().equals(AuthMethod.GIS))
                    	sendAcaRequestStartEvent(AcaRequestType.RsUserRetry,
                            null);
                }
                break;
            // CONNECTED falls through to the empty default. Only activated clients (state 2)
            // outside the roaming-retry wait run the check, and they pass isKickStart true so a
            // reissue may also be chosen.
            case CONNECTED:
                // this is basically if client resumes network connection from
                // cellular to Wifi
                // app activated state 2: activated
                boolean isActivated = 2 == ClientSettings
                        .getInstance(context).getAppActivatedState();
                if (isActivated && !isResumedAfterRoamingAuthFailure) {
                    checkAndStartAcaRequest(true);
                }
                default:
            }
        }
    }

    private class ProvisionEventListener extends
            EventReceiver<OMProvisionEvent> {
        @Override
        public void onEvent(OMProvisionEvent event) {
            // Only non-startup provisioning that completed with SUCCESS counts. The UI state is
            // reset to NONE even when the client is not activated. The check then runs with
            // isKickStart false, so this path can start a migration or revert credentials but
            // never sends a reissue.
            ClientSettings clientSettings = ClientSettings.getInstance(context);
            // app activated state 2: activated
            boolean isActivated = 2 == clientSettings
                    .getAppActivatedState();
            if (!event.isStartUp()) {
                if (isProvisionSuccess(event.getOperationState(),
                        event.getResult())) {
                    AcaPreferences.setAcaUIState(context,
                            AcaUiState.NONE.ordinal());
                    ActivationLogger
                            .i(MODULE,
                                    "Received provision completed with success..");
                    if (isActivated)
                        checkAndStartAcaRequest(false);
                }
            }

        }

    }

    private class ReissueEventListener extends
            EventReceiver<OMRequestAcaReissueEvent> {

        @Override
        public void onEvent(OMRequestAcaReissueEvent event) {
            // An explicit reissue request skips needsReissue and the 24-hour gate. When the client
            // is offline it is dropped, not queued.
            ActivationLogger
                    .i(MODULE, "received aca cred reissue required");
            ConnectionManager cm = ConnectionManager.getInstance(context);
            if (cm.isOnline()) {
                ActivationLogger
                        .i(MODULE,
                                "Client is online sending re-issue request");
                postAcaRequestStart(AcaRequestType.AcaCredReissueRequest);
            } else {
                ActivationLogger
                        .i(MODULE,
                                "Client is offline not sending re-issue request");
            }
        }

    }

    private class EmailAddressListener extends
            EventReceiver<OMAcaEmailAddressProvidedEvent> {

        @Override
        public void onEvent(OMAcaEmailAddressProvidedEvent event) {
            // The entered address travels in the start event's payload; RequestInProgressState
            // reads it back to build the SendEmail body.
            String address = event.getEmailAddress();
            sendAcaRequestStartEvent(AcaRequestType.SendEmail, address);
        }

    }

    /**
     * Picks at most one request type, in priority order. A migration goes first when it is needed
     * and the 24-hour gate allows it; a reissue follows, only on a kick start from a connection
     * event. Otherwise no request is sent, and if ACA is now disabled in accounts while
     * ACA_MIGRATED credentials are stored, the saved non-ACA credentials are restored.
     * Synchronized on the manager, so concurrent callers run these checks one at a time.
     */
    private synchronized void checkAndStartAcaRequest(boolean isKickStart) {
        AcaRequestType type;
        // Lets check whether we need to start aca, and if 24 hrs have
        // passed since the last attempt
        if (shouldStartMigration() && is24HoursElapsed()) {
            type = AcaRequestType.AcaCredRequest;
        } else if (isKickStart && needsReissue()) {
            // check for aca credential re-issue
            type = AcaRequestType.AcaCredReissueRequest;
        } else {
        	
            // update to check for reissue
            ConfigManager cm = ConfigManager.getInstance(context);
            boolean enabledInAccounts = cm.isACAEnabledInAccounts();

            ProfileAssignment credType = UserPreferences.getInstance(context)
                    .getCredType();
            // Only ACA_MIGRATED is reverted here; AUTO_ASSIGNED credentials are kept even when ACA
            // is disabled in accounts.
            boolean isACACredenAvailable = (credType == ProfileAssignment.ACA_MIGRATED);

            // if ACA is not enabled but ACAMigrated credentials are available...
            if (!enabledInAccounts && isACACredenAvailable) {
                ActivationLogger
                        .i(MODULE,
                                "ACA is disabled in accounts, and ACAMigrated credentials are available..");
                restoreNonAcaCredentials(cm);
            }
            return;
        }
        postAcaRequestStart(type);

    }

    /**
     * Both conditions must hold; a completed provision with any other result is ignored.
     */
    private boolean isProvisionSuccess(ProvisionState operationState,
            ProvisionResult result) {
        boolean isSuccess = false;

        if (operationState == ProvisionState.PROVISION_COMPLETED
                && result == ProvisionResult.SUCCESS) {
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * State machine event which starts an automatic credential assignment request.
     */
    class AcaRequestStartEvent extends StateMachineEvent {
        /**
         * The one-argument form leaves the payload's email address at its empty default. The
         * two-argument form is used for SendEmail and, with null, for RsUserRetry.
         */
        public AcaRequestStartEvent(AcaRequestType type) {
            super("AcaRequestStartEvent");
            this.payload = new RequestPayload(type);
        }

        public AcaRequestStartEvent(AcaRequestType type, String address) {
            super("AcaRequestStartEvent");
            this.payload = new RequestPayload(type, address);
        }
    }

    /**
     * Posted after every HTTP callback and on the in-progress timeout, moving the machine back to
     * idle.
     */
    class AcaRequestDoneEvent extends StateMachineEvent {
        public AcaRequestDoneEvent() {
            super("AcaRequestDoneEvent");
        }
    }

    /**
     * Carries data from a start event into RequestInProgressState.onEnter. The email stays empty
     * unless the two-argument constructor supplies one, and that value may be null.
     */
    class RequestPayload extends Payload {

        private AcaRequestType requestType;

        private String emailAddress = "";

        public RequestPayload(AcaRequestType requestType) {
            this.requestType = requestType;
        }

        public RequestPayload(AcaRequestType requestType, String email) {
            this.requestType = requestType;
            this.emailAddress = email;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public AcaRequestType getRequestType() {
            return requestType;
        }

    }

    /*
     * state machine which manages ACA Request
     */
    private class AcaStateMachine extends StateMachine {

        IdleState idleState;

        ExitState exitState;

        RequestInProgressState requestInProgressState;

        /**
         * Named by the two strings from the manager's constructor. Its states come from
         * createStates and its transitions from initializeTransitionTable, both overridden below.
         */
        public AcaStateMachine(Context context, String name, String tag) {
            super(context, name, tag);
            // State machine always starts in initialized and not ready for
            // events
            super.start();
        }

        @Override
        protected void createStates() {
            // create all the states
            idleState = new IdleState(this);
            exitState = new ExitState(this);
            requestInProgressState = new RequestInProgressState(this);
        }

        @Override
        public com.sollevel.statemachine.State getFinalState() {
            return exitState;
        }

        @Override
        public com.sollevel.statemachine.State getInitialState() {
            return idleState;
        }

        /**
         * Gate consulted for each posted event. Start and done events are accepted
         * unconditionally, and any other event class is refused. The comparison uses the exact
         * class, so a subclass of either event would be refused.
         */
        @Override
        protected boolean onEvent(StateMachineEvent event) {

            Class type = event.getClass();
            if (type.equals(AcaRequestStartEvent.class)) {
                return acceptStartEvent();
            } else if (type.equals(AcaRequestDoneEvent.class)) {
                return acceptDoneEvent();
            }
            return false;

        }

        private boolean acceptStartEvent() {

            // add more conditions which will be checked before an
            // AcaRequestStartEvent can be accepted
            return true;

        }

        private boolean acceptDoneEvent() {

            // add conditions which will be checked before an
            // AcaRequestDoneEvent
            // can be accepted

            return true;

        }

        /**
         * The two transitions form a loop: a start event moves idle to in progress, and a done
         * event moves it back. The timeout of 60 on the in-progress state is the backstop when no
         * HTTP callback arrives, since onTimeout posts the done event.
         */
        @Override
        protected void initializeTransitionTable() {
            addTransition(AcaRequestStartEvent.class, idleState,
                    requestInProgressState);
            addTransition(AcaRequestDoneEvent.class, requestInProgressState,
                    idleState);

            setStateTimeout(requestInProgressState, 60);
        }

        class IdleState extends com.sollevel.statemachine.State {

            public IdleState(StateMachine stateMachine) {
                super("IdleState", stateMachine);
            }

            @Override
            public void onEnter() {
                super.onEnter();
                ActivationLogger.i(label, "IdleState.onEnter()");
            }
        }

        /**
         * Returned as the final state; no transition in the table leads to it.
         */
        class ExitState extends com.sollevel.statemachine.State {

            public ExitState(StateMachine stateMachine) {
                super("ExitState", stateMachine);
            }
        }

        class RequestInProgressState extends com.sollevel.statemachine.State {

            public RequestInProgressState(StateMachine stateMachine) {
                super("AcaRequestInProgressState", stateMachine);
            }

            /**
             * Dispatches on the payload's request type. Each branch only starts an HTTP send; the
             * reply comes later through HttpRequestHandler, which posts the done event. A missing
             * or foreign payload leaves the machine in this state until the timeout.
             */
            @Override
            public void onEnter() {
                super.onEnter();
                ActivationLogger.i(label,
                        "AcaRequestInProgressState.onEnter()");
                Payload payload = getPayload();

                if (null != payload && payload instanceof RequestPayload) {
                    RequestPayload ap = (RequestPayload) payload;
                    ActivationLogger.incrementCounter(); // can be used to track
                                                         // the request
                    AcaRequestType type = ap.getRequestType();

                    switch (type) {
                    case SendEmail:
                        // exit state and send email and request...
                        String emailAddress = ap.getEmailAddress();
                        ActivationLogger
                        .i(
                                2,
                                label,
                                "aca: Sending email request with EmailId: ",
                                emailAddress);
                        sendEmailRequest(emailAddress);
                        return;
                    case AcaCredRequest:
                    // RsUserRetry uses the same migration URL and body as a first request. Only
                    // its ordinal differs, and that ordinal decides how the reply is handled.
                    case RsUserRetry:
                        ActivationLogger.i(label,
                                "aca: Sending ACARequestType = ", type);
                        sendAcaRequest(type);
                        break;

                    case AcaCredReissueRequest:
                        ActivationLogger
                                .i(label,
                                        "aca: Sending aca cred reissue request..");
                        sendReissueRequest();
                        return;

                    default:
                        ActivationLogger.i(label, "Unkown request type");
                        break;
                    }

                }

            }

            @Override
            public void onExit() {
                super.onExit();
            }

            /**
             * Posting the done event returns the machine to idle after a lost reply, so later
             * start events match the idle transition again.
             */
            @Override
            public void onTimeout() {
                super.onTimeout();
                sendAcaRequestDoneEvent();
            }

            /**
             * This is when aca cred re-issue request has to be done
             * 
             */
            private void sendReissueRequest() {
                // A reissue goes to its own URL from ConfigManager, and its body also carries the
                // stored activation email. Any exception, including one from building the body, is
                // logged and nothing is sent, which leaves the timeout to release the state.
                try {
                    String payload = buildRequestPayload(AcaRequestType.AcaCredReissueRequest);
                    ConfigManager cm = ConfigManager.getInstance(AcaMigrationManager.context);
                    String url = cm.getAcaReissueURL();

                    HttpRequestHandler httpRequestInstance = new HttpRequestHandler(
                            AppConstants.appName);

                    httpRequestInstance.sendHttpRequest(url, 1,
                            AcaRequestType.AcaCredReissueRequest.ordinal(),
                            payload);
                } catch (Exception e) {
                    ActivationLogger.e(label, e.getMessage());
                }
            }

            /**
             * This is when AcaRequestType is not sending email
             */
            private void sendAcaRequest(AcaRequestType type) {

                // The request type's ordinal becomes the HTTP request id. That id is how
                // handleSuccessResponse and handleRoamServerUser later tell a first request from
                // an RsUserRetry.
                try {
                    ConfigManager cfmgr = ConfigManager.getInstance(AcaMigrationManager.context);

                    String url = cfmgr.getACAMigrationURL();

                    String payload = buildRequestPayload(type);

                    HttpRequestHandler httpRequestInstance = new HttpRequestHandler(
                            AppConstants.appName);

                    httpRequestInstance.sendHttpRequest(url, 1,
                            type.ordinal(), payload);
                } catch (UnsupportedEncodingException e) {

                    ActivationLogger.e(label, e.getMessage());
                } catch (Exception e) {
                    ActivationLogger.e(label, e.getMessage());
                }

            }

            /**
             * This is when email address has to be sent
             * 
             */
            private void sendEmailRequest(String address) {

                // Posts to the same migration URL as a first request, but with the email body; the
                // reply is told apart by the SendEmail ordinal.
                try {
                    String msgBody = buildSendEmailRequestBody(address);
                    ConfigManager cm = ConfigManager.getInstance(AcaMigrationManager.context);
                    String url = cm.getACAMigrationURL();

                    HttpRequestHandler httpRequestInstance = new HttpRequestHandler(
                            AppConstants.appName);

                    httpRequestInstance.sendHttpRequest(url, 1,
                            AcaRequestType.SendEmail.ordinal(), msgBody);
                } catch (UnsupportedEncodingException e) {
                    ActivationLogger.e(label, e.getMessage());
                }
            }

        }

    }

    /**
     * A new handler and HttpRequestClient are made for each request, so the status and data read
     * in the callback belong to that one request.
     */
    private class HttpRequestHandler implements HttpCallback {

        // Allocate HttpRequestClient object to communicate with HTTP server
        HttpRequestClient httpClient = null;

        public HttpRequestHandler(String userAgent) {
            // User-Agent passed to the http server
            httpClient = new HttpRequestClient(this, userAgent);

            // set the header for ACA migration request.
            String acaKey = "YOUR_ACA_KEY";
            // Every handler sets the same ACA key header and a JSON content type, and disables
            // both data-logging flags. The post bodies built below hold the password, and success
            // replies hold credentials.
            httpClient.setHeader("X-OM-ACA-Key", acaKey);
            httpClient.setContentType("application/json");
            httpClient.setLogResponseData(false);
            httpClient.setLogPostData(false);

        }

        /***
         * This method is the callback for HttpRequestClient request callback
         * 
         * @param req
         */
        @Override
        public void httpInterfaceCallback(Request2 req) {
            // Any status other than 200 goes to handleHttpError, including the negative codes for
            // timeouts and connection errors. Both paths run before the done event, so the machine
            // stays in progress until the reply has been applied.
            String response;
            // Get status code after http request has completed
            int statusCode = httpClient.getStatusCode();
            int requestId = req.getRequestId();
            if (statusCode != 200) {
                // error handling
                response = httpClient.getResponseData();
                handleHttpError(statusCode, response, requestId);
            } else {
                ActivationLogger
                        .i(MODULE, "processing ACA migration response stream");
                response = httpClient.getResponseData();
                handleServerResponse(response, requestId);
            }
            // the request is done, let the state machine return to idle
            sendAcaRequestDoneEvent();
        }

        /**
         * The last argument is the JSON body for every request type, not only email. requestId
         * comes back through Request2 in the callback.
         */
        public void sendHttpRequest(String requestUrl, int requestMethod,
                int requestId, String emailPostData) {

            ActivationLogger.i(MODULE, "aca: sending request to requestUrl=",
                    requestUrl);

            // Send http request via HttpRequestClient object

            httpClient.sendHttpRequest(requestUrl, requestMethod,
                    emailPostData, requestId);

        }

    }

    /***
     * This method is responsible for building the MRE request.
     * 
     * @return String -a JSON object in string format
     */
    private String buildRequestPayload(AcaRequestType type)
            throws UnsupportedEncodingException {

        // Builds the JSON body for first, retry and reissue requests. As a side effect it replaces
        // migrationRecord with a new record whose request half mirrors the body. The recorded
        // request keeps only whether a password exists, while the body carries the password
        // itself. Manufacturer and model are XML-escaped before going into the JSON.
        String targetClass = context
                .getString(ResourceIds.StringIds.target_class);
        String productName = context
                .getString(ResourceIds.StringIds.entity_name);
        String productVersion = context
                .getString(ResourceIds.StringIds.ipass_internal_version_number);

        // Locale string in the form en_US, sent as the lang field.
        String lang = Locale.getDefault().toString();
        String guid = DeviceIdentity.getSecuredDeviceId(context);
        String manufacturer = StringUtils.XmlEscape(android.os.Build.MANUFACTURER);
        String model = StringUtils.XmlEscape(android.os.Build.MODEL);
        ActivationLogger.i(MODULE, "manufacturer:", manufacturer, "model:",
                model);
        ConfigManager configManager = ConfigManager.getInstance(context);
        String profile = configManager.getProfileID();
        String customer = configManager.getCompanyID();
        String username = buildUserNai();
        UserPreferences up = UserPreferences.getInstance(context);
        String password = up.getPassword();
        boolean passwordPresent = (!StringUtils.isNullOrEmpty(password));

        
       
    	ClientSettings cs = ClientSettings.getInstance(context);
        String dialerId = cs.getClientID();
        
        String emailAddress = "";
        // Only reissue requests carry the stored activation email. For other types the empty
        // string keeps emailaddress out of the body.
        if(type == AcaRequestType.AcaCredReissueRequest){
        	emailAddress = up.getActivationEmail();
        }

        
        // Must happen before the reply arrives, because recordMigrationResult fills this record's
        // response half.
        migrationRecord = new AcaMigration();
        populateRequest(migrationRecord.request, lang, prodName, targetClass,
                productName, productVersion, guid, manufacturer, model,
                username, passwordPresent, profile, customer,
                emailAddress, dialerId, type);
        String payload = buildPostData(lang, prodName, targetClass, productName,
                productVersion, guid, manufacturer, model, username, password,
                profile, customer, emailAddress, dialerId);

        return payload;

    }

    /**
     * The email body holds the entered address and the profile id saved by
     * launchEmailVerification. Unlike the body built by buildRequestPayload, it has no username,
     * password, customer or dialer id. The recorded request still notes the username and whether a
     * password exists, with an empty dialer id.
     */
    private String buildSendEmailRequestBody(String emailAddress)
            throws UnsupportedEncodingException {

        String publicKey = EncryptionUtil.getPublicKey();

        String targetClass = context
                .getString(ResourceIds.StringIds.target_class);
        String productName = context
                .getString(ResourceIds.StringIds.entity_name);
        String productVersion = context
                .getString(ResourceIds.StringIds.ipass_internal_version_number);

        String lang = Locale.getDefault().toString();
        String guid = DeviceIdentity.getSecuredDeviceId(context);
        String manufacturer = StringUtils.XmlEscape(android.os.Build.MANUFACTURER);
        String model = StringUtils.XmlEscape(android.os.Build.MODEL);
        ActivationLogger.i(MODULE, "manufacturer:", manufacturer, "model:",
                model);
        ConfigManager configManager = ConfigManager.getInstance(context);
        // Saved by launchEmailVerification when email entry began, so the request names the
        // profile that was active at that time.
        String profile = AcaPreferences.getProfileId(context);
        String customer = configManager.getCompanyID();
        String username = buildUserNai();
        UserPreferences up = UserPreferences.getInstance(context);
        String password = up.getPassword();
        boolean passwordPresent = (!StringUtils.isNullOrEmpty(password));

        migrationRecord = new AcaMigration();
        populateRequest(migrationRecord.request, lang, prodName, targetClass,
                productName, productVersion, guid, manufacturer, model,
                username, passwordPresent, profile, customer, emailAddress, "",
                AcaRequestType.SendEmail);
        String payload = buildEmailIdPostData(lang, prodName, targetClass,
                productName, productVersion, publicKey, guid, manufacturer, model,
                emailAddress, profile);

        return payload;

    }

    /*
     * Building the email id post data body
     */
    private static String buildEmailIdPostData(String language,
            String platform, String targetClass, String productname,
            String productversion, String publicKey, String guid,
            String manufacturer, String model, String emailAddress, String profile) {
        // All ten keys are written. As with org.json put, a null value leaves its key out. On a
        // JSONException the empty string is returned and becomes the request body.
        JSONObject o = new JSONObject();
        try {
            o.put("targetclass", targetClass);
            o.put("targetplatform", platform);
            o.put("prodname", productname);
            o.put("prodversion", productversion);
            o.put("profile", profile);
            o.put("lang", language);
            o.put("guid", guid);
            o.put("manufacturer", manufacturer);
            o.put("model", model);
            o.put("emailaddress", emailAddress);

            return o.toString();
        } catch (JSONException e) {
            ActivationLogger.e(MODULE, "getEmailIdPostData: ", e.getMessage());
            return "";
        }

    }

    /*
     * Building the post data body
     */
    private static String buildPostData(String language, String os,
            String targetClass, String product, String version, String guid,
            String dsplModel, String accessVendor,
            String username, String password, String accProfileId,
            String customerId, String emailAddress, String dialerId) {
        // dsplModel carries the value written under manufacturer and accessVendor the value
        // written under model; buildRequestPayload passes manufacturer, then model, in that order.
        JSONObject o = new JSONObject();
        try {
            o.put("username", username);
            o.put("password", password);
            o.put("targetclass", targetClass);
            o.put("targetplatform", os);
            o.put("prodname", product);
            o.put("prodversion", version);
            o.put("lang", language);
            o.put("guid", guid);
            o.put("profile", accProfileId);
            o.put("customer", customerId);
            o.put("manufacturer", dsplModel);
            o.put("model", accessVendor);
            // Optional keys are added only when non-empty. For example, an empty dialer id yields
            // a body without dialerid.
            if (!StringUtils.isNullOrEmpty(dialerId)) {
                o.put("dialerid", dialerId);
            }

            if (!StringUtils.isNullOrEmpty(emailAddress)) {
                o.put("emailaddress", emailAddress);
            }
            return o.toString();
        } catch (JSONException e) {
            ActivationLogger.e(MODULE, "getPostData: ", e.getMessage());
            return "";
        }
    }

    /**
     * Builds the user NAI: prefix + username + @ + domain. A trailing "@" is
     * removed when there is no domain.
     * 
     * @return the user NAI, or an empty string if there is no username
     */
    private String buildUserNai() {
        String username = "";
        UserPreferences up = UserPreferences.getInstance(context);
        String prefix = up.getPrefix();
        String dynamicUserName = up.getUserName();
        String domain = up.getDomain();
        if (!StringUtils.isNullOrEmpty(dynamicUserName)) {
            username = String
                    .format("%s%s@%s", prefix, dynamicUserName, domain);
        }

        // make sure last character is not "@"
        if (username.endsWith("@")) {
            StringBuffer sb = new StringBuffer(username);
            sb.deleteCharAt(sb.length() - 1);
            username = sb.toString();
        }
        ActivationLogger.i(
                MODULE,
                "userNAI: ",
                CoreUtil.obfuscateParam(username, dynamicUserName,
                        2, true));
        return username;
    }

    /**
     * Handles RS_AuthorizationFailed_Retry. A failed RsUserRetry only reports
     * RS_USER_RETRY_FAILED, so a second failure does not restart the wait. Otherwise, the first
     * such reply collects logs, stores RS_USER_TRY_AFTER_AUTH_SUCCESS and tells the callback.
     * Repeats while that state is stored do nothing.
     */
    private void handleRoamServerUser(int requestId) {
        ActivationLogger.i(MODULE, "handleRoamServerUser");
        if (requestId == AcaRequestType.RsUserRetry.ordinal()) {
            ActivationLogger.collectLog();
            // notify that the retry has failed
            broadcastMigrationResponse(AcaMigrationResponse.RS_USER_RETRY_FAILED);
            return;
        }

        int uiState = AcaPreferences.getAcaUIState(context);

        if (uiState == AcaUiState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal()) {
            // already handled no need to do anything
            return;
        }

        ActivationLogger.collectLog();

        AcaPreferences.setAcaUIState(context,
                AcaUiState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal());

        if (callback != null) {
            callback.handleRoamServerUser();
        } else {
            ActivationLogger.e(MODULE,
                    "getAcaEmaVerifiedScreenIntent : Callback is null!");
        }

    }

    /**
     * Handling Aca migration Response - which sets the last ACA request
     * response, so the UI can check for some of these and display appropriate
     * messages to user.
     */
    private void handleMigrationResponse(int requestId,
            AcaMigrationResponse response) {
        // Only SendEmail and RsUserRetry outcomes are stored in lastResponse and broadcast.
        // Outcomes of first or reissue requests pass through without effect here.
        if (requestId == AcaRequestType.SendEmail.ordinal()
                || requestId == AcaRequestType.RsUserRetry.ordinal()) {

            ActivationLogger.i(MODULE, "lastAcaSendEmailResponse=", response);
            this.lastResponse = response;
            broadcastMigrationResponse(lastResponse);
        }

    }

    /***
     * This method is used to handle errors and status codes other than HTTP 200
     * 
     * @param statusCode
     *            : status returned from HTTP request
     */
    private void handleHttpError(int statusCode, String response, int requestId) {

        // Maps transport failures to an error word and real HTTP codes to a code string, so only
        // one of the two recorded fields is set. Example: -3 records an empty code with timeout,
        // and 503 records 503 with an empty detail. Any other negative code is recorded as its
        // number. Neither the attempt stamp nor retryCount changes here.
        String responseCode = "";

        String errorDetail = "";

        // -3: connection timeout, -1: connection error
        if (statusCode == -3) {
            errorDetail = "timeout";
        } else if (statusCode == -1) {
            errorDetail = "connectionerror";
        } else {
            responseCode = String.valueOf(statusCode);
        }

        ActivationLogger.e(MODULE, "http error code " + statusCode);
        ActivationLogger.i(MODULE, "Response: ", response);

        // We recorded a status for this Aca migration request
        handleMigrationResponse(requestId,
                AcaMigrationResponse.HTTPINTERFACE_ERRORS);
        // record the http layer error
        recordMigrationResult(responseCode, errorDetail, "", "");
    }

    /**
     * Records the reply first, then branches on its result code, compared ignoring case. Results
     * that finish the flow clear the attempt stamp to 0. ServiceNotEnabled and ServerError instead
     * stamp the current time, so shouldStartMigration waits 24 hours. Those two, NoAction and
     * AuthorizedRetryLater skip the notification callback at the end.
     */
    private void handleServerResponse(String response, int requestId) {
        try {

            // An unparsable body or a missing result key yields an empty string, which lands in
            // the unknown-code branch.
            String result = parseResult(response);
            // ideally try to record server response
            recordMigrationResult(String.valueOf(HttpURLConnection.HTTP_OK),
                    "", result, response);

            ClientSettings cs = ClientSettings.getInstance(context);
            ActivationLogger.i(MODULE, "server response result", result);

            // false for responses which wait for a later attempt
            boolean isAcaResponseFinal = true;

            if (result.equalsIgnoreCase("Success")) {
                // there should be no error
                // or state machine should be set to initialized
                retryCount = 0;
                // Clearing the stamp reopens the 24-hour gate at once for any later migration
                // check.
                cs.saveACAMigrationAttemptTS(0);
                handleSuccessResponse(response, requestId);

            } else if (result.equalsIgnoreCase("emailRequired")) {
                retryCount = 0;
                cs.saveACAMigrationAttemptTS(0);

                // The domain list is saved so a later EmailSent reply can pass it to the
                // verified-screen intent.
                ArrayList<String> domainList = parseDomainList(response);
                AcaPreferences.setAcaDomainList(context, domainList);

                // Order matters: launchEmailVerification returns early when the UI state is
                // already EMAIL_VERIFICATION_START, so it must read the state before it is set
                // just below. A repeated emailRequired reply therefore does not relaunch email
                // entry.
                launchEmailVerification(domainList);
                AcaPreferences.setAcaUIState(context,
                        AcaUiState.EMAIL_VERIFICATION_START.ordinal());
                // We recorded email Entry has to be shown
                handleMigrationResponse(requestId, AcaMigrationResponse.INIT);

            } else if (result
                    .equalsIgnoreCase("InvalidEmail_CompanyNotFound")) {
                retryCount = 0;
                cs.saveACAMigrationAttemptTS(0);
                // We recorded email Entry has to be shown
                handleMigrationResponse(requestId,
                        AcaMigrationResponse.INVALID_EMAIL_COMPANY_NOT_FOUND);

                ActivationLogger.collectLog();

            } else if (result
                    .equalsIgnoreCase("ValidEmail_FavoriteProfileNotFound")) {
                // Unlike its neighbouring branches, this one leaves retryCount and the attempt
                // stamp as they were.
                ActivationLogger
                        .i(MODULE,
                                "valid email address but favorite profile not found");
                // We recorded email Entry has to be shown
                handleMigrationResponse(requestId,
                        AcaMigrationResponse.VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND);

                ActivationLogger.collectLog();

            } else if (result.equalsIgnoreCase("EmailSent")) {
                retryCount = 0;
                cs.saveACAMigrationAttemptTS(0);
                AcaPreferences.setAcaUIState(context,
                        AcaUiState.EMAIL_VERIFIED.ordinal());
                // We recorded email Entry has to be shown
                handleMigrationResponse(requestId,
                        AcaMigrationResponse.EMAIL_SENT);

                // Deactivates using the domain list saved by the emailRequired branch, not one
                // parsed from this reply.
                deactivateAfterMigration(
                        getEmaVerifiedScreenIntent(AcaPreferences.getAcaDomainList(context)),
                        AcaState.aca_deactivated);

            } else if (result
                    .equalsIgnoreCase("Deactivate_UserSuspended")) {
                retryCount = 0;
                cs.saveACAMigrationAttemptTS(0);
                AcaPreferences.setAcaUIState(context,
                        AcaUiState.DEACTIVATED.ordinal());
                // Send the force log event
                EventCenter.getInstance().broadcast(
                        new OMForceCollectLogsEvent(null, "activation"));

                // The activated state decides the path. An activated client gets the callback's
                // intent and is deactivated; an already deactivated one only notifies the
                // callback.
                if (cs.getAppActivatedState() != 0)
                    handleUserSuspendedActivated();
                else
                    handleUserSuspendedDeactivated();

            } else if (result
                    .equalsIgnoreCase("ServiceNotEnabled")
                    || result
                            .equalsIgnoreCase("ServerError")) {
                retryCount = 0;
                ActivationLogger.i(MODULE, "Received ", result,
                        ", will retry after 24 hours");
                cs.saveACAMigrationAttemptTS(System.currentTimeMillis());
                isAcaResponseFinal = false;
            } else if (result
                    .equalsIgnoreCase("AuthorizedRetryLater")) {
                // Stamps the time, then schedules up to MAX_RETRY delayed first-migration
                // requests, 180000 ms apart, while isWifiConnected or isMdsConnected holds. Trace:
                // counts 0, 1 and 2 each schedule a retry and rise to 3. The next such reply sees
                // 3, resets the count to 0 and stops. No network also stops and resets.
                cs.saveACAMigrationAttemptTS(System.currentTimeMillis());
                ConnectionManager cm = ConnectionManager.getInstance(context);
                boolean networkAvailable = (cm.isWifiConnected() || cm
                        .isMdsConnected());

                if (retryCount >= MAX_RETRY || !networkAvailable) {
                    retryCount = 0;
                    ActivationLogger.i(MODULE, "Received ", result,
                            "reached maximum number of re-tries, isConnected=",
                            networkAvailable);
                } else {
                    int delay = (1000 * 60 * 3); // every 3 minutes for 3
                                                 // attempts max
                    sendStartAcaRequestDelayedEvent(AcaRequestType.AcaCredRequest, delay);
                    retryCount++;
                    ActivationLogger.i(MODULE, "Received ", result,
                            "retrying re-attempt #", retryCount);
                }
                isAcaResponseFinal = false;
            } else if (result.equalsIgnoreCase("NoAction")) {
                retryCount = 0;
                isAcaResponseFinal = false;
                ActivationLogger.i(MODULE, "Received NoAction, nothing to do..");
            } else if (result
                    .equalsIgnoreCase("RS_AuthorizationFailed_Retry")) {
                retryCount = 0;
                // This branch is not marked non-final, so the notification callback still runs
                // after the roaming-server handling.
                handleRoamServerUser(requestId);
            } else {
                // Any other code, including the empty result from a failed parse, resets the count
                // and the stamp and still counts as final.
                retryCount = 0;
                cs.saveACAMigrationAttemptTS(0);
                ActivationLogger.i(MODULE, "unknown response code", result);
            }

            if (isAcaResponseFinal) {
                notifyNotifications();
            }

        } catch (Exception e) {
            // Any exception from the branches is logged and swallowed; the HTTP callback still
            // posts the done event afterwards.
            ActivationLogger.e(MODULE, e.getMessage());
        }
    }

    /**
     * Here response holds the result code and result holds the raw reply body, as both callers
     * pass them. A credential string is derived only when the code equals Success exactly, with
     * case. It and the other fields go into migrationRecord's response half, and the whole record
     * is broadcast as an OMAcaMigrationRecordingEvent.
     */
    private void recordMigrationResult(String httpResponseCode, String error,
            String response, String result) {

        String credential = "";

        if (response.equals("Success")) {
            credential = buildCredentialFromResponse(result);
        }

        populateResponse(migrationRecord.response, httpResponseCode, error,
                response, credential);
        OMAcaMigrationRecordingEvent migrationEvent = new OMAcaMigrationRecordingEvent(
                migrationRecord);
        EventCenter.getInstance().broadcast(migrationEvent);
    }

    private void populateResponse(MigrationResponse response,
            String httpResponseCode, String error, String migrationResponseCode, String credential) {
        // Stamps the response via TimeUtils.getGMTTimeStamp with a pattern that has milliseconds
        // and a zone offset.
        response.setHttpResponseCode(httpResponseCode);
        response.setError(error);
        response.setAcaMigarationResponseCode(migrationResponseCode);
        response.setUsername(credential);
        response.setTimestamp(TimeUtils.getGMTTimeStamp("yyyy-MM-dd HH:mm:ss.SSSZ"));
    }

    private void populateRequest(MigrationRequest request, String language,
			String platform, String targetClass, String productname,
			String productversion, String guid, String manufacturer,
			String model, String username, boolean passwordPresent,
			String accProfileID, String customerId, String emailAddress,
			String dialerId, AcaRequestType type) {

	    // For request 
        request.setLang(language);
        // Mirrors the request body for recording. The password appears only as the string true or
        // false, from passwordPresent.
        request.setTargetplatform(platform);
        request.setTargetclass(targetClass);
        request.setProductname(productname);
        request.setProductversion(productversion);
        request.setGuid(guid);
        request.setManufacturer(manufacturer);
        request.setModel(model);
        request.setUsername(username);
        request.setPasswordpresent(String.valueOf(passwordPresent));
        request.setProfileid(accProfileID);
        request.setCustomerid(customerId);
        request.setTimestamp(TimeUtils.getGMTTimeStamp("yyyy-MM-dd HH:mm:ss.SSSZ"));
        request.setEmailaddress(emailAddress);
        request.setRequestType(type);
        request.setDialerid(dialerId);
    }

    /*
     * this will fetch the result code from the response
     */
    private String parseResult(String result) {

        // Returns the top-level result value. A parse failure or a missing key is logged and
        // yields the empty string.
        String aResult = "";
        try {
            JSONObject o = new JSONObject(result);
            aResult = (String) o.get("result");
        } catch (JSONException e) {
            ActivationLogger.e(MODULE, e.getMessage());
        }

        return aResult;
    }

    /**
     * Applies credentials from a Success reply. Every field under credentials is optional and
     * defaults to empty, except password, which stays null when absent so the stored password is
     * kept. dialerId is read from the top level, not from credentials. A missing credentials
     * object throws and is logged, leaving stored values unchanged. Synchronized on the manager,
     * like checkAndStartAcaRequest.
     */
    private synchronized void handleSuccessResponse(String response, int requestType) {

        try {
            JSONObject o = new JSONObject(response);
            JSONObject credObj = o.getJSONObject("credentials");
            String prefix = ("");
            if (!credObj.isNull("prefix")) {
                prefix = credObj.getString("prefix");
            } else {
                ActivationLogger.i(MODULE,
                        "handleSuccessResponse: prefix value is null");
            }

            String username = ("");
            if (!credObj.isNull("username")) {
                username = credObj.getString("username");
            } else {
                ActivationLogger.i(MODULE,
                        "handleSuccessResponse: username value is null");
            }

            String domain = ("");
            if (!credObj.isNull("domain")) {
                domain = credObj.getString("domain");
            } else {
                ActivationLogger.i(MODULE,
                        "handleSuccessResponse: domain value is null");
            }
            String password = null;
            if (!credObj.isNull("password")) {
                password = credObj.getString("password");
            } else {
                ActivationLogger.i(MODULE,
                        "handleSuccessResponse: password value is null");
            }

            String dynamicCredType = ("");
            if (!credObj.isNull("credtype")) {
                dynamicCredType = credObj.getString("credtype");
            } else {
                ActivationLogger.i(MODULE,
                        "handleSuccessResponse: credtype value is null");
            }

            String activationEmail = ("");
            if (!credObj.isNull("activationemail")) {
                activationEmail = credObj.getString("activationemail");
            } else {
                ActivationLogger.i(MODULE,
                        "handleSuccessResponse: activationemail value is null");
            }

            String secret = ("");
            if (!credObj.isNull("secret")) {
                secret = credObj.getString("secret");
            } else {
                ActivationLogger.i(MODULE,
                        "handleSuccessResponse: secret value is null");
            }

            String authtoken = ("");
            if (!credObj.isNull("authtoken")) {
                authtoken = credObj.getString("authtoken");
            } else {
                ActivationLogger.i(MODULE,
                        "handleSuccessResponse: authtoken value is null");
            }

            String dialerId = ("");
            if (!o.isNull("dialerId")) {
                dialerId = o.getString("dialerId");
            } else {
                ActivationLogger.i(MODULE,
                        "handleSuccessResponse: dialerId value is null");
            }

            // Validation comes before any write. A credtype other than ACAMigrated or
            // AutoAssigned, ignoring case, returns with stored credentials untouched, even for a
            // reissue whose type would be replaced below.
            if (StringUtils.isNullOrEmpty(dynamicCredType)
                    || (!dynamicCredType.equalsIgnoreCase("ACAMigrated") && !dynamicCredType
                            .equalsIgnoreCase("AutoAssigned"))) {
                ActivationLogger.w(MODULE, "Invalid credentials type: ",
                        dynamicCredType);
                return;
            }

            
            if (AcaRequestType.AcaCredRequest.ordinal() == requestType
                    || AcaRequestType.RsUserRetry.ordinal() == requestType) {
                ActivationLogger.i(MODULE, "aca migration request succeeded..");

                // Must run before setCredentials below, which overwrites the values saved here for
                // a later restoreNonAcaCredentials.
                storeNonAcaCredentials();

                AcaPreferences.setAcaUIState(context,
                        AcaUiState.SUCCEEDED.ordinal());

                // Listeners of aca_success and the callback hear of success before the new
                // credentials are written below.
                notifyAcaSucceeded();
            }
           
            ActivationLogger.i(2,
                    MODULE, "Received aca creds- prefix:",
                    prefix, " username:",
                    CoreUtil.addEncDelimiter(username), " domain:", domain);

            UserPreferences up = UserPreferences.getInstance(context);
            up.setCredentials(prefix, username, domain, true);
            if (password != null)
                up.setPassword(password);

            // For a reissue, the stored type wins over the server's credtype. Example: a stored
            // AUTO_ASSIGNED with server ACAMigrated leaves AutoAssigned; any other stored type
            // keeps the server's value.
            boolean isReissue = AcaRequestType.AcaCredReissueRequest.ordinal() == requestType;
            // in case of re-issue, the credential type (ACAMigrated or AutoAssigned)
            // should be retained.
            if (isReissue) {
                ProfileAssignment type = up.getCredType();
                if (type == ProfileAssignment.ACA_MIGRATED)
                    dynamicCredType = "ACAMigrated";
                else if (type == ProfileAssignment.AUTO_ASSIGNED)
                    dynamicCredType = "AutoAssigned";
            }

            
            up.setDynamicCredData(dynamicCredType, activationEmail,
                    secret, authtoken);
            // Account settings are switched off and the accounts rebuilt; restoreNonAcaCredentials
            // undoes this with true and another rebuild.
            ClientSettings.getInstance(context).enableAccountSettings(false);
            ConfigManager.getInstance(context).createAccounts();

            ActivationLogger
                    .i(MODULE,
                            "Migrated to or received AutoAssigned credentials.");

         // Save the dialer id if required
            saveDialerId(dialerId);

            // A REJECTED check result left in place would make needsReissue ask again. After a
            // reissue it is reset to UNRESOLVED, but only when credential checking is enabled.
            if (isReissue) {
            	 ActivationLogger.i(MODULE,
                         "aca cred reissue request succeeded..");
                 EventCenter.getInstance().broadcast(
                         new OMAcaStateChangeEvent(
                                 OMAcaStateChangeEvent.AcaState.aca_reissue_success, migrationRecord,
                         		ProfileAssignment.ACA_MIGRATED));

                // after a successful re-issue, reset the credentials check
                // result to unresolved
                if (ConfigManager.getInstance(context).isCheckCredEnabled())
                    up.setAuthCheckResult("UNRESOLVED");
            }
        } catch (Exception e) {
            ActivationLogger.e(MODULE, e.getMessage());
        }
    }

    /**
     * Builds prefix, username, an at sign and domain from the reply, for the record only; it
     * stores nothing. Example: an empty prefix, username u and an empty domain give u. On a parse
     * failure the fields read so far are kept, so a body without credentials yields an empty
     * string.
     */
    private String buildCredentialFromResponse(String response) {
        String prefix = ("");
        String username = ("");
        String domain = ("");
        String acaCred = "";

        try {
            JSONObject o = new JSONObject(response);
            JSONObject credObj = o.getJSONObject("credentials");
            if (!credObj.isNull("prefix")) {
                prefix = credObj.getString("prefix");
            } else {
                ActivationLogger.i(MODULE,
                        "handleSuccessResponse: prefix value is null");
            }
            if (!credObj.isNull("username")) {
                username = credObj.getString("username");
            } else {
                ActivationLogger.i(MODULE,
                        "handleSuccessResponse: username value is null");
            }
            if (!credObj.isNull("domain")) {
                domain = credObj.getString("domain");
            } else {
                ActivationLogger.i(MODULE,
                        "handleSuccessResponse: domain value is null");
            }
        } catch (Exception e) {
            ActivationLogger.e(MODULE, e.getMessage());
        }

        if (!StringUtils.isNullOrEmpty(username))
            acaCred = String.format("%s%s@%s", prefix, username, domain);
        if (acaCred.endsWith("@")) {
            StringBuffer sb = new StringBuffer(acaCred);
            sb.deleteCharAt(sb.length() - 1);
            acaCred = sb.toString();
        }
        ActivationLogger.i(MODULE, "Cred from JSON response :",
                CoreUtil.addEncDelimiter(CoreUtil.obfuscateParam(acaCred,
                        username, 2, false)));
        return acaCred;

    }

    /**
     * Saves the current (non-aca) credentials before switching to aca
     * credentials.
     */
    private void storeNonAcaCredentials() {
        ActivationLogger.i(MODULE, "Storing non-aca credentials..");
        UserPreferences up = UserPreferences.getInstance(context);
        // The password is saved with prefix, username and domain, so restoreNonAcaCredentials can
        // put all four back.
        AcaPreferences.saveNonAcaCredentials(context, up.getPrefix(), up.getUserName(), up.getDomain(), up.getPassword());
    }

    /**
     * Posts a start event whose payload keeps the default empty email. It is used for migration
     * checks and for listener-triggered reissues.
     */
    private void postAcaRequestStart(AcaRequestType type) {
        AcaRequestStartEvent event = new AcaRequestStartEvent(type);
        stateMachine.postEvent(event);
    }

    /**
     * Public so other code can end a request; it maps only from the in-progress state.
     */
    public void sendAcaRequestDoneEvent() {
        AcaRequestDoneEvent event = new AcaRequestDoneEvent();
        stateMachine.postEvent(event);
    }

    public void sendAcaRequestStartEvent(AcaRequestType type, String emailId) {
        AcaRequestStartEvent event = new AcaRequestStartEvent(type, emailId);
        stateMachine.postEvent(event);
    }

    /**
     * Used by the AuthorizedRetryLater handling; the event that fires later is a plain
     * AcaCredRequest without email.
     */
    public void sendStartAcaRequestDelayedEvent(AcaRequestType type, int delay) {
        AcaRequestStartEvent event = new AcaRequestStartEvent(type);
        stateMachine.postEvent(event, delay);
    }

    /**
     * Reverts to the credentials saved before migration. Dynamic data is cleared and the accounts
     * rebuilt with settings enabled before getAccounts is read, so allowEditCache comes from the
     * rebuilt accounts. The saved values are read before clearPref wipes them, and a null saved
     * password becomes empty. The state change is broadcast as MANUAL_ASSIGNED.
     */
    private void restoreNonAcaCredentials(ConfigManager config) {
        ActivationLogger
                .i(MODULE,
                        "Restoring non-aca creds");
        
        UserPreferences up = UserPreferences.getInstance(context);
        up.setDynamicCredData("", "", "", "");
        ClientSettings.getInstance(context).enableAccountSettings(true);
        config.createAccounts();
        // restore the non-aca credentials saved before the migration; these
        // may be blank.
        AccountsXmlParser accountsXmlParser = config.getAccounts();
        up.setCredentials(AcaPreferences.getNonAcaPrefix(context), AcaPreferences.getNonAcaUserName(context), AcaPreferences.getNonAcaDomain(context), accountsXmlParser.allowEditCache());
        String oldPassword = AcaPreferences.getNonAcaPwd(context);
        if (oldPassword == null)
            oldPassword = "";
        up.setPassword(oldPassword);
        AcaPreferences.clearPref(context);
        
        EventCenter.getInstance().broadcast(new OMAcaStateChangeEvent(
                AcaState.reverted_to_manual_assigned, migrationRecord, ProfileAssignment.MANUAL_ASSIGNED));
    }

    /**
     * Runs only for successful first and RsUserRetry requests. It broadcasts aca_success with the
     * current record, then tells the callback.
     */
    private void notifyAcaSucceeded() {
        // Send Event Broadcast 
        EventCenter.getInstance().broadcast(
                new OMAcaStateChangeEvent(
                        OMAcaStateChangeEvent.AcaState.aca_success, migrationRecord, 
                        ProfileAssignment.ACA_MIGRATED));

        if (callback != null) {
            callback.handleAcaSucceeded();
        } else {
            ActivationLogger.e(MODULE,
                    "handleAcaSucceeded : Callback is null!");
        }

    }

    private void handleUserSuspendedActivated() {

        Intent intent = null;
        // The intent from the callback may be null, and deactivation still proceeds with it.
        if (callback != null) {
            intent = callback.handleUserSuspendedInActivated();
        } else {
            ActivationLogger.e(MODULE,
                    "handleUserSuspendedInActivated : Callback is null!");
        }

        deactivateAfterMigration(intent,
                AcaState.aca_user_suspended_deactivated);

    }

    private void handleUserSuspendedDeactivated() {
        if (callback != null) {
            callback.handleUserSuspendedInDeactivated();
        } else {
            ActivationLogger.e(MODULE,
                    "handleUserSuspendedInDeactivated : Callback is null!");
        }
    }

    private void broadcastMigrationResponse(
            AcaMigrationResponse acaMigrationResponse) {
        // Shared by handleMigrationResponse and the roaming retry failure; every UI-facing outcome
        // leaves through this event.
        OMAcaMigrationResponseEvent event = new OMAcaMigrationResponseEvent(
                acaMigrationResponse);
        // broadcast the event
        EventCenter.getInstance().broadcast(event);
        // Also record it in log
        ActivationLogger.d(MODULE, "sendAcaSendEmailResponseEvent:",
                event.getAcaMigrationResponse().name());
    }

    /**
     * Called once for each reply whose result is final, after that result's handling.
     */
    private void notifyNotifications() {
        
        // call the Show Notification Action
        callback.handleNotifications();
    }

    /**
     * Saves the current profile id for the later SendEmail body and collects logs before asking
     * the callback for email entry. The early return keeps a repeated emailRequired reply from
     * doing this twice.
     */
    private void launchEmailVerification(ArrayList<String> domainList) {

        int uiState = AcaPreferences.getAcaUIState(context);
        boolean isLaunched = AcaUiState.EMAIL_VERIFICATION_START.ordinal() == uiState;
        if (isLaunched) {
            ActivationLogger.i(MODULE,
                    "Already set EMAIL_VERIFICATION_START, not launching AcaEmailVerificationStartActivity..");
            return;
        }

        ConfigManager configManager = ConfigManager.getInstance(context);
        String savedProfileId = configManager.getProfileID();
        // While the email verification is in progress, save current profile id. 
        AcaPreferences.setProfileId(context, savedProfileId);
        ActivationLogger.collectLog();

        if (callback != null) {
            callback.handleEmailAddressRequired(domainList);
        } else {
            ActivationLogger.e(MODULE,
                    "handleEmailAddressRequired : Callback is null!");
        }

    }

    /**
     * Reads emaildetails.domainlist. Any JSON failure returns the domains read so far, often none,
     * and an empty list is still saved and passed on by the caller.
     */
    private ArrayList<String> parseDomainList(String response) {
        ArrayList<String> domainList = new ArrayList<String>();
        try {
            JSONObject o = new JSONObject(response);
            JSONObject emailDetailsObj = o.getJSONObject("emaildetails");

            JSONArray listObj = emailDetailsObj.getJSONArray("domainlist");
            int count = listObj.length();
            for (int counter = 0; counter < count; counter++) {
                String domain = listObj.getString(counter);
                domainList.add(domain);
            }

        } catch (JSONException e) {
            ActivationLogger.e(MODULE, "getDomainList", e.getMessage());
        }

        return domainList;

    }

    	/*
    	 * Save Dialerid.
    	 */
	    private void saveDialerId(String dialerId) {
	        // Skips a null or empty id, the value -1, and a value equal to the current client id;
	        // only a new id is written.
	        String clientDialerID = ClientSettings.getInstance(context).getClientID();
	        if (StringUtils.isNullOrEmpty(dialerId) || dialerId.equals("-1") || dialerId.equals(clientDialerID))  
	            return;
	        ClientSettings.setClientID(context, dialerId);
	        ActivationLogger.i(MODULE, "DialerId=", dialerId,
	                " saved during aca migration success");
	    }  

}
