/*
 * Runs one login when the state is entered: it posts the payload's credentials as JSON to the
 * activate-device URL, reads a TransactionID from the reply, then polls the activation-state URL
 * with that ID until the server reports a final state. Results go through notifyAuthSuccess or
 * notifyAuthFailure, which record them via addAuthenticationResult and post an event carrying the
 * shared accumulator. All HTTP calls block, so the whole sequence, including five-second polling
 * pauses, runs on the thread that calls onEnter.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.flt1.events.AuthFailureEvt;
import com.sollevel.auth.flt1.events.AuthSuccessEvt;
import com.sollevel.auth.flt1.payload.FltAuthPayload;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.StringUtils;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.StateMachine;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateState extends AbstractAuthState
{
    /**
     * Each state instance owns its client; connect and read each give up after 20 seconds, and the
     * request methods then return null.
     */
    OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    public AuthenticateState(StateMachine stateMachine) {
        this("OM.AuthenticateState", stateMachine);
    }

    public AuthenticateState(String stateName, StateMachine stateMachine) {
        super(stateName, stateMachine);
    }

    /**
     * Reports success with code 26050, used both as the recorded status code and as the event's
     * connect code, with status "1".
     */
    private void notifyAuthSuccess() {
        ConnectionLogger.info(label, "notify auth success");
        addAuthenticationResult(26050, STATUS_SUCCESS);
        AuthSuccessEvt authSuccessEvt = new AuthSuccessEvt(26050);
        authSuccessEvt.setAccumulator(accumulator);
        super.postEvent(authSuccessEvt);
    }
    /**
     * A missing state URL fails with 26004; otherwise the raw URL is recorded as AuthPollURL and
     * the ID is appended after a slash, e.g. ".../state" with ID "42" becomes ".../state/42",
     * before polling starts.
     */
    private void handleTransactionSuccess(String transactionId, String stateUrl) {
        ConnectionLogger.info(label, "onTransactionSuccess");
        if (StringUtils.isNullOrEmpty(stateUrl)) {
            ConnectionLogger.error(label, "Error!! no auth response url");
            notifyAuthFailure(26004);
            return;
        }
        ConnectionLogger.debug(label, "activation state url: ", stateUrl);
        super.addLeafAccumulator(new LeafAccumulator("AuthPollURL", stateUrl));

        if (!stateUrl.endsWith("/")) stateUrl += "/";
        stateUrl += transactionId;
        continuePolling(stateUrl);
    }

    /**
     * ErrorCode is required (getString throws if it is absent) and trimmed before parsing, so "
     * 5500 " counts as 5500; a null object, missing key or non-numeric value leaves -1, which is
     * logged as a protocol error.
     */
    private void handleTransactionFailure(JSONObject obj) {
        int errorCode = -1;
        ConnectionLogger.info(label, "onTransactionFailure");
        try {
            if (obj != null) {
                String errCode = obj.getString("ErrorCode");
                String errMsg = obj.optString("ErrorMessage");
                ConnectionLogger.info(label, "Error (", errCode, "), Message:", errMsg);
                if (errCode != null) errorCode = Integer.parseInt(errCode.trim());
            }
        } catch (NumberFormatException nfe) {
            ConnectionLogger.error(label, "NumberFormatException", nfe.getMessage());
        } catch (JSONException je) {
            ConnectionLogger.error(label, "JSONException:", je.getMessage());
        }

        // 5005 fails with 26009, and 5500 means the device is already active, so it reports
        // success; every other code, like -1, falls through to 26010.
        if (errorCode != -1) {
            switch (errorCode) {
                case 5005:
                    ConnectionLogger.info(label, "Not supported");
                    notifyAuthFailure(26009);
                    return;
                case 5500:
                    ConnectionLogger.info(label, "Device already activated");
                    notifyAuthSuccess();
                    return;
                default:
                    ConnectionLogger.info(label, "unknown error");
                    break;
            }
        } else {
            ConnectionLogger.error(label, "server protocol error ");
        }

        // unrecognized or missing error code
        notifyAuthFailure(26010);
    }

    /**
     * Sends one GET per call and calls itself again for each further poll. A null reply or state
     * "error" fails with 26005, "active" succeeds, and an unreadable body or missing
     * ActivationState goes to handleTransactionFailure, which looks for an ErrorCode in the same
     * JSON.
     */
    protected void continuePolling(String stateUrl) {
        String responseString = sendGetRequest(stateUrl);
        String productDetail = null;
        String activationState = null;
        JSONObject jObj = null;

        do {
            if (responseString == null) break;
            try {
                jObj = new JSONObject(responseString);
                productDetail = jObj.optString("ProductDetail", null);
                activationState = jObj.getString("ActivationState");
            } catch (JSONException je) {
                ConnectionLogger.error(label, "JSONException:", je.getMessage());
            }

            ConnectionLogger.info(label, "product Details:", productDetail, "activation state:", activationState);
            if (activationState == null) {
                ConnectionLogger.error(label, "no activation state found");
                handleTransactionFailure(jObj);
                return;
            }

            if (activationState.equals("active")) {
                notifyAuthSuccess();
                return;
            }
            if (activationState.equals("error")) {
                break;
            }
            if (activationState.equals("processing") ||
                    activationState.equals("activating") ||
                    activationState.equals("pending")) {
                try {
                    // Waits 5 seconds between polls; an interrupt only cuts the wait short, and
                    // polling continues.
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {
                    ConnectionLogger.info(label, "polling sleep interrupted");
                }
                ConnectionLogger.debug(label, "polling to check auth");
                continuePolling(stateUrl);
                return;
            }
            // any other state stops polling without reporting a result
            return;
        } while (false);
        notifyAuthFailure(26005);
    }

    /**
     * The result leaves are recorded with status "0" before posting, so the event's accumulator
     * already holds them.
     */
    protected void notifyAuthFailure(int errorCode) {
        addAuthenticationResult(errorCode, STATUS_FAILURE);
        AuthFailureEvt authFailureEvt = new AuthFailureEvt(errorCode);
        authFailureEvt.setAccumulator(accumulator);
        super.postEvent(authFailureEvt);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // The entire login and polling sequence runs synchronously inside onEnter.
        startAuthentication();
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        ConnectionLogger.error(label, "FLT1 auth timeout occurred!");
        // A timeout is reported as failure 26102, however far the request sequence had got.
        notifyAuthFailure(26102);
    }

    /**
     * Records the login URL, then sends {"Uid": nai, "Pwd": pass} as the POST body; if building
     * the JSON fails, failure 26001 is posted here and null is returned.
     */
    protected String postCredentials(String loginUrl, String nai, String pass) {
        super.addLeafAccumulator(new LeafAccumulator("LoginURL", loginUrl));
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("Uid", nai);
            jObj.put("Pwd", pass);
        } catch (JSONException je) {
            ConnectionLogger.error(label, "failed to post credentials, JSONException:", je.getMessage());
            notifyAuthFailure(26001);
            return null;
        }
        return sendPostRequest(loginUrl, jObj.toString());
    }

    /**
     * Any IOException, including a timeout, is logged and turns into null, which callers treat as
     * no reply. The body is read whatever the status code, so error statuses still return their
     * body text.
     */
    protected String sendGetRequest(String url) {
        String resp_string = null;
        try {
            ConnectionLogger.info(label, "request url:", url);
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("X-IPASS-APPLICATION-ID", "YOUR_APPLICATION_ID")
                    .build();
            Response response = httpClient.newCall(request).execute();
            ConnectionLogger.info(label, "status code:", response.code());
            resp_string = response.body().string();
            if (resp_string != null)
                ConnectionLogger.info(label, "response:", resp_string);
        } catch (IOException ioe) {
            ConnectionLogger.info(label, ioe.getMessage());
        }

        return resp_string;
    }

    /**
     * Works like sendGetRequest but posts jsonStr with a JSON UTF-8 content type.
     */
    protected String sendPostRequest(String url, String jsonStr) {
        String resp_string = null;
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, jsonStr);
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("X-IPASS-APPLICATION-ID", "YOUR_APPLICATION_ID")
                    .post(body)
                    .build();
            Response response = httpClient.newCall(request).execute();
            ConnectionLogger.info(label, "status code:", response.code());
            resp_string = response.body().string();
            if (resp_string != null)
                ConnectionLogger.info(label, "response:", resp_string);
        } catch (IOException ioe) {
            ConnectionLogger.info(label, ioe.getMessage());
        }
        return resp_string;
    }

    /**
     * Requires the payload to be the FltAuthPayload built by AuthenticateEvent, with credentials
     * set through setUserCreds beforehand.
     */
    protected void startAuthentication() {

        FltAuthPayload payload = (FltAuthPayload) getPayload();
        String loginUrl = null;
        if (payload.getActivateDeviceUrl() != null) {
            loginUrl = payload.getActivateDeviceUrl().getUrl();
        }
        // Without a login URL nothing is sent: LoginURL is recorded as "empty" and failure 26003
        // is posted.
        if (StringUtils.isNullOrEmpty(loginUrl)) {
            ConnectionLogger.info(label, "LoginUrl is null/empty, so aborting login attempt");
            super.addLeafAccumulator(new LeafAccumulator("LoginURL", "empty"));
            notifyAuthFailure(26003);
            return;
        }

        String nai = payload.getNai();
        String password = payload.getPassword();
        String stateUrl = null;

        // The state URL may stay null; handleTransactionSuccess turns that into failure 26004 only
        // after a login reply with a TransactionID.
        if (payload.getActivationStateUrl() != null) {
            stateUrl = payload.getActivationStateUrl().getUrl();
        }
        ConnectionLogger.info(label, "Logging in with NAI =", CoreUtil.obfuscateUsername(nai, 2, true, appContext));
        String res_string = postCredentials(loginUrl, nai, password);
        // A null reply from postCredentials ends the attempt without this method posting an event.
        if (res_string != null) {
            String transactionID = null;
            JSONObject jObj = null;
            try {
                jObj = new JSONObject(res_string);
                transactionID = jObj.getString("TransactionID");
            } catch (JSONException je) {
                ConnectionLogger.error(label, "JSONException:", je.getMessage());
            }
            // A reply without a TransactionID, or one that is not JSON (jObj then stays null),
            // goes to the error-code mapping.
            if (transactionID == null) {
                handleTransactionFailure(jObj);
                return;
            }
            handleTransactionSuccess(transactionID, stateUrl);
        }
    }
}
