package com.sollevel.auth.fhis.testamion;

import com.sollevel.auth.fhis.data.FhisAction;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.events.AuthenticationFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.payload.FhisActionPayload;
import com.sollevel.device.AppConstants;
import com.sollevel.device.StringUtils;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.StateMachine;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * This class extends the FHISBaseState, handles the FHIS authentication request
 */
public class FhisAuthenticateState extends FhisBaseState {

    /**
     * Callback for the authentication requests.
     * Depending on the status code and the response body, it posts an FHIS
     * authentication failed event, otherwise it runs the AmIOn test.
     */
    private static class AuthResponseCallback extends ResponseHandler {

        /**
         * Held weakly so a pending HTTP callback does not keep the state alive; if it is
         * collected, the response is ignored.
         */
        private final WeakReference<FhisAuthenticateState> stateRef;
        private final String regex;

        public AuthResponseCallback(FhisAuthenticateState state, String regex) {
            this.stateRef = new WeakReference<FhisAuthenticateState>(state);
            this.regex = regex;
        }

        private String extractBody(HttpResponse2 response) {
            return response != null ? response.getResponseBody() : null;
        }

        @Override
        public void onError(HttpResponse2 response) {
            // Dereferences response before the null check in extractBody, so a null response
            // throws here.
            int statusCode = response.getResponseCode();
            ConnectionLogger.error(FhisAuthenticateState.LABEL, String.format("ResponseCode = %d", statusCode));
            String bodyPage = extractBody(response);
            // The format string has no placeholder, so only "ResponseBody: " is logged and
            // bodyPage is dropped.
            ConnectionLogger.info(FhisAuthenticateState.LABEL, String.format("ResponseBody: ", bodyPage));
            FhisAuthenticateState state = stateRef.get();
            if (state != null) {
                state.addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
                // Any transport error is reported as 19103, whatever the status code.
                state.postAuthenticationFailed(19103);
            }
        }

        @Override
        public void onSuccess(HttpResponse2 response) {
            int statusCode = response.getResponseCode();
            ConnectionLogger.info(FhisAuthenticateState.LABEL, String.format("ResponseCode = %d", statusCode));
            String bodyPage = extractBody(response);
            ConnectionLogger.info(FhisAuthenticateState.LABEL, String.format("ResponseBody: ", bodyPage));
            FhisAuthenticateState state = stateRef.get();
            if (state != null) {
                int err;
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    state.addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
                    // Negative codes are client-side failures (19103); any other non-200 HTTP
                    // status maps to 17001.
                    err = statusCode < 0 ? 19103 : 17001;
                } else {
                    // An empty 200 body still counts as success and proceeds to the AmIOn test,
                    // like a regex match.
                    if (StringUtils.isNullOrEmpty(bodyPage)) {
                        ConnectionLogger.error(FhisAuthenticateState.LABEL, "Response is empty!");
                        err = -1;
                    } else if (state.foundRegexMatch(bodyPage, regex)) {
                        err = -1;
                    } else {
                        ConnectionLogger.error(FhisAuthenticateState.LABEL, "Response does not contain expected data");
                        // 22500 means the 200 body did not match the action's response regex.
                        err = 22500;
                    }
                }
                // -1 is the success marker: only then is the AmIOn test requested instead of a
                // failure.
                if (err == -1) {
                    state.postTestAmIOnRequest(err);
                } else {
                    state.postAuthenticationFailed(err);
                }
            }
        }
    }

    /**
     * Passes the state label - state name, to the base class constructor
     *
     * @param stateMachine the state machine that owns this state
     */
    public FhisAuthenticateState(StateMachine stateMachine) {
        super(LABEL, stateMachine);
    }

    /**
     * run the fhis action
     */
    private void runFhisAction() {
        // The payload must be a FhisActionPayload; the action id must resolve in its FhisData, or
        // action is null.
        FhisActionPayload fhisActionPayload = (FhisActionPayload) super.getPayload();
        FhisData fhisData = fhisActionPayload.getFhisData();
        String actionId = fhisActionPayload.getActionId();
        FhisAction action = fhisData.getFhisAction(actionId);
        String url = action.getAction();
        String method = action.getMethod();
        String regex = action.getResponseRegex();

        // Only GET is sent (method 0 below); any other method fails the authentication with 22501
        // without a request.
        if (method.equalsIgnoreCase("get")) {
            // A GET request has no body, so content is null.
            sendAuthRequest(url, 0, null, regex);
        } else {
            ConnectionLogger.error(LABEL, String.format("%s currently not supported! Failing Auth", method));
            postAuthenticationFailed(22501);
        }
    }

    /**
     * post an event to trigger AmIOn test
     *
     * @param err the error value from the last step performed.
     *
     */
    private void postTestAmIOnRequest(int err) {
        TestAmIOnReqEvt testAmIOnReqEvt = new TestAmIOnReqEvt(err);
        // Carries this state's accumulator along with the event so the next state keeps adding to
        // the same record.
        testAmIOnReqEvt.setAccumulator(super.getAccumulator());
        super.postEvent(testAmIOnReqEvt);
    }

    /**
     * Sends a fhis auth request to the specified url using the specified method and content
     *
     * @param lookupUrl  the url to send the request to
     * @param method     the request type
     * @param content    the request content
     * @param regex the regex expr to match with the response body
     */
    private void sendAuthRequest(final String lookupUrl, int method, String content, String regex) {
        // Request is asynchronous; the outcome arrives later through AuthResponseCallback, not as
        // a return value.
        HttpClientFactory httpClientFactory = new HttpClientFactory();
        httpClientFactory.getApacheInstance(AppConstants.appName)
                .sendHttpRequest(lookupUrl, method, content, new AuthResponseCallback(this, regex));
    }

    /**
     * Posts an event to indicate that the fhis authentication has failed and is no longer submitting any more requests
     *
     * @param status to indicate authentication failed due to failures
     */
    private void postAuthenticationFailed(int status) {
        AuthenticationFailedEvt authenticationFailedEvt = new AuthenticationFailedEvt(status);
        authenticationFailedEvt.setAccumulator(super.getAccumulator());
        super.postEvent(authenticationFailedEvt);
    }

    /**
     * Runs the FHIS action of the payload when the state is entered.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        runFhisAction();
    }

    /**
     * Used both as the state label and as the log tag of the static callback class.
     */
    static final String LABEL = "OM.FHISAuthenticateState";
}
