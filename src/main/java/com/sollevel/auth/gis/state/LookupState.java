/*
 * Discovers where a GIS login starts by following the access point's HTTP answers hop by hop.
 * startLookup begins either from an HTTP response already held in the StartPayload or by fetching
 * its start URL. Each 200 or 302 answer goes to processHttpResponse, which hands parsed GIS tags
 * to processGISInfo and tag-free pages to handleNoGisTags. Those follow a 302 Location, a meta
 * refresh or a proxy message's next URL back through continueLookup, and all three kinds of hop
 * share redirectCount. The lookup ends by posting an AuthenticateEvt, an AuthSuccessEvt when the
 * page matches the payload's marker, or a LookupFailedEvt carrying a numeric code.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.message.GisUtil;
import com.sollevel.auth.gis.payload.StartPayload;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.AppConstants;
import com.sollevel.device.StringUtils;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.StateMachine;

import java.net.HttpURLConnection;

public class LookupState extends GisBaseState
{
    /**
     * Origin URL
     */
    String currentUrl;

    /**
     * Last URL
     */
    String lastUrl; 
    
    /**
     * Hops taken in this lookup. It is reset on entry, raised only by redirectLimitExceeded and
     * written to the accumulators on every request.
     */
    protected int redirectCount;
    /**
     * Set from the payload in startLookup before the first request, then reused for every hop and
     * for the AuthenticateEvt.
     */
    private String[] tlsProtocols;

    public LookupState(StateMachine sm)
    {
        this("LookupState", sm);
    }

    public LookupState(String name, StateMachine sm)
    {
        super(name, sm);
    }

    /**
     * Connects to the specified URL. The response is processed if its Http status code is 200 or 302,
     * otherwise a lookup failure is reported.
     * @param url The lookup URL
     */
    protected void continueLookup(String url)
    {
        ConnectionLogger.info(label, String.format("lookup URL: %s", url));
        // Each hop records the current redirect count and URL, so the accumulators show the whole
        // chain in order.
        super.addLeafAccumulator(new LeafAccumulator("GISRedirectCount", String.valueOf(redirectCount)));
        super.addLeafAccumulator(new LeafAccumulator("LookupURL", url));

        HttpClientFactory httpFactory = new HttpClientFactory();
        HttpRequestClient httpClient = httpFactory.getApacheInstance(AppConstants.appName, tlsProtocols);

        // send GIS lookup request
        httpClient.sendHttpRequest(url, 0, null, new ResponseHandler() {

            @Override
            public void onSuccess(HttpResponse2 response) {

                int code = response.getResponseCode();

                // A 302 is parsed here like a 200, and handleNoGisTags follows its Location header
                // only if the body has no GIS tags.
                if ((code == HttpURLConnection.HTTP_OK) || (code == HttpURLConnection.HTTP_MOVED_TEMP)) {
                    processHttpResponse(response);
                    return;
                }

                ConnectionLogger.error(label, String.format("GIS failure: HTTP code = %d", code));
                addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());

                // Negative codes give 19103 and any other status gives 17001; a 404, for example,
                // fails with 17001.
                if (code < 0) {
                    notifyLookupFailure(19103);
                } else {
                    notifyLookupFailure(17001);
                }
            }

            @Override
            public void onError(HttpResponse2 response) {
                int code = response.getResponseCode();

                ConnectionLogger.error(label, String.format("Http error. Code = %d", code));
                addErrorTrace(String.valueOf(code), response.getThrowable().getMessage());

                // Transport errors fail with 17402, except code -4, which gives 23420.
                if (code != -4) {
                    notifyLookupFailure(17402);
                } else {
                    notifyLookupFailure(23420);
                }
            }
        });

        
        // Remembers the URL just requested, so that a proxy message without a next URL can retry
        // it.
        this.lastUrl = url;
    }

    protected void handleNoGisTags(HttpResponse2 response)
    {
        int code = response.getResponseCode();

        // This method is also reached from startLookup with a stored response whose status is not
        // filtered, so codes other than 200 and 302 can arrive here.
        switch (code) {

            // A 200 leaves the switch to check the page body below, while the other cases return
            // from within it.
            case HttpURLConnection.HTTP_OK:
                
                break;

            case HttpURLConnection.HTTP_MOVED_TEMP:
                // The hop is counted before the Location header is read, so a seventh 302 fails
                // with 17502 even when it carries a location.
                if (redirectLimitExceeded()) {
                    return;
                }

                // get the redirect URL from the Location header
                GisUtil gisUtil = new GisUtil(label);
                String url = gisUtil.getRedirectURL(response);

                if (StringUtils.isNullOrEmpty(url)) {
                    ConnectionLogger.logDiagInfoEx(label, "Error: 302 Location header not found");
                    notifyLookupFailure(17302);
                } else {
                    ConnectionLogger.info(label, "got redirect URL: " + url);
                    continueLookup(url);
                }

                return;

            default:
                // Any other status records the body as an error trace and fails with 17402.
                ConnectionLogger.logDiagInfoEx(label, String.format("unhandled Http status code: %d", code));
                super.addErrorTrace(String.valueOf(code), response.getResponseBody());
                notifyLookupFailure(17402);
                return;
        }

        // handle 200 ok case

        String content = response.getResponseBody();
        String amIOnresponse =  ((StartPayload) super.getPayload()).getAmIOnresponse();

        // If the payload's getAmIOnresponse marker is set and appears in the page, the lookup ends
        // with an AuthSuccessEvt carrying 14407 and looks for no further hops.
        if (!StringUtils.isNullOrEmpty(amIOnresponse) && content.contains(amIOnresponse)) {
            ConnectionLogger.logDiagInfoEx(label, "GIS already logged in");
            AuthSuccessEvt competeEvt = new AuthSuccessEvt(null, 14407, null);
            competeEvt.setAccumulator(accumulator);
            super.postEvent(competeEvt);
            return;
        }

        // Fallback: try Meta Refresh like
        GisUtil gisUtil = new GisUtil(label);
        String url = gisUtil.getMetarefreshURL(content);

        // A page without a meta refresh URL fails with 17103 without counting a hop, because only
        // a found URL is counted against the limit.
        if (StringUtils.isNullOrEmpty(url)) {
            ConnectionLogger.logDiagInfoEx(label, "Error: location not GIS capable");
            notifyLookupFailure(17103);
        } else {
            if (redirectLimitExceeded()) {
                return;
            }
            ConnectionLogger.info(label, "got metarefresh URL: " + url);
            continueLookup(url);
        }
    }

    /**
     * Counts one more redirect (a 302, meta refresh or proxy hop); the seventh fails the lookup
     * with 17502.
     */
    protected boolean redirectLimitExceeded()
    {
        redirectCount++;
        // redirectCount is reset only in onEnter, so the limit spans every hop of one lookup,
        // whatever its kind.
        if (redirectCount > 6) {
            ConnectionLogger.logDiagInfoEx(label, "GIS failure, redirect count exceeded!!!");
            notifyLookupFailure(17502);
            return true;
        }
        return false;
    }

    protected void notifyLookupFailure(int errCode)
    {
        // Every failure records its code as the connection status code, with 0 as the status
        // message, before the failure event is posted.
        addAuthenticationResult(errCode, "0");
        LookupFailedEvt failureEvt = new LookupFailedEvt(errCode);
        failureEvt.setAccumulator(accumulator);
        super.postEvent(failureEvt);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        // initialization
        redirectCount = 0;
        // Cleared on every entry together with redirectCount, so a repeated lookup starts with no
        // redirects and no previous URL.
        lastUrl = "";

        // get origin URL
        currentUrl = ConfigManager.getInstance(appContext).getAmIOnUrl();

        // get the first URL to look up
        StartPayload payload = (StartPayload) super.getPayload();
        // The currentUrl read from the configuration lasts only until startLookup replaces it with
        // the stored response's URL or the start URL, and it stays only when the payload is null.
        this.startLookup(payload);
    }

    /**
     * Handles a parsed GIS message by its message type and response code.
     * @param msg the parsed GIS message
     */
    protected void processGISInfo(GisMessage msg)
    {
        super.addLeafAccumulator(new LeafAccumulator("GISMessage", msg.toString()));

        int messageType = msg.getMessageType();
        int responseCode = msg.getResponseCode();

        ConnectionLogger.info(label, String.format("message type: %d, responseCode: %d",
                messageType, responseCode));

        switch (messageType)
        {

            // initial redirect
            case 100:
                // Response codes 105 and 255 map to failure codes 17105 and 17255, and unknown
                // codes fall to 17001.
                switch (responseCode)
                {
                    case 105:
                        ConnectionLogger.logDiagInfoEx(label,
                                String.format("message type: INITIAL_REDIRECT, response code: %d",
                                        responseCode));
                        notifyLookupFailure(17105);
                        break;

                    case 0:
                        // gis success
                        super.addLeafAccumulator(new LeafAccumulator("loginUrl", msg.getLoginURL()));
                        super.addLeafAccumulator(new LeafAccumulator("locationId", msg.getAccessLocation()));
                        super.addLeafAccumulator(new LeafAccumulator("locationDescription", msg.getLocationName()));

                        // fire authenticate event
                        StartPayload payload = (StartPayload) getPayload();
                        // The authenticate event carries the lookup's starting URL, not the last
                        // hop. It also holds the login and abort URLs, the TLS protocols and the
                        // payload's getAllowedInSecureLogin value.
                        AuthenticateEvt authEvt = new AuthenticateEvt(currentUrl, msg.getLoginURL(),
                                msg.getAbortLoginURL(), tlsProtocols, payload.getAllowedInSecureLogin());
                        authEvt.setAccumulator(accumulator);
                        super.postEvent(authEvt);
                        break;

                    case 255:
                        ConnectionLogger.logDiagInfoEx(label,
                                String.format("message type: INITIAL_REDIRECT, response code: %d",
                                        responseCode));
                        notifyLookupFailure(17255);
                        break;

                    default:
                        ConnectionLogger.logDiagInfoEx(label,
                                String.format("unhandled GIS response code during INITIAL_REDIRECT: %d",
                                        responseCode));

                        notifyLookupFailure(17001);
                        break;

                }
                break;

            // proxy detected
            case 110:
                switch (responseCode)
                {
                    // Only a proxy message with code 200 continues the lookup, while 255 and other
                    // codes fail it as in the initial-redirect cases.
                    case 200:
                        ConnectionLogger.logDiagInfoEx(label,
                                String.format("message type: PROXY_DETECTED, response code: %d",
                                        responseCode));
                        processProxyResponse(msg);
                        break;

                    case 255:
                        ConnectionLogger.logDiagInfoEx(label,
                                String.format("message type: PROXY_DETECTED, response code: %d",
                                        responseCode));

                        notifyLookupFailure(17255);
                        break;

                    default:
                        ConnectionLogger.logDiagInfoEx(label,
                                String.format("unhandled GIS response code for message PROXY_DETECTED: %d",
                                        responseCode));

                        notifyLookupFailure(17001);
                        break;
                }
                break;

            default:
                ConnectionLogger.logDiagInfoEx(label,
                        String.format("unhandled message type: %d", messageType));

                // Any message type other than 100 or 110 fails the lookup with 17001.
                notifyLookupFailure(17001);
                break;
        }
    }

    /**
     * Handles HTTP response, either GIS response or html page.
     * @param response the HTTP response
     */
    protected void processHttpResponse(HttpResponse2 response)
    {
        // look for gis tags
        String content = response.getResponseBody();
        ConnectionLogger.logDiagInfo(label, "AP/Gateway response: ", content, "\n");
        GisUtil gisUtil = new GisUtil(label);
        // A null result means the body has no GIS tags.
        GisMessage msg = gisUtil.getGISInfo(content);

        if (msg != null) {
            ConnectionLogger.info(label, String.format("Parsed info: %s", msg.toString()));
            processGISInfo(msg);
        } else {
            // add html response to the accumulators
            CompositeAccumulator acc = new CompositeAccumulator("AuthDiscovery");
            // Tag-free pages are kept with their URL under AuthDiscovery before the status-based
            // handling decides the next hop.
            acc.addLeafAccumulator(new LeafAccumulator("URL", response.getURL()));
            acc.addLeafAccumulator(new LeafAccumulator("Response", content));
            addAccumulator(acc);

            handleNoGisTags(response);
        }
    }

    protected void processProxyResponse(GisMessage msg)
    {
        // This check runs before a hop is counted, so a null message does not use up the redirect
        // limit.
        if (msg == null) {
            ConnectionLogger.error(label, "null GISMessage object received");
            notifyLookupFailure(17001);
            return;
        }

        if (redirectLimitExceeded()) {
            return;
        }

        // The hop is counted before the message's delay, which blocks this thread for that many
        // seconds when the delay is positive.
        super.handleDelay(msg.getDelay());

        String url = msg.getNextURL();
        ConnectionLogger.logDiagInfoEx(label, "processing next url from proxy: ",
                StringUtils.isNullOrEmpty(url) ? "empty next url" : url);

        if (StringUtils.isNullOrEmpty(url)) {
            // An empty next URL repeats the last requested URL, so the proxy is asked again.
            url = lastUrl;
        }

        // add the next URL to the accumulators
        CompositeAccumulator acc = new CompositeAccumulator("AuthLoginURLTrace");
        // Each proxy hop's target is traced under AuthLoginURLTrace, in addition to the LookupURL
        // entry that continueLookup writes.
        acc.addLeafAccumulator(new LeafAccumulator("URL", url));
        super.addAccumulator(acc);
        
        continueLookup(url);
    }

    /**
     * Starts AP discovery based on the payload's HTTP response data if it exists,
     * otherwise uses the start URL.
     * 
     * @param payload state start payload
     */
    protected void startLookup(StartPayload payload)
    {
        // A null payload fails at once with 17001 and sends no request.
        if (payload == null) {
            ConnectionLogger.error(label, "No sniff URL configured");
            notifyLookupFailure(17001);
            return;
        }

        HttpResponse2 responseData = payload.getHttpResponseData();
        // Must be set before either branch, since both can reach continueLookup, which builds its
        // client with these protocols.
        tlsProtocols = payload.getTLSProtocols();

        // A stored response is processed without a new request, and its URL becomes the lookup's
        // starting URL.
        if (responseData != null) {
            currentUrl = responseData.getURL();
            processHttpResponse(responseData);
        } else {
            currentUrl = payload.getStartUrl();
            continueLookup(currentUrl);
        }
    }
}
