/*
 * Runs the connectivity ("am-i-on") test for a Wi-Fi network each time the connection state
 * machine enters this state. It reads the URL list, trigger and network from the AmIOnUrlListEvent
 * payload and sends an asynchronous HTTP GET through OkHttp, bound to the transport network. It
 * then picks the next event from the reply: a 200 whose body contains the entry's configured
 * response leads to a connected event or a DS login, other replies lead to pre-auth or
 * walled-garden handling, and failures are retried under the SSID's timeout policy. Alongside the
 * request, a pre-auth probe runs on its own thread and releases a latch, which this state waits on
 * within a 40-second budget counted from onEnter.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.net.Network;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.NetworkTransport;
import com.sollevel.conn.event.AmIOnUrlListEvent;
import com.sollevel.conn.event.ConfigEvent;
import com.sollevel.conn.event.PreAuthProbeEvent;
import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.CaptivePortalState;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.device.AppConstants;
import com.sollevel.device.NamedThread;
import com.sollevel.device.StringUtils;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.http.TrustAllClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.policy.AutoRedirectPolicy;
import com.sollevel.policy.CMPolicyManager;
import com.sollevel.policy.TimeoutPolicy;
import com.sollevel.preauth.PreAuthProcessor;
import com.sollevel.provisioning.model.ProfileRecord;
import com.sollevel.provisioning.model.ProfileSnapshot;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * State owned by ConnectionManager and reused on every entry, so onEnter resets all test fields.
 * OkHttp delivers AmIOnCallback results on its own threads, and those results are dropped once the
 * manager's current state is no longer this object.
 */
public class TestAmIOnState extends BaseConnectionState
{
    private List<AmIOnEntry> urlEntries; // am-i-on entries to test
    private AmIOnEntry currentEntry;     // current am-i-on entry being tested
    /**
     * urlIndex is advanced before it is used, so starting from 0 with three entries the test order
     * is index 1, then 2, then 0; with a single entry it is always 0.
     */
    private int urlIndex;                // index into url entries list
    private int attempt;                 // current am-i-on test attempt
    /**
     * Defaults to 3 in onEnter; with a timeout policy it is retryAttempts + 2, so a policy with 1
     * retry gives 3.
     */
    private int maxAttempts;             // max number of attempts

    /**
     * Created once per state object and reused across entries; each startProbeThread call replaces
     * its latch and result.
     */
    private PreAuthProbe preAuthProbe = new PreAuthProbe();

    /**
     * Per-retry socket timeouts in seconds from the timeout policy, consumed before the
     * maxAttempts counter is checked; null when the SSID has no AM_I_ON timeout policy.
     */
    private Iterator<Integer> sniffRetryIterator;
    /**
     * Set per SSID from the auto-redirect policy in onEnter and applied to each OkHttp client;
     * when false, a redirect reply reaches onResponse as its own status code.
     */
    private Boolean followRedirects = false;

    // to keep track how long the AmIOn has been tested.
    private long startNanos;
    /**
     * Null when no AM_I_ON timeout is configured for the SSID; the 20-second and 3-attempt
     * defaults then apply.
     */
    private TimeoutPolicy.TimeoutEntry timeoutConfig;

    // when the following flag is set to true and the network is already
    // inflight, the preAuthProbe is skipped.
    private boolean skipPreAuth = false;
    /**
     * Replaced by sendRequest for every request; AmIOnCallback appends its results to the current
     * instance and then hands it to the state's accumulator.
     */
    private CompositeAccumulator traceAccumulator;

    /**
     * constructor
     *
     * @param stateMachine
     */
    public TestAmIOnState(ConnectionManager stateMachine) {
        super(TestAmIOnState.class.getSimpleName(), stateMachine);
    }

    /**
     * Copies the OkHttp reply into an HttpResponse2: the URL comes from the request, followed by
     * the status code, the body text and the headers as a multimap. body.string() consumes the
     * body, so it is read exactly once here. An IOException leaves the body null, and
     * handleSuccessResponse then treats the reply as a failed test.
     */
    private HttpResponse2 parseResponse(Response okHttpResponse) {
        Request okHttpRequest = okHttpResponse.request();
        ResponseBody body = okHttpResponse.body();
        String responseData = null;

        if (body != null) {
            try {
                responseData = body.string();
            } catch (IOException e) {
                ConnectionLogger.error(label, e.getMessage());
            }
        }

        HttpResponse2 response = new HttpResponse2(okHttpRequest.url().toString());
        response.setResponseCode(okHttpResponse.code());
        response.setResponseBody(responseData);
        Headers headerFields = okHttpResponse.headers();
        if (headerFields != null) {
            response.setHeaderFields(headerFields.toMultimap());
        }

        return response;
    }

    private void startTest(int socketTimeout) {
        // While the device is dozing, no request is sent and no callback follows; a
        // NetworkAccessSuspendedEvent is posted in its place.
        if (super.isDeviceDozing()) {
            postNetworkSuspended();
            return;
        }
        ConnectionLogger.info(label, String.format("starting AmIOn test: AmIOn test no:%d, timeout: %d seconds", attempt, socketTimeout));
        testNextUrl(socketTimeout);
    }

    /**
     * Sets the connection info of the payload's network on the state's accumulator.
     */
    private void setConnectionInfo2(AmIOnUrlListEvent amIOnUrlListEvent) {
        // Records the network and connection mode again under the manager's current session id;
        // onEnter calls this only for retry payloads.
        ConnectionAccumulatorHelper.getInstance(appContext)
                .setConnectionInfo((WifiNetwork)amIOnUrlListEvent.getNetwork(),
                        amIOnUrlListEvent.getConnectionMode(), appContext, getAccumulator(),
                        connManager.getCurrentSessionId());
    }

    /**
     * Called when response from okhttp client is successful.
     */
    private void handleSuccessResponse(HttpResponse2 httpResponse) {
        // A reply counts as "on" only when the body contains the current entry's configured
        // response string. A missing body, a missing entry or a non-matching body all go to
        // handleAuthResult with no DS login.
        String responseData = httpResponse.getResponseBody();

        if ((responseData == null) || (currentEntry == null)) {
            ConnectionLogger.error(label, "failed to determine connectivity as AmIOn config is missing/invalid");
            handleAuthResult(httpResponse, false);      // testing resource failure, try auth
        } else if (responseData.contains(currentEntry.getResponse())) {
            ConnectionLogger.info(label, "found configured response data, AmIOn is true");

            // Substring match: a configured response "Success" and a body "<html>Success</html>"
            // give AmIOn true.
            AmIOnUrlListEvent amIOnUrlListEvent = (AmIOnUrlListEvent) super.getPayload();
            ConnectionTrigger connectionMode = amIOnUrlListEvent.getConnectionMode();

            WifiNetwork network = (WifiNetwork)amIOnUrlListEvent.getNetwork();
            AuthMethod authMethod = network.getAccessType();
            // The event code defaults to 23000. An EAP network for which isIpassIdentifiedNetwork
            // is true gets 21050. Otherwise, a network that supports authentication, or any
            // OS-triggered connection, gets 14407.
            int event = 23000;

            if (network.supportsEap() && network.isIpassIdentifiedNetwork()) {
                event = 21050;
            } else if (network.supportsAuthentication() ||
                    (connectionMode == ConnectionTrigger.OS_CONN)) {
                event = 14407;
            }

            // The manager is told the test passed before anything is posted; the failure paths
            // call evaluate(false) instead.
            connManager.evaluate(true);
            // For DS access the internet already works, but the flow still goes through
            // handleAuthResult with dsLoginAfterAmIon set. That method calls evaluate(false) again
            // and posts either a pre-auth or a walled-garden event.
            if (authMethod == AuthMethod.DS) {
                ConnectionLogger.info(label, "DS inherited connection found, calling Login");
                handleAuthResult(httpResponse, true);
            } else
            {
                // Posted with CaptivePortalState.AM_I_ON and the state's accumulator so later
                // states receive the collected trace.
                WifiConnectedEvent connectedEvent = new WifiConnectedEvent(event, connectionMode, authMethod,
                        network, CaptivePortalState.AM_I_ON, null);
                connectedEvent.setAccumulator(accumulator);
                super.postEvent(connectedEvent);
            }
        } else {
            ConnectionLogger.error(label, "response data does not contain configured response data, AmIOn is false");

            handleAuthResult(httpResponse, false);
        }
    }

    private void postPreAuthEvent(HttpResponse2 httpResponse, boolean dsLoginAfterAmIon)
    {
        AmIOnUrlListEvent amIOnUrlListEvent = (AmIOnUrlListEvent) super.getPayload();
        WifiNetwork network = (WifiNetwork)amIOnUrlListEvent.getNetwork();
        ConnectionTrigger connectionMode = amIOnUrlListEvent.getConnectionMode();
        // Bundles the entry's URL and expected response with the reply, which is null when called
        // from the FLT1 timeout path.
        ConfigEvent configData = new ConfigEvent(currentEntry.getUrl(), currentEntry.getResponse(), httpResponse);

        PreAuthProbeEvent preAuthProbeResult = null;
        // When skipPreAuth is set no probe thread was started, so the PreAuthEvent carries a null
        // probe result.
        if (skipPreAuth == false) {
            // The budget is 40,000 ms from startNanos, which onEnter sets. If 12,500 ms have
            // passed, the wait is at most 27,500 ms. Once the budget is used up the value is zero
            // or negative, and CountDownLatch.await returns at once.
            long totalTimeInMs = 40000L;
            long elapsedTimeInMs = (System.nanoTime() - startNanos) / 1000000;
            long timeLeftInMs = totalTimeInMs - elapsedTimeInMs;
            preAuthProbeResult = preAuthProbe.getProbeResult(timeLeftInMs);
        }
        ConnectionLogger.info(label, "Raising PreAuthEvent for Network=", network);
        PreAuthEvent preAuthEvent = new PreAuthEvent(configData, preAuthProbeResult, connectionMode, network);
        preAuthEvent.setAccumulator(accumulator);
        // Carries the DS flag from handleSuccessResponse so the next state knows the network was
        // already online.
        preAuthEvent.setDSLoginAfterAmIon(dsLoginAfterAmIon);
        super.postEvent(preAuthEvent);
    }

    @TargetApi(21)
    private void sendRequest(String url, String userAgent, int socketTimeout) {
        // When the transport reports a Network, its socket factory binds this request's sockets to
        // that network; Network.getSocketFactory needs API 21, hence the annotation.
        NetworkTransport networkTransport = NetworkTransport.getInstance(appContext);
        Network network = networkTransport.getTransportNetwork();
        SocketFactory socketFactory = (network != null) ? network.getSocketFactory() : null;
        OkHttpClient.Builder builder = TrustAllClientFactory.getInstance().getUnsafeOkHttpClientBuilder(url,
                socketFactory, null);
        // The same socketTimeout, in seconds, bounds both connecting and each read.
        OkHttpClient client = builder
                .connectTimeout(socketTimeout, TimeUnit.SECONDS)
                .readTimeout(socketTimeout, TimeUnit.SECONDS)
                .followRedirects(followRedirects)
                .build();
        Request request = new Request.Builder()
                .addHeader("User-Agent", userAgent)
                .url(url)
                .get()
                .build();

        // The start time is recorded before the call is enqueued; AmIOnCallback later adds the end
        // time and the results.
        traceAccumulator = new CompositeAccumulator("AmIOnTrace");
        addStartTrace(traceAccumulator, System.currentTimeMillis());
        Call call =  client.newCall(request);
        // enqueue returns at once; the outcome arrives later in AmIOnCallback.onFailure or
        // onResponse.
        call.enqueue(new AmIOnCallback());
    }

    private void addStartTrace(CompositeAccumulator traceAccumulator, long startMillis) {
        traceAccumulator.addLeafAccumulator(new LeafAccumulator("traceStartMillis",
                String.valueOf(startMillis)));
    }

    /**
     * Adds one leaf per value, then attaches the trace to the state's accumulator; a null trace
     * records nothing. The "manualRedirect" leaf is given the useHostnameVerifier argument as
     * passed, which AmIOnCallback always sets to true, with useProxy always false.
     */
    private void addTraceResults(String url, String userAgent, String responseData,
                                 int statusCode, boolean useProxy, boolean useHostnameVerifier,
                                 long traceEndMillis, CompositeAccumulator accumulator) {
        if (accumulator != null) {
            accumulator.addLeafAccumulator(new LeafAccumulator("URL", url));
            accumulator.addLeafAccumulator(new LeafAccumulator("UserAgent", userAgent));

            accumulator.addLeafAccumulator(new LeafAccumulator("ResponseData", responseData));

            accumulator.addLeafAccumulator(new LeafAccumulator("StatusCode",
                    String.valueOf(statusCode)));
            accumulator.addLeafAccumulator(new LeafAccumulator("ProxyUsed",
                    String.valueOf(useProxy)));
            accumulator.addLeafAccumulator(new LeafAccumulator("manualRedirect",
                    String.valueOf(useHostnameVerifier)));
            accumulator.addLeafAccumulator(new LeafAccumulator("traceEndMillis",
                    String.valueOf(traceEndMillis)));

            super.addAccumulator(accumulator);
        }
    }

    private void retryTest(int socketTimeout) {
        // enforce a minimum timeout of 20 seconds.
        if (socketTimeout < 20) socketTimeout = 20;
        // The payload may be null here; the SSID is then null and the normal path is taken.
        AmIOnUrlListEvent amIOnUrlListEvent = (AmIOnUrlListEvent) getPayload();
        String ssid = null;
        if (amIOnUrlListEvent != null) {
            WifiNetwork wifiNetwork = (WifiNetwork) amIOnUrlListEvent.getNetwork();
            ssid = (wifiNetwork != null) ? wifiNetwork.getSSID() : null;
        }
        // One hard-coded SSID is retried against a fixed URL with the app name as user agent,
        // skipping both the doze check and the entry list. Every other SSID goes through
        // startTest, which moves to the next entry.
        if (!StringUtils.isNullOrEmpty(ssid) && ssid.equals("Bezeq Free")) {
            ConnectionLogger.info(label, "retry amion for", ssid, "using", "https://pwcaptive.bezeq.co.il/");
            sendRequest("https://pwcaptive.bezeq.co.il/",
                    AppConstants.appName, socketTimeout);
        } else {
            startTest(socketTimeout);
        }

    }

    /**
     * This basically continues the connection process, deciding whether or not the user must
     * login to authenticate.
     */
    private void handleAuthResult(HttpResponse2 httpResponse, boolean dsLoginAfterAmIon)
    {
        // Reads the trigger and network from the payload each time because this may run on an
        // OkHttp thread long after onEnter.
        AmIOnUrlListEvent amIOnUrlListEvent = (AmIOnUrlListEvent) super.getPayload();
        ConnectionTrigger connectionMode = amIOnUrlListEvent.getConnectionMode();
        WifiNetwork network = (WifiNetwork)amIOnUrlListEvent.getNetwork();

        // With authentication support and a user trigger, a pre-auth event is posted. With
        // authentication support, OS_CONN and autoconnect off, a walled-garden event is posted.
        // Without authentication support, a walled-garden event is always posted.
        boolean supports511 = network.supportsAuthentication();
        boolean isAutoConnectEnabled = connManager.isAutoConnectEnabled();
        // Always reports a negative result, including on the DS path after handleSuccessResponse
        // already reported a positive one.
        connManager.evaluate(false);

        // OS Connect only makes sense if autoConnect is enabled.
        if (supports511 && ((connectionMode != ConnectionTrigger.OS_CONN) || isAutoConnectEnabled)) {
            postPreAuthEvent(httpResponse, dsLoginAfterAmIon);
        } else {
            ConnectionLogger.info(label, "Posting walled garden, Auth required: ", supports511,
                    " AutoConnect: ", isAutoConnectEnabled, " ConnectionMode : ", connectionMode);
            WalledGardenEvent walledGardenEvent = new WalledGardenEvent(connectionMode, network);
            walledGardenEvent.setAccumulator(accumulator);
            super.postEvent(walledGardenEvent);
        }
    }
    /**
     *  Records the connect reason: "other" when the flag is set, "unknown" otherwise.
     *
     * @param userInitiated selects the "other" connect reason
     */
    private void addConnectReason(boolean userInitiated) {
        CompositeAccumulator accumulator = getAccumulator();

        String leafValue = userInitiated ? "other" : "unknown";
        LeafAccumulator connectReason = new LeafAccumulator("connectReason", leafValue);

        // onEnter calls this only for OS_CONN or UNINITIALIZED triggers, passing
        // supportsAuthentication(), so "other" marks a network that supports authentication.
        accumulator.addLeafAccumulator(connectReason);
    }

    /**
     * Cycles through the entries round-robin and sends one request for the chosen entry.
     */
    private void testNextUrl(int socketTimeout) {
        if (urlEntries.size() > 0) {
            // The modulo wraps the index: with 3 entries, successive calls from index 0 pick 1, 2,
            // 0, 1.
            urlIndex = (urlIndex + 1) % urlEntries.size();
            currentEntry = urlEntries.get(urlIndex);
            ConnectionLogger.info(label, String.format(
                    "starting connectivity test url: %s", currentEntry.getUrl()));
        } else {
            ConnectionLogger.error(label, "AmIOn entry configured is empty/null");
        }

        sendRequest(currentEntry.getUrl(), currentEntry.getUserAgent(), socketTimeout);
    }

    private boolean isCurrentState() {
        // Identity comparison; the callbacks use it to drop replies that arrive after the state
        // machine has moved on.
        return (connManager.getCurrentState() == this);
    }

    private void onTestTimeout() {
        ConnectionLogger.info(label, "AmIOn timeout for attempt=", attempt);
        AmIOnUrlListEvent payload = (AmIOnUrlListEvent) getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        AuthMethod authType = wifiNetwork.getAccessType();
        // An FLT1 network goes straight to the authentication decision with no reply; any other
        // access type counts the timeout as a failed attempt.
        if (authType == AuthMethod.FLT1) {
            ConnectionLogger.info(label, "posting auth for", authType);
            // For FLT1 networks a socket timeout goes on to authentication.
            handleAuthResult(null, false);
        } else {
            retryAttempt();
        }
    }

    /**
     * Each retry first takes its timeout from the policy iterator, incrementing attempt without
     * checking maxAttempts. Once the iterator is empty, attempt is incremented and compared with
     * maxAttempts using the 20-second default. Without a policy, attempts 2 and 3 retry and
     * attempt 4 gives up, so three requests go out in total. With maxAttempts 3 and an iterator
     * holding one value of 30, the second request uses 30 s and the third 20 s.
     */
    private void retryAttempt() {
        int socketTimeout = 20;
        if ((sniffRetryIterator != null) && (sniffRetryIterator.hasNext())) {
            socketTimeout = sniffRetryIterator.next();
            ConnectionLogger.info(label, "Unable to contact sniff server, retrying");
            attempt++;
            retryTest(socketTimeout);
        } else if (++attempt <= maxAttempts) {
            ConnectionLogger.info(label, "unable to contact sniff server, retrying");
            retryTest(socketTimeout);
        } else {
            ConnectionLogger.info(label, "am-i-on max attempts exceeded, internet test failed");
            // Before declaring failure, a running probe can still turn the outcome into a pre-auth
            // event. getProbeResult(0) does not wait; it reads whatever the probe has produced so
            // far.
            if (skipPreAuth == false) {
                if (needsPreAuthNotification()) {
                    postPreAuthEvent(preAuthProbe.getProbeResult(0).getHttpResponse(), false);
                    return;
                }
            }
            postAmIOnFailure();
        }
    }

    /**
     * True only when the network supports authentication, a pre-auth definition exists for its
     * SSID, the probe marked itself required, and the matching action record's command is
     * "showNotification", ignoring case.
     */
    private boolean needsPreAuthNotification()
    {
        AmIOnUrlListEvent payload = (AmIOnUrlListEvent) super.getPayload();
        WifiNetwork network = (WifiNetwork)payload.getNetwork();

        if (network.supportsAuthentication() == false)
        {
            return false;
        }
        ProfileSnapshot profile = PreAuthProcessor.getInstance(appContext).getPreAuthNetworkDefinition(network.ssid);
        if (preAuthProbe.isPreAuthConfigured(profile,network) == false)
        {
            return false;
        }
        // A non-blocking read of the probe result; it is null if no probe thread ever ran.
        PreAuthProbeEvent probeResult = preAuthProbe.getProbeResult(0);
        if ((probeResult != null) && probeResult.getProbeRequired()) {
            ProfileRecord preAuthRecord = PreAuthProcessor.getInstance(appContext)
                    .getPreAuthAction(network.ssid, network.bssid, probeResult.getHttpResponse());
            if (preAuthRecord != null) {
                String command = preAuthRecord.credentials.command;
                if (command.equalsIgnoreCase("showNotification")) {
                    ConnectionLogger.info(label, "PreAuth Command: ", command, "on network: ", network.ssid);
                    return true;
                }
            }
        }
        return false;
    }

    private void postAmIOnFailure() {
        AmIOnUrlListEvent payload = (AmIOnUrlListEvent) super.getPayload();
        ConnectionTrigger connectionMode = payload.getConnectionMode();
        WifiNetwork network = (WifiNetwork)payload.getNetwork();

        // Reports the negative result before the failure event is posted, as handleAuthResult
        // does.
        connManager.evaluate(false);

        // post AmIOnFailure
        AmIOnFailureEvent failureEvent =
                new AmIOnFailureEvent(connectionMode, network);
        failureEvent.setAccumulator(accumulator);
        super.postEvent(failureEvent);
    }

    private void postNetworkSuspended() {
        ConnectionLogger.info(label, "posting network suspended event");
        AmIOnUrlListEvent payload = (AmIOnUrlListEvent) super.getPayload();
        List<AmIOnEntry> amIonUrlList = payload.getAmIOnUrlList();
        ConnectionTrigger connectionTrigger = payload.getConnectionMode();
        WifiNetwork network = (WifiNetwork)payload.getNetwork();
        // Carries the payload's URL list, trigger and network so whoever handles the suspension
        // has the same inputs.
        NetworkAccessSuspendedEvent nasEvent = new NetworkAccessSuspendedEvent(amIonUrlList,
                connectionTrigger, network);
        nasEvent.setAccumulator(accumulator);
        super.postEvent(nasEvent);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        AmIOnUrlListEvent payload = (AmIOnUrlListEvent) getPayload();
        // Without a payload nothing is reset or sent, and the state waits with no request in
        // flight.
        if (payload == null) {
            ConnectionLogger.error(label, "received null payload in TestAmIOnState");
            return;
        }

        /* On a retry, set the connection info again */
        if (payload.isRetry()) setConnectionInfo2(payload);
        // Recorded as the start of this test; onExit adds the matching end time.
        super.addLeafAccumulator(new LeafAccumulator("AmIOnStartMillis", Long
                .toString(System.currentTimeMillis())));

        WifiNetwork network = (WifiNetwork) payload.getNetwork();
        // Tells listeners connectivity is being checked before any request is sent.
        broadcastConnectionEvent(ConnectionEvent.CHECKING_CONNECTVITY, network);

        /* Only record the connect reason for OS-initiated or uninitialized connections. */
        if (payload.getConnectionMode() == ConnectionTrigger.OS_CONN ||
                payload.getConnectionMode() == ConnectionTrigger.UNINITIALIZED)
            addConnectReason(network.supportsAuthentication());

        // Resets the counters every entry because the state object is reused; policy values below
        // may override these defaults.
        sniffRetryIterator = null;
        maxAttempts = 3;
        urlIndex = 0;
        attempt = 1;
        urlEntries = payload.getAmIOnUrlList();
        startNanos = System.nanoTime();

        timeoutConfig = CMPolicyManager.getInstance().getTimeout(network.ssid, TimeoutPolicy.TimeoutType.AM_I_ON);
        // When the SSID's URL map has an inflight status URL, no pre-auth probe is started or
        // waited for.
        skipPreAuth = hasInflightStatusUrl(CMPolicyManager.getInstance().getUrlMap(network.ssid));
        int socketTimeout = 20;

        if (timeoutConfig != null) {
            // Example: a default timeout of 10 is raised to 20, and 2 retry attempts give
            // maxAttempts 4.
            socketTimeout = timeoutConfig.getDefaultTimeout();

            // minimum timeout is 20 seconds.
            if (socketTimeout < 20) socketTimeout = 20;
            maxAttempts = timeoutConfig.getRetryAttempts() + 2;
            sniffRetryIterator = timeoutConfig.getRetryAttemptsIterator();
        }

        followRedirects = CMPolicyManager.getInstance().isAutoRedirectEnabled(network.ssid, AutoRedirectPolicy.AutoRedirectType.AM_I_ON);
        // The request is asynchronous, so starting the probe thread afterwards still lets both run
        // concurrently.
        startTest(socketTimeout);
        if (skipPreAuth == false) preAuthProbe.startProbeThread(network);
    }

    @Override
    public void onExit() {
        super.onExit();
        // Pairs with AmIOnStartMillis from onEnter to bound the test's duration in the
        // accumulator.
        super.addLeafAccumulator(new LeafAccumulator("AmIOnEndMillis", Long
                .toString(System.currentTimeMillis())));
    }

    /**
     *  Class to do PreAuth Probe in an asynchronous way, so that the Total AmiOn Time can be used for
     *  PreAuthProbe testing.
     *
     */
    private class PreAuthProbe implements PreAuthProcessor.PreAuthCallback
    {
        /**
         * Created inside the probe thread's run, not in startProbeThread. Until that thread runs,
         * the field holds null or the previous run's latch; with null, waitForProbe returns at
         * once.
         */
        private CountDownLatch probeDone;
        /**
         * Replaced at the start of each probe run; onFinish later adds the probe's HTTP response.
         */
        private PreAuthProbeEvent probeResult = null;
        /**
         * Taken from the enclosing state's context when the probe object is built.
         */
        private PreAuthProcessor preAuthManager = PreAuthProcessor.getInstance(TestAmIOnState.this.appContext);

        PreAuthProbe()
        {
        }

        /**
         * The latch count is 1, so the first signal releases every waiter and later signals have
         * no effect.
         */
        private void signalProbeDone()
        {
            ConnectionLogger.debug(label, "Setting ProbeDone Signal");
            if (probeDone != null)
                probeDone.countDown();
        }

        /**
         * "Configured" means a non-null pre-auth definition exists for the network.
         */
        private boolean isPreAuthConfigured(ProfileSnapshot pSnap, WifiNetwork network)
        {
            if (pSnap != null)
            {
                ConnectionLogger.info(label, "PreAuth processing is confgured for ", network.ssid);
                return true;
            }
            return false;
        }

        /**
         * Returns after the signal or after the limit, with no way to tell which. Interrupts and
         * other exceptions are logged and swallowed, so the caller always goes on to read the
         * current result.
         */
        private void waitForProbe(long milliSecs)
        {
            try
            {
                ConnectionLogger.debug(label, "Waiting for Probe Result...");
                if (probeDone != null)
                    probeDone.await(milliSecs, TimeUnit.MILLISECONDS);
                ConnectionLogger.debug(label, "Waiting for Probe Result Done");
            }
            catch (InterruptedException ie)
            {
                ConnectionLogger.error(label, ie);
            }
            catch (Exception e)
            {
                ConnectionLogger.error(label, e);
            }
        }

        /**
         * The snapshot's selected flag becomes useDeviceId and its type the method, defaulting to
         * false and "". The probe passes itself as the callback, so onFinish releases the latch.
         */
        private void runPreAuthProbe(ProfileSnapshot snapshot, WifiNetwork network)
        {
            ConnectionLogger.debug(label, "PreAuth probe is required, sending pre-auth probe");
            boolean useDeviceId = false;
            String preAuthMethod = "";
            if (snapshot != null)
            {
                useDeviceId = snapshot.selected;
                preAuthMethod = snapshot.type;
            }
            preAuthManager.doPreAuthProcessing(useDeviceId, preAuthMethod, this);
            ConnectionLogger.info(label, "PreAuth probe is started for network=", network.ssid);
        }

        /**
         * The returned event may lack an HTTP response if the wait ended before onFinish, and is
         * null if no probe thread ever ran.
         */
        PreAuthProbeEvent getProbeResult(long milliSecs)
        {
            ConnectionLogger.info(label, "get PreAuthProbeResult with a max timeout=", milliSecs, " MilliSeconds");
            waitForProbe(milliSecs);
            return probeResult;
        }

        /**
         * Runs the decision off the caller's thread, because getPreAuthNetworkDefinition and the
         * probe start may block.
         */
        void startProbeThread(final WifiNetwork network)
        {
            ConnectionLogger.info(label, "Start initiateProbe Thread for network=", network.ssid);
            NamedThread initiateProbeThread = new NamedThread(new Runnable()
            {
                @Override
                public void run()
                {
                    probeDone = new CountDownLatch(1);
                    boolean probeRequired = false;
                    ProfileSnapshot snapshot = null;
                    // Clears the network's previous pre-auth action and blacklist flag before a
                    // new decision is made.
                    network.setPreAuthAction(null);
                    network.setBlackListedInPreAuth(false);
                    if (network.supportsAuthentication()) {
                        snapshot = preAuthManager.getPreAuthNetworkDefinition(network.ssid);
                        probeRequired = isPreAuthConfigured(snapshot, network);
                    }
                    // Created before the probe starts, so onFinish always has an event to fill.
                    probeResult = new PreAuthProbeEvent(probeRequired);

                    if (probeRequired) runPreAuthProbe(snapshot, network);
                    else {
                        ConnectionLogger.info(label, "PreAuth probe not required");
                        // With no probe needed, the latch is released at once so no caller waits
                        // out the budget.
                        signalProbeDone();
                    }
                }

            }, "initiateProbeThread");
            initiateProbeThread.start();
        }

        @Override
        public void onFinish(HttpResponse2 response)
        {
            // Attaches the probe's reply to the current result, then releases anyone waiting in
            // getProbeResult.
            if (probeResult != null) probeResult.setHttpResponse(response);
            ConnectionLogger.info(label, "PreAuth probe is completed, Probe result set.");
            signalProbeDone();
        }
    }

    private class AmIOnCallback implements Callback {

        private void addTraceEntry(int statusCode, String responseBody, Request request) {
            String url = request.url().toString();
            // The user agent recorded is always currentEntry's, together with the request's actual
            // URL and the current trace.
            addTraceResults(url, currentEntry.getUserAgent(), responseBody, statusCode, false,
                    true, System.currentTimeMillis(), traceAccumulator);
        }

        private boolean reachedMaxAttempts() {
            return (attempt >= maxAttempts);
        }

        /**
         * Example: SocketTimeoutException or a message containing "timed out", "time out",
         * "timedout" or "timeout" (case-insensitive) counts as a timeout. "Connection refused"
         * does not.
         */
        private boolean isTimeoutException(IOException exception) {
            if (exception instanceof SocketTimeoutException) return true;
            if (exception.getMessage() != null) {
                String message = exception.getMessage().toLowerCase();
                boolean isTimeout = message.contains("timed out") ||
                        message.contains("time out") ||
                        message.contains("timedout");
                if (isTimeout) return true;
                return message.contains("timeout");
            }
            return false;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // A failure from a request sent before the state changed is ignored entirely.
            if (isCurrentState() == false) {
                ConnectionLogger.error(label, "Will not process response as this is not the current state");
                return;
            }
            ConnectionLogger.error(label, "TestAmIOnCallback : onFailure - ", e.getMessage());
            // Timeouts are not traced and go to onTestTimeout; other failures are traced with
            // status -1 and an empty body, then retried.
            if (isTimeoutException(e)) {
                onTestTimeout();
            } else {
                addTraceEntry(-1, "", call.request());
                retryAttempt();
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            Request request = response.request();
            // The body is parsed before the state check, so it is always consumed, even for
            // replies that are then ignored.
            HttpResponse2 httpResponse = parseResponse(response);
            int statusCode = httpResponse.getResponseCode();
            String responseBody = httpResponse.getResponseBody();
            if (isCurrentState()) {
                ConnectionLogger.info(label, String.format(
                        "AmIOn test returned Http status code: %d", statusCode));
                addTraceEntry(statusCode, responseBody, request);
                AmIOnUrlListEvent payload = (AmIOnUrlListEvent) getPayload();
                AuthMethod authType = ((WifiNetwork) payload.getNetwork()).getAccessType();

                // Example: a 200 goes to the content check, while a 302 (redirects off) or 511
                // goes to the authentication decision. FLT1 also goes there whatever the code.
                // Only a non-positive code on any other access type is retried.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    handleSuccessResponse(httpResponse);
                } else if ((statusCode > 0 || authType.equals(AuthMethod.FLT1))) {
                    handleAuthResult(httpResponse, false);
                } else {
                    ConnectionLogger.error(label, "amion failed, http status code: " + statusCode);

                    // no valid status code, retry the test
                    retryAttempt();
                }
            } else {
                // Replies arriving after the state machine left this state are only logged.
                ConnectionLogger.info(label, "ignoring delayed AmIOn test responses");
                ConnectionLogger.info(label, "HttpStatusCode: ", statusCode);
                ConnectionLogger.info(label, "ResponseData: ", responseBody);
            }
        }
    }
}
