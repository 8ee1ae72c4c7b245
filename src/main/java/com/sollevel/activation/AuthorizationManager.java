/*
 * Asks an authorization server whether the activated user may use the client, each time the client
 * itself brings up a Wi-Fi connection, and then acts on the answer. One shared instance subscribes
 * to connectivity events in its constructor; going online over Wi-Fi runs doAuthorization, which
 * builds a URL from the profile id and formatted NAI and sends it through the inner HTTP callback.
 * A 200 reply is parsed as XML: an authorized reply may ask for a profile switch, which registers
 * for provisioning events and starts provisioning, while a rejection notifies the migration
 * callback and disconnects. Provisioning completion or a Wi-Fi disconnect resets the provisioning
 * state and unregisters the listener.
 */
package com.sollevel.activation;

import android.content.Context;

import com.sollevel.ResourceIds;
import com.sollevel.activation.ProvisionManager.ProvisionResult;
import com.sollevel.activation.ProvisionManager.ProvisionState;
import com.sollevel.activation.ProvisionManager.ProvisionStatus;
import com.sollevel.config.AuthorizationResponseParser;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ActivationMethod;
import com.sollevel.device.AppConstants;
import com.sollevel.device.CredentialUtil;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;
import com.sollevel.network.NetworkService;
import com.sollevel.notify.AcaMigrationCallback;
import com.sollevel.receivers.EventReceiver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class AuthorizationManager extends BaseProvisionHandler {
    /**
     * Latest provisioning state and result seen in onProvisionCallback; resetProvisionState puts
     * both back to NONE.
     */
    private ProvisionResult      provisionResult    = ProvisionResult.NONE;
    private ProvisionState       provisionState = ProvisionState.NONE;

    /**
     * Created lazily by whichever getInstance overload runs first, and the context of that first
     * call is kept for the instance's lifetime.
     */
    private static AuthorizationManager instance;
    private Context                  context;
    /**
     * Static, so the callback given to the two-argument getInstance applies to the single instance
     * and replaces any earlier one.
     */
    private static AcaMigrationCallback callback;

    /**
     * Starts as Pending and changes only in handleAuthorized and handleRejected; HTTP errors and
     * parse failures leave it as it was.
     */
    private AuthorizationState authorizationResult = AuthorizationState.Pending;

    private AuthorizationManager(Context context) {
        Logger2.info("OM.AuthorizationManager", String.format("Authorizationmanager instance %d", hashCode()));
        this.context = context;
        // Subscribing in the constructor means connectivity events reach this instance, through
        // ConnectionListener, from the moment it exists.
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, new ConnectionListener());
    }

    public static AuthorizationManager getInstance(Context context) {
        if (instance == null)
            instance = new AuthorizationManager(context);

        return instance;
    }

    /**
     * Unlike the one-argument overload, this one overwrites the stored callback on every call,
     * including with null.
     */
    public static AuthorizationManager getInstance(Context context, AcaMigrationCallback cb) {
        if (instance == null)
            instance = new AuthorizationManager(context);
        callback = cb;
        return instance;
    }

    private void setAuthorizationResult(AuthorizationState authResult) {
        authorizationResult = authResult;
    }

    public AuthorizationState getAuthorizationResult() {
        return authorizationResult;
    }

    /**
     * Both values are URL-encoded as UTF-8 and appended to the configured authorization URL; e.g.
     * profile "a b" and NAI "u@d" give
     * "?profileid=a+b&username=u%40d&targetplatform=Android&targetclass=" followed by the
     * target-class string.
     */
    protected String getAuthorizationUrl(String profileId, String nai) throws UnsupportedEncodingException {
        String params = String.format("?profileid=%s&username=%s&targetplatform=Android&targetclass=%s",
                             URLEncoder.encode(profileId, "UTF-8"), URLEncoder.encode(nai, "UTF-8"),
                             context.getString(ResourceIds.StringIds.target_class));

        String urlStr = ConfigManager.getInstance(context).getAuthorizationUrl() + params;

        return urlStr;
    }

    /**
     * Returns early, with a log entry, when the app is not activated, credentials are missing, the
     * profile id is null or encoding fails. Otherwise it sends the request, and the response is
     * handled in AuthHttpRequest.httpInterfaceCallback.
     */
    protected void doAuthorization() {
        if (!areCredentialsReady()) {
            Logger2.error("OM.AuthorizationManager", "prerequisites not met. Will check user authorization on next connection.");
            return;
        }

        String nai = getNai();

        String profileId = ConfigManager.getInstance(context).getProfileID();
        if (profileId == null) {
            Logger2.error("OM.AuthorizationManager", "profile id is null");
            return;
        }

        String authorizationUrl = null;
        try {
            authorizationUrl = getAuthorizationUrl(profileId, nai);
        } catch (UnsupportedEncodingException e) {
            Logger2.error("OM.AuthorizationManager", "error formatting URL parameters");
            e.printStackTrace();
            return;
        }

        AuthHttpRequest authRequest = new AuthHttpRequest(AppConstants.appName);

        // The URL carries the user name and the reply carries the authorization decision, so both
        // URL and response logging are turned off for this request.
        authRequest.getHttpClient().setLogResponseData(false);
        authRequest.getHttpClient().setLogUrl(false);

        authRequest.sendHttpRequest(authorizationUrl, 0, null);
    }

    /**
     * Only Wi-Fi events matter. Going online checks authorization unless the connection was
     * inherited rather than started by the client, and a Wi-Fi disconnect drops any provisioning
     * state. Other connection states and network types do nothing.
     */
    public void onConnectionEvent(OMConnectivityEvent connectionEvent) {
        switch (connectionEvent.getConnectionState()) {
            case ONLINE :
                if (connectionEvent.getNetworkType().equals("wifi")) {
                    if (ConnectionManager.getInstance(context).isClientInitiatedConnection())
                        doAuthorization();
                    else
                        Logger2.debug("OM.AuthorizationManager", "Inherited connection - skipped user authorization check");
                }
                break;
            case DISCONNECTED :
                if (connectionEvent.getNetworkType().equals("wifi"))
                    resetProvisionState();
                break;
        }

    }

    @Override
    public void onProvisionCallback(OMProvisionEvent provisionEvent) {
        provisionState = provisionEvent.getOperationState();
        provisionResult = provisionEvent.getResult();

        if (provisionState == ProvisionState.PROVISION_COMPLETED) {
            switch(provisionResult) {
                case SUCCESS:
                    Logger2.info("OM.AuthorizationManager", "profile replaced successfully");

                    break;
                case INVALID_PROFILE_MODE:
                case INVALID_PROFILEID:
                case INVALID_PIN:
                    Logger2.error("OM.AuthorizationManager", "error - invalid profileid/pin");
                    break;
                case SERVER_ERROR:
                    Logger2.info("OM.AuthorizationManager", "server error");

                    break;
                case NO_INTERNET_CONNECTION:
                    Logger2.info("OM.AuthorizationManager", "no internet connection");
                    break;
                default:
                    Logger2.error("OM.AuthorizationManager", "unknown error - ", provisionResult);
            }

            resetProvisionState();
        } else if (provisionState == ProvisionState.DOWNLOADED_RESOURCES) {
            Logger2.info("OM.AuthorizationManager", "downloading profile");
        }

        super.onProvisionCallback(provisionEvent);
    }

    /**
     * Turns the body into bytes with the platform default charset and parses it as XML. On any
     * parse exception the response is dropped after logging, so the authorization result stays
     * unchanged. The finally block closes the stream on both paths.
     */
    private void parseAuthorizationResponse(String response) {
        AuthorizationResponseParser parser = new AuthorizationResponseParser();
        InputStream responseStream = null;
        try {
            responseStream = new ByteArrayInputStream(response.getBytes());

            parser.readXML(responseStream);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("OM.AuthorizationManager", "Error parsing authorizationResponse");
            return;
        } finally {
            closeStream(responseStream);
        }

        Logger2.info("OM.AuthorizationManager", parser.toString());

        handleAuthorizationResponse(parser);
    }

    private void closeStream(InputStream responseStream) {
        try {
            if(responseStream != null)
                responseStream.close();
        } catch (IOException e) {
            Logger2.error("OM.AuthorizationManager", "IOException: ", e.getMessage());
        }
    }

    /**
     * isAuthorized alone picks between the two handlers; every parsed reply goes to exactly one of
     * them.
     */
    private void handleAuthorizationResponse(AuthorizationResponseParser parser) {
        boolean authStatus = parser.isAuthorized();

        if (authStatus) {
            handleAuthorized(parser);
        }
        else {
            handleRejected(parser);
        }
    }

    /**
     * Skips provisioning when the new id equals the current one, ignoring case. Otherwise it
     * starts provisioning with the current test-profile flag. BUSY and NOT_POSSIBLE reset state at
     * once, while IN_PROGRESS keeps the listener registered so onProvisionCallback can reset it on
     * completion.
     */
    protected void switchProfile(String newProfileId, String pin) {
        ProvisionStatus status;

        ConfigManager configManager = ConfigManager.getInstance(context);

        if (configManager.getProfileID().compareToIgnoreCase(newProfileId) == 0) {
            Logger2.info("OM.AuthorizationManager", "not switching profile - current profile and configured profile are same");
            resetProvisionState();
            return;
        }

        try {
            ProvisionManager provisionManager = ProvisionManager.getInstance(context);
            status = provisionManager.doProvision(newProfileId, pin, null,
                                                  configManager.isTestProfile(), null, false,
                                                  ActivationMethod.NONE);
            if (status == ProvisionStatus.STATUS_PROVISION_IN_PROGRESS)
                Logger2.info("OM.AuthorizationManager", "provisioning in progress");
            else if (status == ProvisionStatus.STATUS_BUSY) {
                Logger2.info("OM.AuthorizationManager", "a provisioning is already in progress");
                resetProvisionState();
            } else if (status == ProvisionStatus.STATUS_NOT_POSSIBLE){
                Logger2.error("OM.AuthorizationManager", "provisioning failed - " + status);
                resetProvisionState();
            }
            else {
                Logger2.info("OM.AuthorizationManager", "provisioning status - " + status);
            }

        } catch(Exception e) {
            Logger2.error("OM.AuthorizationManager", "error downloading profile, will try on next connection");
            e.printStackTrace();
        }
    }

    /**
     * While registered, the inherited ProvisionReceiver passes provisioning events to this
     * handler's onProvisionCallback.
     */
    private void registerProvisionListener() {
        eventBus.register(this);
        Logger2.info("OM.AuthorizationManager", "registered ProvisionManager notifications");
    }

    private void unregisterProvisionListener() {
        eventBus.unregister();
        Logger2.info("OM.AuthorizationManager", "unregistered ProvisionManager notifications");
    }

    /**
     * The result is first set to Authorized and raised to AuthorizedSwitchProfile only for the
     * action "switch", in any case. An empty action leaves the provisioning state alone, while any
     * other action resets it.
     */
    private void handleAuthorized(AuthorizationResponseParser parser) {
        Logger2.info("OM.AuthorizationManager", "authorization success, checking for profile switch");
        setAuthorizationResult(AuthorizationState.Authorized);

        String action = parser.getAction();

        if (StringUtils.isNullOrEmpty(action)) {
            Logger2.info("OM.AuthorizationManager", "profile switch not required");
        } else if (action.equalsIgnoreCase("switch")) {
            setAuthorizationResult(AuthorizationState.AuthorizedSwitchProfile);
            switchToProfile(parser.getProfileId(), parser.getPin());
        } else {
            Logger2.info("OM.AuthorizationManager", "profile switch not required - authorization complete");
            resetProvisionState();
        }
    }

    /**
     * Disconnects only when isConnectedToiPassNetwork returns true; if a migration callback is
     * set, it receives handleDeactivated before the disconnect. On other networks only the result
     * changes.
     */
    private void handleRejected(AuthorizationResponseParser parser) {
         Logger2.info("OM.AuthorizationManager", "authorization rejected with action ", parser.getAction());
         setAuthorizationResult(AuthorizationState.Rejected);
         ConnectionManager connectionManager = ConnectionManager.getInstance(context);
         if (connectionManager.isConnectedToiPassNetwork() == true) {
             if(callback != null)
                 callback.handleDeactivated();
             disconnectFromNetwork();
         }
         
    }

    /**
     * Logs only whether the PIN is empty, never its value. Registering before switchProfile lets
     * the completion event of the provisioning that it starts reach onProvisionCallback.
     */
    private void switchToProfile(String newProfileId, String pin) {
        Logger2.info("OM.AuthorizationManager", String.format("profile switch: new ProfileId=%s, Pin=%s", newProfileId, (StringUtils.isNullOrEmpty(pin) ? "empty" : "not empty")));

        registerProvisionListener();

        switchProfile(newProfileId, pin);
    }

    /**
     * An activated state of 0 fails this check and any other value passes it; the credentials must
     * also be set.
     */
    private boolean areCredentialsReady() {
        if (ClientSettings.getInstance(context).getAppActivatedState() == 0) {
            Logger2.error("OM.AuthorizationManager", "application not activated");
            return false;
        }

        if (!CredentialUtil.areCredentialsSet(context)) {
            Logger2.error("OM.AuthorizationManager", "account information missing");
            return false;
        }

        return true;
    }

    private String getNai() {
        return CredentialUtil.getFormattedNai(context);
    }

    /**
     * Calls disconnect, passing AuthorizationState.Rejected, only when NetworkService reports an
     * active network; with none it just logs.
     */
    private void disconnectFromNetwork() {
        ConnectionManager connectionManager = ConnectionManager.getInstance(context);
        WifiNetwork activeNetwork = NetworkService.getInstance(context).getActiveNetwork();
        if (activeNetwork != null) {
            Logger2.info("OM.AuthorizationManager", "disconnecting from network " + activeNetwork.ssid);
            connectionManager.disconnect(ConnectionManager.SwitchType.NONE, true, AuthorizationState.Rejected);
            return;
        }
        Logger2.error("OM.AuthorizationManager", "network is null, will not call disconnect");
    }

    /**
     * Forwards event-bus deliveries to onConnectionEvent and ignores null events.
     */
    private class ConnectionListener extends EventReceiver<OMConnectivityEvent> {
        @Override
        public void onEvent(OMConnectivityEvent event) {
           if (event != null)
               onConnectionEvent(event);

        }
    }

    /**
     * Also runs when no profile switch was started, e.g. after a 404 or a Wi-Fi disconnect, so
     * unregister may be called without a matching register.
     */
    private void resetProvisionState() {
        unregisterProvisionListener();
        provisionResult = ProvisionResult.NONE;
        provisionState = ProvisionState.NONE;
    }

    /**
     * Connects HttpRequestClient to this manager: the client calls back with the response, and the
     * status code decides whether the body is parsed.
     */
    private class AuthHttpRequest implements HttpCallback {
        HttpRequestClient httpClient = null;

        public AuthHttpRequest(String appName) {
            httpClient = new HttpRequestClient(this, appName);
        }

        public HttpRequestClient getHttpClient() {
            return httpClient;
        }

        @Override
        public void httpInterfaceCallback(Request2 httpResponseData) {
            // Locks on this request object, so it serializes callbacks for this request only.
            synchronized(this) {
                int response = httpClient.getStatusCode();

                // Bodies of non-200 replies are never parsed. A 401, a 404 or any other error code
                // resets the provisioning state, while a 403 leaves it untouched.
                if (response != HttpURLConnection.HTTP_OK) {
                    switch (response) {
                        case HttpURLConnection.HTTP_UNAUTHORIZED :
                            Logger2.info("OM.AuthorizationManager", "not authorized");
                            resetProvisionState();
                            break;
                        case HttpURLConnection.HTTP_FORBIDDEN :
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND :
                            Logger2.info("OM.AuthorizationManager", "not found");
                            resetProvisionState();
                            break;
                        default:
                            Logger2.error("OM.AuthorizationManager", "http error code " + response);
                            resetProvisionState();
                            break;
                    }
                } else {
                    Logger2.info("OM.AuthorizationManager", "processing authorization resposne stream");

                    parseAuthorizationResponse(httpClient.getResponseData());
                }
            }
        }

        public void sendHttpRequest(String url, int requestType, String requestData) {
            httpClient.sendHttpRequest(url, requestType, requestData);
        }
    }

    /**
     * Stays Pending until a reply is parsed; AuthorizedSwitchProfile replaces Authorized when the
     * server asks for a profile switch.
     */
    public enum AuthorizationState {
        Pending,
        Rejected,
        Authorized,
        AuthorizedSwitchProfile
    };

}
