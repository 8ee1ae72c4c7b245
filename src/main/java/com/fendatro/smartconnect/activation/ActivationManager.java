/*
 * Activates the app with a remote server through a small state machine that moves from Idle to
 * RequestProgress to ResponseDownload to RequestDone. An activate call stores the caller's Handler
 * and builds a fresh machine, then posts a start event that carries a request type, a URL and
 * either login credentials or a token. RequestProgress builds a nested JSON body from SDK, device,
 * product and DS registration data, posts it with OkHttp and parses the reply with Gson. A SUCCESS
 * status triggers a download event, which fetches the listed resources into the Profile_update
 * directory and hands them to ProvisionManager; success there triggers a done event, which saves
 * the returned principal, DS flag and client ID. Every stage reports progress or failure to the
 * Handler as a Message whose what field holds a numeric code.
 */
package com.fendatro.smartconnect.activation;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fendatro.smartconnect.credentials.LoginCredentials;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.ResourceIds.StringIds;
import com.sollevel.activation.ProvisionManager;
import com.sollevel.auth.ixvirio.DsRegData;
import com.sollevel.auth.ixvirio.DsRegistrar;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ResourceDownloader;
import com.sollevel.config.UserPreferences;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;
import com.sollevel.device.RecursiveFile;
import com.sollevel.device.StringUtils;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that owns the shared collaborators, the current Handler and the current state machine;
 * the inner states reach all of them through ActivationManager.this.
 */
class ActivationManager {

    /**
     * Payload of the start event; the constructor used decides whether credential or token is
     * filled, and the other field stays null.
     */
    private class RequestStartPayload extends Payload {

        private LoginCredentials credential;

        private String token;

        private RequestType type;

        private String url;

        private UserInfo voucherData;

        /**
         * Credential form, used for CREDENTIAL requests; token stays null, so the body's
         * credentialsInfo.token is taken from a null value.
         */
        RequestStartPayload(ActivationManager.RequestType type, String url, LoginCredentials credential) {
            this.type = type;
            this.credential = credential;
            this.url = url;
        }

        /**
         * Token form, used for TOKEN requests; credential stays null, so buildPostData sends empty
         * userName, password and prefix.
         */
        RequestStartPayload(ActivationManager.RequestType type, String url, String token) {
            this.type = type;
            this.token = token;
            this.url = url;
        }

        public LoginCredentials getCredential() {
            return this.credential;
        }

        ActivationManager.RequestType getType() {
            return this.type;
        }

        public String getToken() {
            return this.token;
        }

        public String getUrl() {
            return this.url;
        }

        public UserInfo getVoucherData() {
            return this.voucherData;
        }
    }

    /**
     * Entered from Idle on a start event; performs the whole blocking network exchange inside
     * onEnter and ends by posting a download event or sending an error message.
     */
    private class RequestProgressState extends ActivationState {

        RequestProgressState(StateMachine sm) {
            super("ActivationRequestProgressState", sm);
        }

        /**
         * Returns null when Gson rejects the text; the shared tail in onEnter treats null the same
         * as no reply and reports -2.
         */
        private ActivationResponse parseActivationResponse(String postResponse) {
            ActivationResponse actresp = null;
            try {
                actresp = new Gson().fromJson(postResponse, ActivationResponse.class);
            } catch (JsonSyntaxException e) {
                Logger2.error(this.label, e.getMessage());
            }
            return actresp;
        }

        /**
         * Any exception from the registrar is logged and yields null; buildPostData then leaves
         * all five DS values null.
         */
        private DsRegData getDsRegData() {
            DsRegData dsRegData = null;
            try {
                DsRegistrar dsRegistrar = new DsRegistrar(this.appContext);
                Logger2.debug(this.label, "Getting DSReg data start...");
                dsRegData = dsRegistrar.getDSRegData("", "");
                Logger2.debug(this.label, "DSReg data End...");
                return dsRegData;
            } catch (Exception e) {
                Logger2.error(this.label, e.getMessage());
                return dsRegData;
            }
        }

        /**
         * Sends what=1, then each switch branch either returns after sending its own error or
         * leaves activationResponse parsed or null for the shared tail that follows the switch.
         */
        @Override
        public void onEnter() {
            super.onEnter();
            Logger2.info(this.label, "ActivationRequestProgressState.onEnter");
            String postResponse;
            ActivationResponse activationResponse = null;
            // Sent before any network work, so the listener sees the start even when the request
            // then fails.
            ActivationManager.this.sendMessage(1, null);
            Payload payload = super.getPayload();
            // Without a RequestStartPayload only message 1 is sent and the state stays put with no
            // further outcome.
            if (payload != null && (payload instanceof RequestStartPayload)) {
                RequestStartPayload reqStartPayload = (RequestStartPayload) payload;
                RequestType type = reqStartPayload.getType();
                switch (type) {
                    // TOKEN and OPENID share this branch and differ only in body and timeout:
                    // TOKEN posts a token-type body with a 60 s timeout, OPENID posts an
                    // openid-type body with a 90 s timeout.
                    case TOKEN:
                    case OPENID:
                        if (type != RequestType.OPENID) {
                            postResponse = postTokenRequest(reqStartPayload.getUrl(), reqStartPayload.getToken());
                        } else {
                            postResponse = postJson(reqStartPayload.getUrl(), buildOpenIdPostData(reqStartPayload.getToken()).toString(), 90);
                        }
                        // A null or empty reply, for example after an IOException in postJson,
                        // leaves activationResponse null, so the tail reports -2.
                        if (!StringUtils.isNullOrEmpty(postResponse)) {
                            activationResponse = parseActivationResponse(postResponse);
                            break;
                        }
                        break;
                    // Two-step flow: redeem the voucher at the payload URL, then, on Success with
                    // an aca token, run a token activation against the SDK activation server URL
                    // from ConfigManager.
                    case VOUCHER:
                        String voucherURL = reqStartPayload.getUrl();
                        UserInfo userinfo = reqStartPayload.getVoucherData();
                        // An empty voucher stops here with code 210 before any network call, and
                        // the return skips the shared tail.
                        if (StringUtils.isNullOrEmpty(userinfo.getToken())) {
                            Logger2.error("Voucher is empty");
                            ActivationManager.this.sendMessage(210, "Voucher cannot be empty");
                            return;
                        }
                        postResponse = buildVoucherRequest(userinfo);
                        Logger2.verbose(this.label, "Post param", postResponse);
                        // Voucher redemption uses a 60 s timeout; an empty reply breaks to the
                        // tail, which reports -2.
                        String response = postJson(voucherURL, postResponse, 60);
                        if (!StringUtils.isNullOrEmpty(response)) {
                            VoucherResponse voucherResponse = parseVoucherResponse(response);
                            String status = null;
                            try {
                                if (voucherResponse != null) {
                                    status = voucherResponse.getStatus();
                                    if (!StringUtils.isNullOrEmpty(status)) {
                                        Logger2.info(this.label, new Object[]{"Voucher Status:", status});
                                        // Matched ignoring case, unlike the exact "SUCCESS" check
                                        // on the activation status further down.
                                        if (status.equalsIgnoreCase("Success")) {
                                            ConfigManager config = ConfigManager.getInstance(this.appContext);
                                            if (!StringUtils.isNullOrEmpty(voucherResponse.getAcaToken())) {
                                                Logger2.info(this.label, "Token is not empty. Proceeding with Token Activation.");
                                                // The second request reuses postTokenRequest, so its
                                                // body has activationType "token" and carries the
                                                // aca token from the voucher reply.
                                                String response2 = postTokenRequest(config.getSdkActivationServerURL(), voucherResponse.getAcaToken());
                                                if (!StringUtils.isNullOrEmpty(response2)) {
                                                    activationResponse = parseActivationResponse(response2);
                                                    break;
                                                }
                                            }
                                            // Success without an aca token, or with an empty
                                            // second reply, reaches the tail with null and is
                                            // reported as -2.
                                            activationResponse = null;
                                            break;
                                        }
                                        // Any other non-empty status is mapped by toErrorCode,
                                        // e.g. "VOUCHER_EXPIRED" gives 206, and the server's
                                        // message text goes along as obj.
                                        String errMessage = voucherResponse.getMessage();
                                        Logger2.error(this.label, "Activation failed because of " + errMessage);
                                        ActivationManager.this.sendMessage(ActivationManager.this.toErrorCode(status), errMessage);
                                        return;
                                    }
                                    // A parsed reply with an empty status is reported as 211 with
                                    // the text "REDEEM FAILED".
                                    Logger2.error(this.label, "Activation failed because of redeem failed");
                                    ActivationManager.this.sendMessage(211, "REDEEM FAILED");
                                    return;
                                }
                                // An unparsable voucher reply is reported as -1, not the -2 used
                                // by the tail.
                                Logger2.error(this.label, "Activation failed because of unknown error");
                                ActivationManager.this.sendMessage(-1, "UNKNOWN_ERROR");
                                return;
                            } catch (Exception e) {
                                Logger2.error(this.label, "Exception Occured due to:", e.getMessage());
                                break;
                            }
                        }
                        break;
                    // Credential activation posts an email-type body built from the login
                    // credentials, with a 60 s timeout.
                    case CREDENTIAL:
                        JSONObject postData = buildEmailPostData(reqStartPayload.getCredential());
                        postResponse = postJson(reqStartPayload.getUrl(), postData.toString(), 60);
                        if (!StringUtils.isNullOrEmpty(postResponse)) {
                            activationResponse = parseActivationResponse(postResponse);
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Shared outcome: exactly "SUCCESS" posts the download event; any other status
                // sends -1 with that status as obj; an empty status or no response sends -2.
                if (activationResponse != null) {
                    String status = activationResponse.getStatus();
                    if (!StringUtils.isNullOrEmpty(status)) {
                        // Case-sensitive: a status of "success" takes the failure path with -1.
                        if (status.equals("SUCCESS")) {
                            // Posted as an event so the move to ResponseDownloadState goes through
                            // the transition table instead of a direct call.
                            ActivationManager.this.postResponseDownload(ResponseType.ACTIVATION, activationResponse);
                            return;
                        }
                        Logger2.error(this.label, "Activation failed because of " + status);
                        ActivationManager.this.sendMessage(-1, status);
                        return;
                    }
                    Logger2.error(this.label, "Activation failed because of empty status");
                    ActivationManager.this.sendMessage(-2, "UNKNOWN_ERROR");
                    return;
                }
                Logger2.error(this.label, "Activation failed because of unknow error");
                ActivationManager.this.sendMessage(-2, "UNKNOWN_ERROR");
            }
        }

        /**
         * Flat JSON body for voucher redemption, unlike the nested activation body; a
         * JSONException is only logged, so the result holds whatever fields were put before it.
         */
        private String buildVoucherRequest(UserInfo userInfo) {
            JSONObject object = new JSONObject();
            try {
                object.put("appId", this.appContext.getPackageName());
                object.put("customer", userInfo.getCompanyId());
                object.put("emailaddress", userInfo.getEmail());
                object.put("firstName", userInfo.getFirstName());
                object.put("lastName", userInfo.getLastName());
                object.put("targetplatform", "Android");
                object.put("voucher", userInfo.getToken());
                object.put("key", ClientSettings.getInstance(this.appContext).getSDKKey());
            } catch (JSONException e) {
                Logger2.error(this.label, "");
            }
            return object.toString();
        }

        /**
         * Token-type activation body with a fixed 60 s timeout, shared by TOKEN requests and the
         * second voucher step.
         */
        private String postTokenRequest(String url, String token) {
            return postJson(url, buildTokenPostData(token).toString(), 60);
        }

        /**
         * Builds a new client per call with equal connect and read timeouts and blocks the calling
         * thread; returns the body text whatever the HTTP status code, so error bodies reach the
         * parsers, and returns null only on IOException or a missing body.
         */
        private String postJson(String url, String json, int timeOut) {
            OkHttpClient okhttpclient = new OkHttpClient.Builder().connectTimeout((long) timeOut, TimeUnit.SECONDS).readTimeout((long) timeOut, TimeUnit.SECONDS).build();
            RequestBody requestbody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
            // Every request carries the X-OM-ACA-Key header with the same fixed value.
            Request request = new Request.Builder().url(url).addHeader("X-OM-ACA-Key", "YOUR_ACA_KEY").post(requestbody).build();
            try {
                Response response = okhttpclient.newCall(request).execute();
                if (response != null) {
                    ResponseBody responsebody = response.body();
                    if (responsebody != null) {
                        return responsebody.string();
                    }
                }
            } catch (IOException e) {
                Logger2.error(this.label, e.getMessage());
            }
            return null;
        }

        /**
         * Email-type body; the token argument is the empty string rather than null.
         */
        private JSONObject buildEmailPostData(LoginCredentials loginCredentials) {
            return buildPostData("email", loginCredentials, "");
        }

        /**
         * Collects every value the activation body needs; activationType ends up in sdkInfo, while
         * credentials and token end up in credentialsInfo.
         */
        private JSONObject buildPostData(String activationType, LoginCredentials loginCredentials, String token) {
            String sdkKey = ActivationManager.this.clientSettings.getSDKKey();
            String appID = this.appContext.getPackageName();
            // Default Locale.toString(), e.g. "en_US" for English in the United States.
            String locale = Locale.getDefault().toString();
            String name = this.appContext.getString(StringIds.entity_name);
            String version = this.appContext.getString(StringIds.ipass_internal_version_number);
            String cv = this.appContext.getString(StringIds.ipass_configuration_version);
            String guid = DeviceIdentity.getSecuredDeviceId(this.appContext);
            // Manufacturer and model pass through StringUtils.XmlEscape before being put into
            // JSON; the serial number is sent as read.
            String manufacturer = StringUtils.XmlEscape(Build.MANUFACTURER);
            String model = StringUtils.XmlEscape(Build.MODEL);
            String serialNumber = Build.SERIAL;
            String type = null;
            String encKey = null;
            String uuid = null;
            String sig = null;
            String countyCode = null;
            // The DS registration lookup runs on every body build, synchronously on this thread.
            DsRegData dsRegData = getDsRegData();
            if (dsRegData != null) {
                // A failed decode leaves that value and all following ones null
                try {
                    type = URLDecoder.decode(dsRegData.type, "UTF-8");
                    encKey = URLDecoder.decode(dsRegData.encKey, "UTF-8");
                    uuid = URLDecoder.decode(dsRegData.uuid, "UTF-8");
                    sig = URLDecoder.decode(dsRegData.sig, "UTF-8");
                    countyCode = URLDecoder.decode(dsRegData.countryCode, "UTF-8");
                } catch (Exception e) {
                    Logger2.error(this.label, e.getMessage());
                }
            }
            // The domain is logged only when present; neither log line includes the password.
            if (loginCredentials != null && !StringUtils.isNullOrEmpty(loginCredentials.getDomain())) {
                Logger2.info(this.label, new Object[]{"Guid = ", guid, ", Domain = ", loginCredentials.getDomain(), ",  Manufacturer = ", manufacturer, ",  Model = ", model});
            } else {
                Logger2.info(this.label, new Object[]{"Guid = ", guid, ",  Manufacturer = ", manufacturer, ",  Model = ", model});
            }
            // Platform is always "Android" here; positional arguments must match the long
            // parameter list of buildActivationPostData.
            return buildActivationPostData(guid, sdkKey, appID, locale, "Android", name, version, manufacturer, model, serialNumber, activationType, loginCredentials, token, type, encKey, uuid, sig, countyCode, cv);
        }

        /**
         * Nests five sub-objects built by outer-class helpers; a JSONException is only logged, so
         * a partly filled object can be returned.
         */
        private JSONObject buildActivationPostData(String guid, String appKey, String appID, String locale, String platform, String name, String version, String manufacturer, String model, String serialNumber, String activationType, LoginCredentials loginCredentials, String token, String type, String encKey, String uuid, String sig, String countryCode, String cv) {
            JSONObject object = new JSONObject();
            try {
                object.put("credentialsInfo", ActivationManager.this.getCredentialsInfo(loginCredentials, token));
                object.put("deviceInfo", ActivationManager.this.getDeviceInfo(guid, manufacturer, model, serialNumber));
                object.put("productInfo", ActivationManager.this.getProductInfo(locale, platform, name, version, cv));
                object.put("sdkInfo", ActivationManager.this.getSdkInfo(appKey, appID, activationType));
                object.put("dsRequest", ActivationManager.this.getDsRequest(type, encKey, uuid, sig, countryCode));
            } catch (JSONException e) {
                Logger2.error(this.label, "Error in getPostData: ", e.getMessage());
            }
            return object;
        }

        /**
         * Same contract as parseActivationResponse: null on malformed JSON, which onEnter reports
         * as -1.
         */
        private VoucherResponse parseVoucherResponse(String postResponse) {
            VoucherResponse voucherResponse = null;
            try {
                voucherResponse = new Gson().fromJson(postResponse, VoucherResponse.class);
            } catch (JsonSyntaxException e) {
                Logger2.error(this.label, e.getMessage());
            }
            return voucherResponse;
        }

        /**
         * Passes null credentials, so credentialsInfo holds empty userName, password and prefix
         * plus the OpenID token.
         */
        private JSONObject buildOpenIdPostData(String token) {
            return buildPostData("openid", null, token);
        }

        /**
         * Same as the OpenID body except activationType "token".
         */
        private JSONObject buildTokenPostData(String token) {
            return buildPostData("token", null, token);
        }

        @Override
        public void onExit() {
            super.onExit();
        }
    }

    /**
     * Payload of the download event; ACTIVATION runs the download and provisioning path, and
     * UPDATE does nothing in ResponseDownloadState.
     */
    class ResponseDownloadPayload extends Payload {
        private ActivationResponse response;
        private ResponseType type;

        public ResponseDownloadPayload(ResponseType type, ActivationResponse response) {
            this.type = type;
            this.response = response;
        }

        public ActivationResponse getActivationResponse() {
            return response;
        }

        public ResponseType getResponseDownloadType() {
            return type;
        }
    }

    /**
     * Payload of the done event, carrying the same parsed response through to RequestDoneState.
     */
    class RequestDonePayload extends Payload {
        private ActivationResponse response;

        public RequestDonePayload(ActivationResponse response) {
            this.response = response;
        }

        public ActivationResponse getActivationResponse() {
            return response;
        }
    }

    /**
     * Entered from RequestProgress; downloads the resources listed in the response, then
     * provisions them and posts the done event.
     */
    private class ResponseDownloadState extends ActivationState {
        ResponseDownloadState(StateMachine sm) {
            super("ResponseDownloadState", sm);
        }

        @Override
        public void onEnter() {
            super.onEnter();
            Logger2.info(this.label, "ActivationResponseDownloadState.onEnter");
            // what=2 marks the download phase for the listener.
            ActivationManager.this.sendMessage(2, null);
            Payload payload = super.getPayload();
            if (payload != null && (payload instanceof ResponseDownloadPayload)) {
                boolean directory = false;
                boolean policy = false;
                boolean profile = false;
                ResponseDownloadPayload rp = (ResponseDownloadPayload) payload;
                // Private app directory "Profile_update" (mode 0), the same name that is given to
                // ResourceDownloader below.
                RecursiveFile profileDir = new RecursiveFile(this.appContext.getDir("Profile_update", 0).toString());
                ResponseType type = rp.getResponseDownloadType();
                ActivationResponse response = rp.getActivationResponse();
                switch (type) {
                    case ACTIVATION:
                        // Null-safe walk to the resource list; a missing profile or jobdata means
                        // no downloads, and provisioning still runs with all three flags false.
                        List<Resource> resources = (response.getProfile() != null && response.getProfile().getJobData() != null) ? response.getProfile().getJobData().getResources() : null;
                        ResourceDownloader downloader = new ResourceDownloader(this.appContext, "Profile_update");
                        // The directory is wiped and recreated only when at least one resource is
                        // listed, so files from an earlier run cannot mix with the new ones.
                        if (resources != null && resources.size() >= 1) {
                            try {
                                Logger2.info(this.label, "Cleaning Profile_update directory");
                                profileDir.delete();
                                profileDir.mkdirs();
                            } catch (Exception e) {
                                Logger2.error(this.label, e.getMessage());
                                ActivationManager.this.sendMessage(-1, null);
                                return;
                            }
                            boolean downloadSuccess = true;
                            // Flags are set before each download and the loop stops at the first
                            // failure, e.g. with [Directory, Policy] and a failed Policy download,
                            // both flags are true but -1 is sent and provisioning is skipped.
                            for (Resource resource : resources) {
                                if (resource.getName().equals("Directory")) {
                                    directory = true;
                                } else if (resource.getName().equals("Policy")) {
                                    policy = true;
                                } else if (resource.getName().equals("Profile")) {
                                    profile = true;
                                }
                                // Only spaces are percent-encoded, e.g. "a b.zip" becomes
                                // "a%20b.zip"; other characters are passed as they are.
                                if (!downloader.downloadToInternalMemory(resource.getUrl().replace(" ", "%20"))) {
                                    Logger2.error(this.label, String.format("download failed %s", new Object[]{resource.getUrl()}));
                                    downloadSuccess = false;
                                    break;
                                }
                                // Extraction runs only when compressed is exactly the string
                                // "true", right after that resource's download.
                                if (resource.getCompressed().equals("true") && !downloader.deCompressResource()) {
                                    Logger2.error(this.label, "Error while extracting the zip file");
                                    downloadSuccess = false;
                                    break;
                                }
                            }
                            if (!downloadSuccess) {
                                ActivationManager.this.sendMessage(-1, null);
                                return;
                            }
                        }
                        // Passes the caller's Handler to ProvisionManager; only a SUCCESS result
                        // advances to RequestDoneState, and anything else sends -1.
                        if (ActivationManager.this.provisionManager.processDownloadedData(directory, policy, profile, false, ActivationManager.this.handler) == ProvisionManager.ProvisionResult.SUCCESS) {
                            ActivationManager.this.postRequestDone(response);
                            return;
                        }
                        Logger2.error(this.label, "Error while processing the downloaded data in database");
                        ActivationManager.this.sendMessage(-1, null);
                        break;
                    // UPDATE returns without a message or event, leaving the machine in this
                    // state.
                    case UPDATE:
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onExit() {
            super.onExit();
        }
    }

    /**
     * Start event for the Idle to RequestProgress transition; each constructor builds the matching
     * RequestStartPayload.
     */
    private class ActivationRequestStartEvent extends StateMachineEvent {
        public ActivationRequestStartEvent(RequestType type, String url, LoginCredentials loginCredentials) {
            super("ActivationRequestStartEvent");
            this.payload = new RequestStartPayload(type, url, loginCredentials);
        }

        ActivationRequestStartEvent(RequestType type, String url, String token) {
            super("ActivationRequestStartEvent");
            this.payload = new RequestStartPayload(type, url, token);
        }
    }

    /**
     * Common base for all five states; it adds nothing to State beyond its constructor.
     */
    class ActivationState extends State {
        public ActivationState(String name, StateMachine sm) {
            super(name, sm);
        }
    }

    class ActivationRequestDoneEvent extends StateMachineEvent {
        public ActivationRequestDoneEvent(ActivationResponse response) {
            super("RequestDoneEvent");
            this.payload = new RequestDonePayload(response);
        }
    }

    class ResponseDownloadEvent extends StateMachineEvent {
        public ResponseDownloadEvent(ResponseType type, ActivationResponse response) {
            super("ResponseDownloadEvent");
            this.payload = new ResponseDownloadPayload(type, response);
        }
    }

    /**
     * Machine created anew by each activate call; start runs in the constructor, before the start
     * event is posted.
     */
    public class ActivationStateMachine extends StateMachine {
        private ExitState mExitState;
        private IdleState mIdleState;
        private RequestDoneState mRequestDoneState;
        private RequestProgressState mRequestProgressState;
        private ResponseDownloadState mResponseDownlodState;

        public ActivationStateMachine(Context context, String label) {
            super(context, "ActivationStateMachine", label);
            super.start();
        }

        /**
         * The three event handlers accept their events unconditionally; whether a move happens
         * depends on the transition table.
         */
        private boolean onActivationRequestStart() {
            return true;
        }

        private boolean onResponseDownloadEvent() {
            return true;
        }

        private boolean onRequestDone() {
            return true;
        }

        @Override
        protected void createStates() {
            this.mIdleState = new IdleState(this);
            this.mRequestProgressState = new RequestProgressState(this);
            this.mResponseDownlodState = new ResponseDownloadState(this);
            this.mRequestDoneState = new RequestDoneState(this);
            this.mExitState = new ExitState(this);
        }

        @Override
        public com.sollevel.statemachine.State getFinalState() {
            return this.mExitState;
        }

        @Override
        public com.sollevel.statemachine.State getInitialState() {
            return this.mIdleState;
        }

        /**
         * One linear chain: Idle to RequestProgress to ResponseDownload to RequestDone, with each
         * event valid only in its source state.
         */
        @Override
        protected void initializeTransitionTable() {
            addTransition(ActivationRequestStartEvent.class, this.mIdleState, this.mRequestProgressState);
            addTransition(ResponseDownloadEvent.class, this.mRequestProgressState, this.mResponseDownlodState);
            addTransition(ActivationRequestDoneEvent.class, this.mResponseDownlodState, this.mRequestDoneState);
        }

        @Override
        protected boolean onEvent(StateMachineEvent event) {
            Class<?> cls = event.getClass();
            if (cls.equals(ActivationRequestStartEvent.class)) {
                return onActivationRequestStart();
            }
            if (cls.equals(ResponseDownloadEvent.class)) {
                return onResponseDownloadEvent();
            }
            if (cls.equals(ActivationRequestDoneEvent.class)) {
                return onRequestDone();
            }
            return false;
        }
    }

    /**
     * activate starts only CREDENTIAL and TOKEN requests; OPENID and VOUCHER are handled in
     * RequestProgressState.onEnter.
     */
    private enum RequestType {
        TOKEN,
        CREDENTIAL,
        OPENID,
        VOUCHER
    }

    /**
     * Final success state: saves the principal, the DS registration flag and the client ID, marks
     * the client activated and sends what=4.
     */
    class RequestDoneState extends ActivationState {
        public RequestDoneState(StateMachine sm) {
            super("RequestDoneState", sm);
        }

        @Override
        public void onEnter() {
            super.onEnter();
            Logger2.info(this.label, "RequestDoneState.onEnter");
            Payload payload = super.getPayload();
            if (payload != null && (payload instanceof RequestDonePayload)) {
                ActivationResponse activationResponse = ((RequestDonePayload) payload).getActivationResponse();
                Principal principal = activationResponse.getPrincipal();
                ClientInfo clientInfo = activationResponse.clientInfo;
                // The prefix, user name and domain from the server replace the stored credentials,
                // and the password is stored separately just after.
                ActivationManager.this.userPreferences.setCredentials(principal.getPrefix(), principal.getUserName(), principal.getDomain(), true);
                ActivationManager.this.userPreferences.setPassword(principal.getPassword());
                if (principal.getCredType() != null) {
                    Logger2.info(this.label, "principal.CredType :" + principal.getCredType());
                }
                ActivationManager.this.userPreferences.setDynamicCredData(principal.getCredType(), principal.getActivationEmail(), principal.getSecret(), principal.getAuthToken());
                DSRegisterResponse dsRegisterResponse = activationResponse.getDSRegisterResponse();
                if (dsRegisterResponse != null) {
                    Logger2.info(this.label, "DSStatus : ", dsRegisterResponse.getStatus(), "DSErrorcode : ", Integer.valueOf(dsRegisterResponse.getErrCode()));
                }
                DsRegistrar dSRegistrar = new DsRegistrar(this.appContext);
                // DS registration counts as done only when a response exists and its status equals
                // "OK" ignoring case, e.g. "ok" gives true, and "FAILED" or a missing response
                // gives false.
                if (dsRegisterResponse == null || dsRegisterResponse.getStatus().compareToIgnoreCase("OK") != 0) {
                    dSRegistrar.setDSRegistered(false);
                } else {
                    dSRegistrar.setDSRegistered(true);
                }
                Logger2.info(this.label, new Object[]{"Client DialerId " + clientInfo.getDialerId()});
                // The dialer ID from clientInfo becomes the stored client ID.
                ClientSettings.setClientID(this.appContext, clientInfo.getDialerId());
                // The activated state is set to 2 before what=4 is sent, so a listener that reacts
                // to 4 already sees the new state.
                ActivationManager.this.clientSettings.setActivatedState(2);
                ActivationManager.this.sendMessage(4, null);
            }
        }

        @Override
        public void onExit() {
            super.onExit();
        }
    }

    class ExitState extends ActivationState {
        public ExitState(StateMachine sm) {
            super("ExitState", sm);
        }
    }

    class IdleState extends ActivationState {
        public IdleState(StateMachine sm) {
            super("IdleState", sm);
        }
    }

    /**
     * Gson target for the activation reply; fields are filled from JSON keys of the same names,
     * e.g. "status", "profile", "principal".
     */
    public static class ActivationResponse implements NonObfuscateable {
        private ClientInfo clientInfo;
        /**
         * Filled from the JSON key "dsRegisterResponse"; its status decides the DS registered flag
         * in RequestDoneState.
         */
        private DSRegisterResponse dsRegisterResponse;
        private Principal principal;
        private Profile profile;
        private String status;

        public ClientInfo getClientInfo() {
            return this.clientInfo;
        }

        DSRegisterResponse getDSRegisterResponse() {
            return this.dsRegisterResponse;
        }

        Principal getPrincipal() {
            return this.principal;
        }

        public Profile getProfile() {
            return this.profile;
        }

        public String getStatus() {
            return this.status;
        }
    }

    /**
     * Carries the dialerId that RequestDoneState stores as the client ID.
     */
    public static class ClientInfo implements NonObfuscateable {
        private String dialerId;

        public String getDialerId() {
            return this.dialerId;
        }
    }

    /**
     * errCode is only logged; status alone decides the DS registered flag.
     */
    public static class DSRegisterResponse implements NonObfuscateable {
        private int errCode;
        private String errMsg;
        private String status;

        int getErrCode() {
            return this.errCode;
        }

        public String getErrMsg() {
            return this.errMsg;
        }

        public String getStatus() {
            return this.status;
        }
    }

    /**
     * resources is the list that ResponseDownloadState downloads; the other fields are not read in
     * this class.
     */
    public static class JobData implements NonObfuscateable {
        private String date;
        private String id;
        private String initiatedBy;
        private List<Resource> resources;
        private String service;
        private String statusRequired;

        public String getDate() {
            return this.date;
        }

        public String getID() {
            return this.id;
        }

        public String getInitiatedBy() {
            return this.initiatedBy;
        }

        public List<Resource> getResources() {
            return this.resources;
        }

        public String getService() {
            return this.service;
        }

        public String getStatusRequired() {
            return this.statusRequired;
        }
    }

    /**
     * Every field is written to UserPreferences by RequestDoneState.
     */
    public static class Principal implements NonObfuscateable {
        private String activationEmail;
        private String authToken;
        private String credType;
        private String domain;
        private String password;
        private String prefix;
        private String secret;
        private String userName;

        public String getActivationEmail() {
            return this.activationEmail;
        }

        String getAuthToken() {
            return this.authToken;
        }

        String getCredType() {
            return this.credType;
        }

        public String getDomain() {
            return this.domain;
        }

        public String getPassword() {
            return this.password;
        }

        public String getPrefix() {
            return this.prefix;
        }

        String getSecret() {
            return this.secret;
        }

        public String getUserName() {
            return this.userName;
        }
    }

    /**
     * The JSON key must be "jobdata" in lower case to match the field name.
     */
    public static class Profile implements NonObfuscateable {
        private String customerId;
        private JobData jobdata;
        private String pin;
        private String profileId;
        private String profileVersion;

        public String getCustomerId() {
            return this.customerId;
        }

        JobData getJobData() {
            return this.jobdata;
        }

        public String getPin() {
            return this.pin;
        }

        public String getProfileId() {
            return this.profileId;
        }

        public String getProfileVersion() {
            return this.profileVersion;
        }
    }

    /**
     * name is compared with "Directory", "Policy" and "Profile"; compressed is a string and only
     * the exact value "true" triggers extraction.
     */
    public static class Resource implements NonObfuscateable {
        private String compressed;
        private String direction;
        private String encrypted;
        private String name;
        private String signed;
        private String url;

        String getCompressed() {
            return this.compressed;
        }

        public String getDirection() {
            return this.direction;
        }

        public String getEncrypted() {
            return this.encrypted;
        }

        public String getName() {
            return this.name;
        }

        public String getSigned() {
            return this.signed;
        }

        public String getUrl() {
            return this.url;
        }
    }

    /**
     * Gson target for the voucher reply; acaToken feeds the follow-up token activation, and
     * message goes to the listener on failure.
     */
    private class VoucherResponse implements NonObfuscateable {
        private String acaToken;
        private String message;
        private String status;

        private VoucherResponse() {
        }

        public String getAcaToken() {
            return this.acaToken;
        }

        public String getMessage() {
            return this.message;
        }

        public String getStatus() {
            return this.status;
        }
    }

    /**
     * Selects the handling in ResponseDownloadState; RequestProgressState only posts ACTIVATION.
     */
    private enum ResponseType {
        ACTIVATION,
        UPDATE
    }

    /**
     * Singleton instance; the Context from the first getInstance call is kept for its lifetime.
     */
    private static ActivationManager instance = null;
    private final Context context;
    private ActivationStateMachine stateMachine;
    private static String logTag = "OM.ActivationManager";
    /**
     * Set by each activate call and used by sendMessage and ProvisionManager; sendMessage depends
     * on activate having run first.
     */
    private Handler handler;
    private ClientSettings clientSettings;
    private ProvisionManager provisionManager;
    private UserPreferences userPreferences;

    private ActivationManager(Context context) {
        this.context = context;
        this.provisionManager = ProvisionManager.getInstance(context);
        this.userPreferences = UserPreferences.getInstance(context);
        this.clientSettings = ClientSettings.getInstance(context);
    }

    /**
     * Maps a voucher failure status to a what code, e.g. "SDK_KEY_NULL" gives 203 and any unlisted
     * status gives 211; it is only called with a non-empty status.
     */
    private int toErrorCode(String codes) {
        switch (codes) {
            case "APP_ID_NULL":
            case "KEYVALIDATE_RESPONSE_NULL":
            case "VOUCHER_VALIDATE_API_RESPONSE_NULL":
            case "SDK_VALIDATION_EXCEPTION":
                return 211;
            case "SDK_KEY_NULL":
                return 203;
            case "VOUCHER_SETUP_UNAVAILABLE":
                return 204;
            case "VOUCHER_INVALID":
                return 205;
            case "VOUCHER_EXPIRED":
                return 206;
            case "VOUCHER_SUSPENDED":
                return 207;
            case "USER_EMAIL_IN_USE":
                return 208;
            case "USER_REGISTRATION_FAILURE":
                return 209;
            case "USER_SUSPENDED":
                return 201;
            case "SDK_KEY_INVALID":
                return 202;
            default:
                return 211;
        }
    }

    private JSONObject getCredentialsInfo(LoginCredentials loginCredentials, String token) {
        JSONObject credentialObject = new JSONObject();
        try {
            if (loginCredentials != null) {
                if (!StringUtils.isNullOrEmpty(loginCredentials.getDomain())) {
                    credentialObject.put("userName", loginCredentials.getUserName() + "@" + loginCredentials.getDomain());
                } else {
                    credentialObject.put("userName", loginCredentials.getUserName());
                }
                credentialObject.put("password", loginCredentials.getPassword());
                if (!StringUtils.isNullOrEmpty(loginCredentials.getPrefix())) {
                    credentialObject.put("prefix", loginCredentials.getPrefix());
                }
            } else {
                credentialObject.put("userName", "");
                credentialObject.put("password", "");
                credentialObject.put("prefix", "");
            }
            // org.json's put with a null value removes the key, so a null token leaves "token" out
            // of credentialsInfo.
            credentialObject.put("token", token);
        } catch (JSONException e) {
            Logger2.error(logTag, "Error in getCredentialsInfo:" + e.getMessage());
        }
        return credentialObject;
    }

    /**
     * activationType is "email", "token" or "openid", depending on which body builder called
     * buildPostData.
     */
    private JSONObject getSdkInfo(String sdkKey, String appId, String activationType) {
        JSONObject sdkObject = new JSONObject();
        try {
            sdkObject.put("key", sdkKey);
            sdkObject.put("appId", appId);
            sdkObject.put("activationType", activationType);
        } catch (JSONException e) {
            Logger2.error(logTag, "Error in getSDKInfo:" + e.getMessage());
        }
        return sdkObject;
    }

    private JSONObject getDeviceInfo(String guid, String manufacturer, String model, String serialNumber) {
        JSONObject deviveInfoObject = new JSONObject();
        try {
            deviveInfoObject.put("guid", guid);
            deviveInfoObject.put("manufacturer", manufacturer);
            deviveInfoObject.put("model", model);
            deviveInfoObject.put("serialNumber", serialNumber);
        } catch (JSONException e) {
            Logger2.error(logTag, "Error in getDeviceInfo:" + e.getMessage());
        }
        return deviveInfoObject;
    }

    /**
     * productClass is always "OPEN_MOBILE"; the other values come from buildPostData.
     */
    private JSONObject getProductInfo(String locale, String platform, String name, String version, String cv) {
        JSONObject productInfoObject = new JSONObject();
        try {
            productInfoObject.put("locale", locale);
            productInfoObject.put("platform", platform);
            productInfoObject.put("name", name);
            productInfoObject.put("version", version);
            productInfoObject.put("cv", cv);
            productInfoObject.put("productClass", "OPEN_MOBILE");
        } catch (JSONException e) {
            Logger2.error(logTag, "Error in getProductInfo:" + e.getMessage());
        }
        return productInfoObject;
    }

    /**
     * Each call posts a new Message on the Handler from activate: what 1, 2 and 4 mark progress
     * and success, while negative and 2xx codes mark failures.
     */
    private void sendMessage(int what, Object obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        this.handler.sendMessage(message);
    }

    /**
     * Moves ResponseDownloadState to RequestDoneState by posting to the current machine.
     */
    private void postRequestDone(ActivationResponse activationResponse) {
        ActivationRequestDoneEvent requestDoneEvent = new ActivationRequestDoneEvent(activationResponse);
        this.stateMachine.postEvent(requestDoneEvent);
    }

    /**
     * Credential start event; used by the credential form of activate.
     */
    private void postRequestStart(RequestType type, String url, LoginCredentials loginCredentials) {
        this.stateMachine.postEvent(new ActivationRequestStartEvent(type, url, loginCredentials));
    }

    /**
     * Token start event; used by the token form of activate.
     */
    private void postRequestStart(RequestType type, String url, String token) {
        ActivationRequestStartEvent requestStartEvent = new ActivationRequestStartEvent(type, url, token);
        this.stateMachine.postEvent(requestStartEvent);
    }

    /**
     * Moves RequestProgressState to ResponseDownloadState by posting to the current machine.
     */
    private void postResponseDownload(ResponseType type, ActivationResponse activationResponse) {
        ResponseDownloadEvent responseDownloadEvent = new ResponseDownloadEvent(type, activationResponse);
        this.stateMachine.postEvent(responseDownloadEvent);
    }

    /**
     * Because org.json's put with null removes the key, values that failed to decode or a missing
     * registrar result leave those keys out of dsRequest.
     */
    private JSONObject getDsRequest(String type, String encKey, String uuid, String sig, String countryCode) {
        JSONObject dsRequestObject = new JSONObject();
        try {
            dsRequestObject.put("type", type);
            dsRequestObject.put("encKey", encKey);
            dsRequestObject.put("uuid", uuid);
            dsRequestObject.put("sig", sig);
            dsRequestObject.put("countryCode", countryCode);
        } catch (JSONException e) {
            Logger2.error(logTag, "Error in getDSRequest" + e.getMessage());
        }
        return dsRequestObject;
    }

    /**
     * Lazy singleton without synchronization; later calls ignore their context argument.
     */
    public static ActivationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ActivationManager(context);
        }
        return instance;
    }

    /**
     * Each call replaces the Handler and creates a new state machine, so messages from this run go
     * to this Handler.
     */
    void activate(String activationURL, LoginCredentials loginCredentials, Handler handler) {
        Logger2.info(logTag, new Object[]{"starting credential activate"});
        this.handler = handler;
        this.stateMachine = new ActivationStateMachine(this.context, logTag);
        postRequestStart(RequestType.CREDENTIAL, activationURL, loginCredentials);
    }

    /**
     * Same sequence as the credential form, but starts a TOKEN request with the given token.
     */
    void activate(String activationUrl, String token, Handler iPassActivationHandler) {
        Logger2.info(logTag, new Object[]{"starting token activate"});
        this.handler = iPassActivationHandler;
        this.stateMachine = new ActivationStateMachine(this.context, logTag);
        postRequestStart(RequestType.TOKEN, activationUrl, token);
    }
}
