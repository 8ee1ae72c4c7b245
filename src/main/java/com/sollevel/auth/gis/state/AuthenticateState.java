/*
 * Runs one GIS login: on entry it resets its counters, checks the LoginPayload and posts the
 * url-encoded credentials form to the login URL. Every accepted HTTP reply, whether from the post
 * or a later poll, goes through processHttpResponse. That method either parses GIS tags and
 * dispatches by message type and response code, or follows a redirect URL, at most six times. A
 * 201 reply keeps polling the results URL, and a fast invalid-credentials reply may trigger one
 * re-post. Each outcome is posted as an AuthSuccessEvt or AuthFailureEvt that carries the
 * accumulated diagnostics.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.gc.payload.PollPayload;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.AppConstants;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.Stopwatch;
import com.sollevel.device.StringUtils;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.StateMachine;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

public class AuthenticateState extends GisBaseState
{
    /**
     * Holds the last results URL from a 201 reply and is reused when a later 201 reply omits it;
     * reset sets it to an empty string, not null.
     */
    protected String pollURL;
    /**
     * Set true whenever a 201 reply starts or continues polling; reset clears it on entry.
     */
    protected boolean pollingStarted;

    /**
     * Tracks the single quick-failure retry; it lives as long as the state and is reset on each
     * entry.
     */
    protected RetryPolicy retryTracker = new RetryPolicy();
    /**
     * TLS protocols to send in client hello
     */
    private String[] tlsProtocols;

    /**
     * Counts replies without GIS tags during this login; the seventh such reply fails with 17502.
     * Only onEnter resets it, so a retry keeps counting from where the first attempt stopped.
     */
    int redirectCount;

    /**
     * Create an authentication state.
     *
     * @param stateMachine the state machine that owns this state
     */
    public AuthenticateState(StateMachine stateMachine)
    {
        this("AuthenticateState", stateMachine);
    }

    /**
     * Create an authentication state.
     *
     * @param stateMachine the state machine that owns this state
     */
    public AuthenticateState(String name, StateMachine stateMachine)
    {
        super(name, stateMachine);
    }

    /**
     * Validates the payload and posts credentials, and reports failure and returns at the first
     * check that fails: wrong payload type (17001), dynamic password without a valid client id
     * (23011), empty login URL (17300), or a non-https URL when secure login is not allowed
     * (17503). It runs on entry and again for the single retry.
     */
    private void startLogin()
    {
        Payload payload = getPayload();
        if (payload == null || ! (payload instanceof LoginPayload))
        {
            ConnectionLogger.e(label, "GIS failure, unexpected information during authentication.");
            notifyAuthFailure(17001);
            return;
        }

        LoginPayload loginPayload = (LoginPayload)getPayload();

        if (loginPayload.hasDynPassword())
        {
            String clientId = ClientSettings.getInstance(appContext).getValidClientId();
            if (clientId == null)
            {
                ConnectionLogger.e("Network can do dynamic password, but client has invalid dialer id");
                notifyAuthFailure(23011);
                return;
            }
        }


        if(StringUtils.isNullOrEmpty(loginPayload.getLoginURL()))
        {
            ConnectionLogger.logDiagInfoEx(label, "LoginUrl is null/empty, so aborting login attempt");
            super.addLeafAccumulator(new LeafAccumulator("LoginURL", "empty"));
            notifyAuthFailure(17300);
            return;
        }

        // trim the leading and trailing whitespaces, these will cause connection errors in client
        String loginURL = loginPayload.getLoginURL().trim();
        // Stored before any request is made, so postUserdata and continuePolling build their
        // clients with the same protocol list.
        tlsProtocols = loginPayload.getTLSProtocols();

        boolean isSsLoginURL = loginURL.toLowerCase(Locale.US).startsWith("https://");
        boolean isSsLoginAllowed = loginPayload.getAllowedInSecureLogin();
        if (isSsLoginURL || isSsLoginAllowed)
        {
            String username = loginPayload.getUsername();
            String password = loginPayload.getPassword();
            String originatingServer = loginPayload.getOriginatingServer();
            // Re-read on every attempt, so a retry follows the payload's current flag.
            retryTracker.setRetryEnabled(loginPayload.getAuthRetry());

            ConnectionLogger.i(label, "Logging in with NAI = ", CoreUtil.obfuscateUsername(username, 2, true, appContext));
            postUserdata(originatingServer, loginURL, username, password, loginPayload.hasDynPassword());

            // Runs after postUserdata returns, but it starts the timer only before the first
            // retry, so the three-second window is measured from the first post.
            retryTracker.onUserDataPosted();
        }
        else
        {
            ConnectionLogger.logDiagInfoEx(label, "Non-https protocol being used, aborting login attempt");
            notifyAuthFailure(17503);
        }
    }

    /**
     * Maps the GIS response code to an outcome: 50 succeeds, 201 keeps polling, and 100 may retry
     * once. Every other code ends with an AuthFailureEvt whose code is chosen by its case.
     */
    private void processAuthResponse(GisMessage gisInfo)
    {
        int responseCode = gisInfo.getResponseCode();

        switch (responseCode)
        {
            case 50:
                logLoginMessage("Login Success");
                handleLoginSuccess(gisInfo);
                break;

            case 201:
                handleDelay(gisInfo.getDelay());  // handle the delay between polling
                String url = gisInfo.getLoginResultsURL();
                // Prefers the fresh results URL and stores it for later polls.
                if (url != null)
                {
                    ConnectionLogger.logDiagInfoEx(label, "processAuthResponse: Auth poll reply");
                    pollURL = gisInfo.getLoginResultsURL();
                    // need to poll it again
                    pollingStarted = true;
                    continuePolling(pollURL);
                }
                else if (url == null && pollURL != null)
                {
                    ConnectionLogger.logDiagInfoEx(label, "processAuthResponse: LoginResultsURL is null using URL from first Captcha poll for GIS Authentication result.");
                    pollingStarted = true;
                    continuePolling(pollURL); // just contiue polling
                }
                else
                {
                    ConnectionLogger.logDiagInfoEx(label, "processAuthResponse: LoginResultsURL not found");
                    notifyAuthFailure(17301);
                }
                break;

            case 100:
                logLoginMessage("GIS Login Failed. Error Desc: Invalid credentials.");
                // Retries only when retry is enabled, no retry has happened yet, and the failure
                // came within three seconds of the first post. For example, a reply 2 s after
                // posting calls startLogin again; a second failure does not.
                if (retryTracker.isRetryRequired())
                {
                    ConnectionLogger.i(label, "authentication failed within 3 seconds, retrying..");
                    super.addLeafAccumulator(new LeafAccumulator("DiagMessage", "authentication failed within 3 seconds, retrying authentication"));
                    startLogin();
                }
                else
                {
                    // A login or poll payload that has a dynamic password reports 17505; any other
                    // payload reports 17100.
                    notifyAuthFailure((getPayload() instanceof LoginPayload && ((LoginPayload)getPayload()).hasDynPassword())
                            || (getPayload() instanceof PollPayload && ((PollPayload)getPayload()).hasDynPassword())
                                ? 17505
                                : 17100);
                }
                break;

            case 102:
                logLoginMessage("GIS login failed. Error Code: 102. Error Desc: Authentication server error/timeout.");
                notifyAuthFailure(17102);
                break;

            case 105:
                logLoginMessage("GIS login failed. Error Code: 105. Error Desc: Network Administrator Error: No authentication server enabled.");
                notifyAuthFailure(17105);
                break;

            case 255:
                logLoginMessage("gis gateway error");
                notifyAuthFailure(17255);
                break;

            case 0:
                logLoginMessage("GIS login failed. Unexpected responseCode:0");
                notifyAuthFailure(17304);
                break;

            // Any code not listed above, for example 101, lands here and ends with 17001.
            default:
                ConnectionLogger.logDiagInfoEx(label, "unknown response code", responseCode);
                notifyAuthFailure(17001);
        }
    }

    private void replaceAndRecordPostData(String username, String encodedUsername, String postData)
    {
        try
        {
            String pp = postData.replaceAll(Pattern.quote(encodedUsername), username);
            super.addLeafAccumulator(new LeafAccumulator("PostData", pp));
        }
        catch(Exception e)
        {
            ConnectionLogger.e(label, e.getMessage());
        }
    }

    /**
     * Records 17305 when the reply has no logoff URL and 17050 otherwise, but the posted
     * AuthSuccessEvt always carries 17050 together with the logoff and redirection URLs as given.
     */
    private void handleLoginSuccess(GisMessage gisInfo)
    {
        String logoffURL = gisInfo.getLogoffURL();
        String redirectionURL =  gisInfo.getRedirectionURL();

        int authResult = StringUtils.isNullOrEmpty(logoffURL) ? 17305 : 17050;
        addAuthenticationResult(authResult, "1");

        AuthSuccessEvt evt= new AuthSuccessEvt(logoffURL, 17050, redirectionURL);  // GIS authentication success
        // Attaches the state's accumulator so the collected diagnostics travel with the event.
        evt.setAccumulator(super.accumulator);

        super.postEvent(evt);
    }

    /**
     * Logs the message followed by a login-end marker line; case 100 logs it even when a retry
     * follows.
     */
    void logLoginMessage(String message)
    {
        ConnectionLogger.logDiagInfoEx(label, message);
        ConnectionLogger.logDiagInfoEx(label, "***************************** LOGIN END *****************************\n" );
    }

    /**
     * Requests a poll or redirect URL with code 0 and no body, using the login's TLS protocols. An
     * accepted reply goes back through processHttpResponse, so polling and redirects repeat until
     * a GIS message ends the flow. An empty URL fails with 17301.
     */
    protected void continuePolling(String pollURL)
    {
        if(StringUtils.isNullOrEmpty(pollURL))
        {
            ConnectionLogger.logDiagInfoEx(label, "Error!!! No polling url.");
            notifyAuthFailure(17301);
            return;
        }

        ConnectionLogger.logDiagInfoEx(label, "Polling url: ", pollURL);
        super.addLeafAccumulator(new LeafAccumulator("AuthPollURL", pollURL));

        HttpClientFactory factory = new HttpClientFactory();
        HttpRequestClient httpClient = factory.getApacheInstance(AppConstants.appName, tlsProtocols);
        httpClient.sendHttpRequest(pollURL, 0, null, new ResponseHandler()
        {
            @Override
            public void onSuccess(HttpResponse2 httpResponse2)
            {
                int httpCode = httpResponse2.getResponseCode();
                ConnectionLogger.i(label, "HTTP code returned(continue auth polling): ", httpCode);

                // Only 200 and 302 are accepted. A negative code delivered as success maps to
                // 19103, and any other status, such as 404, maps to 17001.
                if (httpCode != java.net.HttpURLConnection.HTTP_OK && httpCode != java.net.HttpURLConnection.HTTP_MOVED_TEMP)
                {
                    ConnectionLogger.e(label, String.format("GIS failure: HTTP code = %d", httpCode));
                    addErrorTrace(String.valueOf(httpResponse2.getResponseCode()), httpResponse2.getResponseBody());
                    notifyAuthFailure(httpCode<0?19103:17001);
                    return;
                }

                processHttpResponse(httpResponse2);
            }

            @Override
            public void onError(HttpResponse2 httpResponse2)
            {
                int httpCode = httpResponse2.getResponseCode();
                ConnectionLogger.e(label, String.format("Http error. Code = %d", httpCode));
                addErrorTrace(String.valueOf(httpCode),httpResponse2.getThrowable().getMessage());
                // Code -4 maps to 23420 and every other transport error to 19103.
                notifyAuthFailure(httpCode == -4 ? 23420 : 19103);
            }
        });
    }

    protected String getPostData(String originatingServer, String username, String password)
    {
        StringBuffer buffer = new StringBuffer();

        if(password == null || password.length() == 0)
        {
            ConnectionLogger.e(label, "Password is empty!!");
            return buffer.toString();

        }
        else if(username == null || username.length() == 0)
        {
            ConnectionLogger.e(label, "Username is empty!!");
            return buffer.toString();
        }

        String epUsername = URLEncoder.encode(username.trim());   // username may have special characters like @, so encode it
        String epPassword = URLEncoder.encode(password);

        buffer.append("Password="+epPassword);
        buffer.append("&FNAME=0");
        buffer.append("&button=Login");
        buffer.append("&OriginatingServer="+ URLEncoder.encode(originatingServer));
        buffer.append("&UserName="+epUsername);

        String postData = buffer.toString();
        // Only the recorded copy is masked: passwords over 10 characters become "****" and shorter
        // ones "***". The returned string still contains the encoded password.
        postData = postData.replace(epPassword, password.length() > 10 ? "****" : "***");
        replaceAndRecordPostData(username, epUsername, postData);
        return buffer.toString();
    }

    /**
     * Records the code with result "0" and posts an AuthFailureEvt that carries the accumulator;
     * every failure path in this class ends here.
     */
    protected void notifyAuthFailure(int errorCode)
    {
        addAuthenticationResult(errorCode, "0");
        AuthFailureEvt evt = new AuthFailureEvt(errorCode);
        evt.setAccumulator(super.accumulator);
        super.postEvent(evt);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        // Resets the counters, the stored poll URL and the retry stopwatch before starting, so
        // each entry begins a fresh login.
        reset();
        startLogin();
    }

    @Override
    public void onTimeout()
    {
        super.onTimeout();
        ConnectionLogger.e(label, "GIS athentication timeout occurred!");
        // A timeout reports 17102, the same code as a 102 server error/timeout reply.
        notifyAuthFailure(17102);
    }

    /**
     * Posts the form built by getPostData to the login URL with code 1. A 200 or 302 reply is
     * parsed by processHttpResponse; any other status fails with 19003. A transport error fails
     * with 23420 for code -4 and 19003 otherwise.
     */
    protected void postUserdata(String originatingServer, String loginURL, String username, String password, boolean dynPassword)
    {
        super.addLeafAccumulator(new LeafAccumulator("LoginURL", loginURL));

        String postData = getPostData(originatingServer, username, password);
        ConfigManager cfg = ConfigManager.getInstance(appContext);
        // The form is logged only for dynamic-password logins of beta customers.
        if (dynPassword && cfg.isBetaCustomer())
        {
            // the password itself is never written to the log
            String loggedPostData = (password == null || password.length() == 0) ? postData : postData.replace(URLEncoder.encode(password), "***");
            ConnectionLogger.i(label,"Login PostData: ", loggedPostData);
        }
        HttpClientFactory factory = new HttpClientFactory();
        HttpRequestClient httpClient = factory.getApacheInstance(AppConstants.appName, tlsProtocols);
        // Both timeouts are set to 0 only for this login post; poll requests keep the client's
        // defaults.
        httpClient.setConnectTimeout(0);
        httpClient.setReadTimeout(0);
        httpClient.sendHttpRequest(loginURL, 1, postData, new ResponseHandler()
        {
            @Override
            public void onSuccess(HttpResponse2 httpResponse2)
            {

                int httpCode = httpResponse2.getResponseCode();
                ConnectionLogger.i(label, "HTTP code returned(post user data): ", httpCode);

                if (httpCode != HttpURLConnection.HTTP_OK && httpCode != HttpURLConnection.HTTP_MOVED_TEMP)
                {
                    ConnectionLogger.e(label, String.format("GIS failure: HTTP code = %d", httpCode));
                    addErrorTrace(String.valueOf(httpResponse2.getResponseCode()), httpResponse2.getResponseBody());
                    notifyAuthFailure(19003);
                    return;
                }

                processHttpResponse(httpResponse2);
            }

            @Override
            public void onError(HttpResponse2 httpResponse2)
            {
                int httpCode = httpResponse2.getResponseCode();
                ConnectionLogger.e(label, String.format("Http error. Code = %d", httpCode));
                addErrorTrace(String.valueOf(httpCode),httpResponse2.getThrowable().getMessage());
                notifyAuthFailure(httpCode == -4 ? 23420 : 19003);
            }
        });
    }


    /* Handle auth notifications from the server
     */
    protected void processAuthNotification(GisMessage gisInfo)
    {
        ConnectionLogger.i(label, "processing auth notification");
        processAuthResponse(gisInfo);
    }

    /* Handle auth poll notifications from the server
     */

    protected void processAuthPollNotification(GisMessage gisInfo)
    {
        // Message types 120 and 140 reach the same handler through separate hooks that subclasses
        // may override.
        ConnectionLogger.i(label, "processing auth polling");
        processAuthResponse(gisInfo);
    }

    /* Unpack the GIS data
     */

    protected void processGISInfo(GisMessage gisInfo)
    {
        // Every parsed message is recorded and logged before it is routed by message type.
        super.addLeafAccumulator(new LeafAccumulator("GISMessage", gisInfo.toString()));

        ConnectionLogger.i(label, "received: ", gisInfo.toString());
        int messageType = gisInfo.getMessageType();
        int responseCode = gisInfo.getResponseCode();

        ConnectionLogger.i(label, String.format("got GIS response code: %d", responseCode));
        // Types 120 and 140 go to processAuthResponse through their hooks, and 100 goes through
        // processUnexpectedResponse. Any other type fails with 17001 after an error trace.
        switch (messageType)
        {
            case 120:
                processAuthNotification(gisInfo);
                break;

            case 140: // Authentication Reply, need to poll. return 201 and poll url
                processAuthPollNotification(gisInfo);
                break;

            case 100:
                processUnexpectedResponse(gisInfo);
                break;

            default:
                String msg;
                final String err = "Unknown GIS messageType:%d responseCode:%d";
                addErrorTrace("GIS Error", String.format(err, messageType, responseCode));

                msg = String.format("GIS login failed, unhandled messageType:%d responseCode:%d", messageType, responseCode);
                logLoginMessage(msg);
                notifyAuthFailure(17001);
                break;
        }
    }

    /**
     * Handles replies from both the login post and polling. A body with GIS tags is dispatched by
     * processGISInfo; otherwise the reply is traced and any redirect or meta-refresh URL found in
     * it is polled.
     */
    protected void processHttpResponse(HttpResponse2 httpResponseData)
    {
        String response = httpResponseData.getResponseBody();

        ConnectionLogger.logDiagInfo(label, "AP/Gateway response: ", response, "\n");

        GisUtil gisUtil = new GisUtil(label);
        GisMessage gisMessage = gisUtil.getGISInfo(response);
        if (gisMessage == null)
        {
            // after posting user data we will get either gis tags or redirect/metarefresh url in some cases

            CompositeAccumulator accumulator = new CompositeAccumulator("AuthLoginPollTrace");
            // Records the count as it was before this reply is counted.
            accumulator.addLeafAccumulator(new LeafAccumulator("GISRedirectCount", String.valueOf(redirectCount)));
            accumulator.addLeafAccumulator(new LeafAccumulator("URL", httpResponseData.getURL()));
            accumulator.addLeafAccumulator(new LeafAccumulator("Resp", response));
            super.addAccumulator(accumulator);

            // The count is incremented before the comparison: at 6, the next tagless reply makes
            // it 7 and fails, so at most six redirects are followed per login.
            if (++redirectCount > 6)
            {
                ConnectionLogger.logDiagInfo(label, "GIS failure, redirect count exceeded after posting user data!!!");
                notifyAuthFailure(17502);  // GIS failure, redirect count exceeded
                return;
            }

            // check for redirect url
            ConnectionLogger.e(label, "GIS protocol error. GIS tags not found after posting credentials, will look for redirect/metarefresh");
            String redirectURL = gisUtil.getRedirectURL(httpResponseData);
            // A tagless reply with no redirect or meta-refresh URL ends the login with 17501.
            if (StringUtils.isNullOrEmpty(redirectURL))
            {
                ConnectionLogger.i(label, "Protocol error, no redirect/metarefresh URL found after posting user data");
                notifyAuthFailure(17501);
            }
            else
            {
                ConnectionLogger.i(label, "got redirect URL: " + redirectURL);
                continuePolling(redirectURL);
            }
            return;
        }

        processGISInfo(gisMessage);
    }

    /**
     * A message of type 100 after posting is logged as unexpected but is still judged by its
     * response code.
     */
    protected void processUnexpectedResponse(GisMessage gisInfo)
    {
        String unknown = String.format(Locale.US,"Unexpected GIS messageType:%d responseCode:%d after posting credentials",
                                       gisInfo.getMessageType(), gisInfo.getResponseCode());
        ConnectionLogger.i(label, unknown);
        super.addLeafAccumulator(new LeafAccumulator("DiagMessage", unknown));
        processAuthResponse(gisInfo);
    }

    protected void reset()
    {
        // Replaces the retry stopwatch and zeroes the attempt count, so an earlier login cannot
        // affect the next retry decision.
        retryTracker.reset();
        redirectCount = 0;
        pollURL = "";
        pollingStarted = false;
    }

    /**
     * The retry policy: allows one retry when authentication fails within 3 seconds
     * after the user data was posted.
     */

    protected class RetryPolicy
    {
        /**
         * Number of retries granted; it never exceeds one, because isRetryRequired only grants a
         * retry while it is 0.
         */
        protected int attempts;
        protected Stopwatch elapsedTimer = new Stopwatch();
        /**
         * Overwritten by setRetryEnabled from the payload on each login attempt.
         */
        private boolean retryEnabled = true;

        /**
         * Stops the timer and uses up the one attempt, returning true only if at most 3 seconds
         * passed. For example, 2 s elapsed gives true; 5 s gives false, and no later call can
         * grant a retry.
         */
        public boolean isRetryRequired()
        {
            if (retryEnabled && attempts < 1)
            {
                elapsedTimer.stop();
                boolean underThreeSecs = (++attempts == 1) && (elapsedTimer.getElapsedTimeSecs() <= 3);
                return underThreeSecs;
            }
            return false;
        }

        public void onUserDataPosted()
        {
            // Starts the stopwatch only before any retry, so the retried post does not restart the
            // window.
            if( attempts < 1)
               elapsedTimer.start();
        }

        /**
         * Creates a new stopwatch, so the earlier start time does not carry over to the next
         * login.
         */
        public void reset()
        {
            attempts = 0;
            elapsedTimer = null;
            elapsedTimer = new Stopwatch();
        }

        public void setRetryEnabled(boolean enabled)
        {
            retryEnabled = enabled;
        }
    }
}
