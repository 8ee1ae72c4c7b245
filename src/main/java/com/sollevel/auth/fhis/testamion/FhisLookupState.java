/*
 * Drives the captive-portal lookup: on entry it records the payload's ssid and bssid, then chains
 * GET requests from the lookup URL, following 302 redirects and meta-refresh tags until a 200 page
 * without a meta refresh arrives. That landing page is matched against the FHIS data: an "http"
 * action posts an AuthenticateEvt, while a "js" action or no match launches FHISWebViewActivity.
 * While subscribed, the state turns web view status events into TestAmIOn requests and numbers
 * request/response events into an action queue. Failures, including timeout, are recorded and
 * posted as a LookupFailedEvt. lastUrl is the shared cursor that each hop resolves against and
 * overwrites.
 */
package com.sollevel.auth.fhis.testamion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.fhis.FHISWebViewActivity;
import com.sollevel.auth.fhis.data.FhisAction;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.events.AuthenticateEvt;
import com.sollevel.auth.fhis.events.LookupFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.payload.WifiNetworkPayload;
import com.sollevel.auth.fhis.util.FhisUtil;
import com.sollevel.device.AppConstants;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMFhisWebViewReqRespEvent;
import com.sollevel.events.OMFhisWebViewStatusEvent;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.statemachine.StateMachine;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * This class extends the FhisBaseState, handles the Fhis lookup request.
 */
public class FhisLookupState extends FhisBaseState {

    /**
     * Copied from the WifiNetworkPayload in startLookup; ssid is also handed to the web view and
     * logged when no FHIS data exists.
     */
    private String ssid;
    private String bssid;
    private Context launchContext;
    /**
     * Refreshed from the state machine on every onEnter, so they reflect the current
     * authentication.
     */
    private FhisData fhisData;
    private CompositeAccumulator fhisAccumulator;
    /**
     * Null until the first web view request/response event of this entry creates it; onEnter
     * resets it to null.
     */
    private CompositeAccumulator queueAccumulator;
    private int queueIndex;
    /**
     * Prefix of each queue entry key; combined with queueIndex the keys run
     * fhisActionsQueueIndex1, fhisActionsQueueIndex2 and so on.
     */
    private final String queueIndexKey = "fhisActionsQueueIndex";
    private boolean hasFhisData = false;
    /**
     * Target of the latest request and the base against which relative redirect and meta-refresh
     * locations are resolved; starts as the lookup URL and becomes null if a location cannot be
     * resolved.
     */
    private String lastUrl;
    /**
     * Reset to 0 on each entry and incremented only for followed 302 responses.
     */
    private int redirectCount;    // To prevent infinite redirects
    /**
     * Created once per state instance so the same listener objects are passed to subscribe and
     * unsubscribe.
     */
    private StatusListener statusListener = new StatusListener();
    private ReqRespListener reqRespListener = new ReqRespListener();

    /**
     * Passes the state label - state name, to the base class constructor
     *
     * @param context the context used to launch the web view
     * @param stateMachine the state machine that owns this state
     */
    public FhisLookupState(Context context, StateMachine stateMachine) {
        super("OM.FHISLookupState", stateMachine);
        launchContext = context;
    }

    private String extractBody(HttpResponse2 response) {
        return response != null ? response.getResponseBody() : null;
    }

    /**
     * Records err as the connection status code with status "0" in both the state accumulator and
     * the main accumulator, then posts a LookupFailedEvt carrying the FHIS accumulator.
     */
    private void failLookup(int err) {
        addAuthenticationResult(err, "0");
        LookupFailedEvt lookupFailedEvt = new LookupFailedEvt(err);
        lookupFailedEvt.setAccumulator(fhisAccumulator);
        super.postEvent(lookupFailedEvt);
    }

    /**
     * Starts the lookup with the ssid and bssid of the payload.
     *
     * @param wifiPayload the payload for this state
     */
    private void startLookup(WifiNetworkPayload wifiPayload) {
        // Without a payload no request is sent and the lookup fails with 17001.
        if (wifiPayload == null) {
            ConnectionLogger.error(label, "No sniff URL configured");
            failLookup(17001);
            return;
        }

        ssid = wifiPayload.getSsid();
        bssid = wifiPayload.getBssid();
        ConnectionLogger.info(label, "startLookup: ssid = ", ssid, " , bssid = ", bssid);
        // Recorded before the first request so they stay in the record even when the lookup later
        // fails.
        fhisAccumulator.addLeafAccumulator(new LeafAccumulator("ssid", ssid));
        fhisAccumulator.addLeafAccumulator(new LeafAccumulator("bssid", bssid));

        // The first hop goes to the lookup URL that onEnter placed in lastUrl.
        continueLookup(lastUrl);
    }

    /**
     * With doSubmit true the web view gets only lastUrl, ssid and errorCode; with false it also
     * gets the matched regex, action id and serialized FHIS data. errorCode passes through
     * unchanged: 22101 with no FHIS data, 22201 with no regex match, 22301 for a js action with an
     * empty id, -1 otherwise.
     */
    private void launchWebView(boolean doSubmit, String regex, String regexActionId, int errorCode) {
        ConnectionLogger.debug(label, "launch FHISWebViewActivity");
        Intent intent = new Intent(launchContext, FHISWebViewActivity.class);
        Bundle extras = new Bundle();
        extras.putString("lastUrl", lastUrl);
        extras.putString("ssid", ssid);
        extras.putBoolean("submitFirstForm", doSubmit);
        extras.putInt("errorCode", errorCode);
        if (!doSubmit) {
            extras.putString("regex", regex);
            extras.putString("regexActionId", regexActionId);
            extras.putSerializable("jsFhisData", fhisData);
        }
        intent.putExtras(extras);
        // NEW_TASK is needed because launchContext may not be an Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        launchContext.startActivity(intent);
    }

    /**
     * Called from StatusListener with the web view's error code; the event carries the FHIS
     * accumulator.
     */
    private void postTestAmIOnRequest(int err) {
        TestAmIOnReqEvt testAmIOnReqEvt = new TestAmIOnReqEvt(err);
        testAmIOnReqEvt.setAccumulator(fhisAccumulator);
        super.postEvent(testAmIOnReqEvt);
    }

    /**
     * Follows a redirect response.
     *
     * @param response the redirect response
     * @return false if the lookup has failed
     */
    private boolean handleRedirect(HttpResponse2 response) {
        // Pre-increment means redirects one through six are followed and the seventh fails with
        // 17502; the count spans the whole entry, not a single URL.
        if (++redirectCount <= 6) {
            String location = new FhisUtil().getHeaderORMetaRefreshURL(response);
            // A 302 without a usable location ends the lookup with 17302 rather than retrying
            // lastUrl.
            if (StringUtils.isNullOrEmpty(location)) {
                ConnectionLogger.info(label, "Error: 302 Location header not found");
                failLookup(17302);
                return false;
            }
            ConnectionLogger.info(label, "Found redirect URL:", location);
            // Resolved against the previous lastUrl before it is overwritten; a null result is
            // stored as is.
            lastUrl = resolveAbsoluteUrl(location);
            return true;
        } else {
            ConnectionLogger.info(label, "FHIS failure, redirect count exceeded!!!");
            failLookup(17502);
            return false;
        }
    }

    /**
     * Each successful hop calls this again from the response callback with the updated lastUrl, so
     * the callback ends the chain only at a landing page or in failLookup. Method 0 is the same
     * value FhisAuthenticateState sends for a "get" action.
     */
    private void continueLookup(String url) {
        ConnectionLogger.info(label, "continueLookup url = ", url);
        final HttpClientFactory httpClientFactory = new HttpClientFactory();
        httpClientFactory.getApacheInstance(AppConstants.appName).sendHttpRequest(url, 0, null, new ResponseHandler() {

            @Override
            public void onError(HttpResponse2 response) {
                int statusCode = response.getResponseCode();
                ConnectionLogger.error(label, "Http error. statusCode=", statusCode);
                addErrorTrace(String.valueOf(statusCode), response.getThrowable().getMessage());
                int err;
                // Status -4 maps to 23420; every other onError status maps to 19103.
                if (statusCode == -4) {
                    err = 23420;
                } else {
                    err = 19103;
                }
                failLookup(err);
            }

            @Override
            public void onSuccess(HttpResponse2 response) {
                int statusCode = response.getResponseCode();
                ConnectionLogger.debug(label, "statusCode=", statusCode);
                String bodyPage;

                switch (statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        bodyPage = extractBody(response);
                        // Only a null body fails here with 22002; an empty body has no meta
                        // elements and is processed as the landing page.
                        if (bodyPage == null) {
                            ConnectionLogger.error(label, "no captive page source exists");
                            failLookup(22002);
                            return;
                        }
                        String metaUrl = getMetaRefreshUrl(bodyPage);
                        // No meta refresh means this page is the landing page; its URL and source
                        // are recorded before matching.
                        if (metaUrl == null) {
                            ConnectionLogger.info(label, "captive page url :  ", url);
                            fhisAccumulator.addLeafAccumulator(new LeafAccumulator("probeURL", url));
                            ConnectionLogger.debug(label, "captive page source :  ", bodyPage);
                            fhisAccumulator.addLeafAccumulator(new LeafAccumulator("captivePageSource", bodyPage));
                            processLandingPage(bodyPage);
                            return;
                        }

                        // Meta-refresh hops set lastUrl and fall through to the next request
                        // without touching redirectCount.
                        followMetaRefresh(metaUrl);
                        break;

                    // Only 302 is followed; 301, 303 and 307 reach the default branch and fail
                    // with 17001.
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                        if (!handleRedirect(response)) {
                            return;
                        }
                        break;

                    default:
                        ConnectionLogger.error(label, "FHIS failure: HTTP code = ", statusCode);
                        addErrorTrace(String.valueOf(response.getResponseCode()), response.getResponseBody());
                        // Negative codes map to 19103 and any other unhandled HTTP code to 17001;
                        // a 404, for example, yields 17001.
                        int err = statusCode < 0
                                ? 19103
                                : 17001;
                        failLookup(err);
                        return;
                }
                // Reached only after a followed meta refresh or 302.
                continueLookup(lastUrl);
            }
        });
    }

    /**
     * Chooses the next step from the landing page: no FHIS data or no regex match launches the web
     * view to submit the first form, a matched "http" action posts AuthenticateEvt with the action
     * id, and a matched "js" action launches the web view with the regex and FHIS data.
     */
    private void processLandingPage(String bodyPage) {
        ConnectionLogger.debug(label, "get to the landing page, processFhisLogin");
        if (hasFhisData) {
            FhisUtil fhisUtil = new FhisUtil();
            FhisUtil.RegexActionMatch regexActionMatch = fhisUtil.getRegexActionMatch(fhisData, bodyPage);
            if (regexActionMatch != null) {
                String regex = regexActionMatch.getRegex();
                String regexActionId = regexActionMatch.getActionId();
                fhisAccumulator.addLeafAccumulator(new LeafAccumulator("regexMatch", Boolean.toString(true)));
                fhisAccumulator.addLeafAccumulator(new LeafAccumulator("regex", regex));

                ConnectionLogger.info(label, regex, "matches regex in fhisdatabase, actionId is ", regexActionId);
                ConnectionLogger.info(label, String.format("FHISData : ", fhisData.toString()));

                FhisAction action = fhisData.getFhisAction(regexActionId);
                String actionType = action.getActionType();
                if (actionType.equalsIgnoreCase("js")) {
                    int errorCode = StringUtils.isNullOrEmpty(regexActionId) ? 22301 : -1;
                    launchWebView(false, regex, regexActionId, errorCode);
                } else if (actionType.equalsIgnoreCase("http")) {
                    AuthenticateEvt authEvt = new AuthenticateEvt(regexActionId, fhisData);
                    authEvt.setAccumulator(fhisAccumulator);
                    super.postEvent(authEvt);
                } else {
                    ConnectionLogger.error(label, String.format("Invalid actionType = %s", actionType));
                }
            } else {
                ConnectionLogger.info(label, "regex not found, submit the first form");
                launchWebView(true, null, null, 22201);
            }

        } else {
            ConnectionLogger.info(label, ssid, " does not exist in fhis database, submit the first form");
            launchWebView(true, null, null, 22101);
        }
    }

    /**
     * Resolves the meta-refresh target against lastUrl and makes it the next request target.
     */
    private void followMetaRefresh(String location) {
        ConnectionLogger.info(label, "Found MetaRefresh URL:", location);
        lastUrl = resolveAbsoluteUrl(location);
    }

    /**
     * Returns the absolute URL from the given relative url.
     *
     * @param location the URL to translate to absolute URL
     * @return the absolute URL
     */
    private String resolveAbsoluteUrl(String location) {
        try {
            URI lastUri = new URI(lastUrl);
            URI absoluteUri = lastUri.resolve(location);
            String absUrl = absoluteUri.toString();
            ConnectionLogger.info(label, "mLastURL: " + absUrl);
            return absUrl;

        } catch (URISyntaxException use) {
            ConnectionLogger.error(label, "URISyntaxException in getAbsoluteUrl:", use.getMessage());
        } catch (Exception e) {
            ConnectionLogger.error(label, "Exception in getAbsoluteUrl:", e.getMessage());
        }
        return null;
    }

    /**
     * Finds each "<meta" case-insensitively in a lower-cased copy and cuts the element, up to its
     * first ">", from the original body so its case is kept. A "<meta" with no later ">" is
     * skipped; elements come back in document order.
     */
    ArrayList<String> extractMetaElements(String body) {
        ArrayList<String> retList = new ArrayList<String>();
        String meta = "<meta";
        String lbody = body.toLowerCase();
        int startIndex = 0;
        do {
            startIndex = lbody.indexOf(meta, startIndex);
            if (startIndex != -1) {
                int endIndex = lbody.indexOf(">", startIndex);
                if (endIndex != -1) {
                    String element = body.substring(startIndex, endIndex + 1);
                    ConnectionLogger.info(label, "element: " + element);
                    retList.add(element);
                }
            } else {
                // startindex == -1
                break;
            }
            // Advance past the current match so indexOf does not find the same tag forever.
            startIndex = startIndex + 1;
        } while (true);
        return
                retList;
    }

    /**
     * Returns the URL of the first meta element that yields one; null for a null body or when none
     * does.
     */
    public String getMetaRefreshUrl(String body) {
        if (body != null) {
            for (String element : extractMetaElements(body)) {
                String url = getUrl(element);
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }

    /**
     * Accepts an element only if http-equiv, refresh and content all appear in it, in any case and
     * position, then takes the text after the first "url=". Indices come from the lower-cased copy
     * but the URL is cut from the original element, keeping its case.
     */
    public String getUrl(String element) {
        String lower = element.toLowerCase();
        if (!lower.contains("http-equiv") || !lower.contains("refresh") || !lower.contains("content")) {
            return null;
        }
        int endIndex;
        String url = "url=";
        int urlStart = lower.indexOf(url);
        // A refresh without "url=", such as content="5", returns null.
        if (urlStart != -1) {
            // Skip the four characters of "url=" itself.
            urlStart += 4;
            // A single-quoted URL ends at its closing single quote; otherwise the URL ends at the
            // next double quote, or failing that at ">". For content="0; url=/a.html", it ends at
            // the quote after "/a.html".
            String quote = "\"";
            if (urlStart < lower.length() && lower.charAt(urlStart) == '\'') {
                urlStart++;
                quote = "'";
            }
            endIndex = lower.indexOf(quote, urlStart);
            if (endIndex == -1) {
                endIndex = lower.indexOf(">", urlStart);
            }
            // With no closing quote and no ">", no URL is returned.
            if (endIndex != -1) {
                return element.substring(urlStart, endIndex);
            }
        }
        return null;
    }

    /**
     * Unsubscribes the web view listeners when leaving the state
     */
    @Override
    public void onExit() {
        // Unsubscribing stops web view events from posting TestAmIOn requests or filling the queue
        // after the state is left.
        super.onExit();
        EventCenter.getInstance().unsubscribe(statusListener);
        EventCenter.getInstance().unsubscribe(reqRespListener);
    }

    /**
     * Starts the lookup and subscribes the web view listeners.
     *
     * @see #startLookup(WifiNetworkPayload)
     */
    @Override
    public void onEnter() {
        super.onEnter();
        // The redirect budget of six applies per entry.
        redirectCount = 0; // Initialize
        lastUrl = super.getLookUpUrl();
        fhisData = super.getFhisData();
        fhisAccumulator = super.getFhisAccumulator();
        // Cleared so the first request/response event of this entry starts a new queue at index 1
        // instead of appending to the previous entry's queue.
        queueAccumulator = null;
        // hasFhisData is set again on every entry, so it matches the fhisData of this entry.
        hasFhisData = fhisData != null;
        if (fhisData != null) {
            // The raw FHIS configuration is stored in the record whenever data exists.
            fhisAccumulator.addLeafAccumulator(new LeafAccumulator("fhisconfig",
                    fhisData.getRawData()));
        }
        // A missing payload is handled by startLookup, which fails with 17001.
        WifiNetworkPayload wifiPayload = (WifiNetworkPayload) super.getPayload();

        startLookup(wifiPayload);
        // Listeners are subscribed after the lookup is started and removed again in onExit and
        // onTimeout.
        EventCenter.getInstance().subscribe(OMFhisWebViewStatusEvent.class, statusListener);
        EventCenter.getInstance().subscribe(OMFhisWebViewReqRespEvent.class, reqRespListener);
    }


    /**
     * The listeners are dropped before failing with 22010, so a late web view event cannot post a
     * TestAmIOn request after the failure event.
     */
    @Override
    public void onTimeout() {
        super.onTimeout();
        ConnectionLogger.info(label, "Timeout during lookup state");

        // Unsubscribe the web view listeners
        EventCenter.getInstance().unsubscribe(statusListener);
        EventCenter.getInstance().unsubscribe(reqRespListener);

        failLookup(22010);
    }

    /**
     * Keys run from fhisActionsQueueIndex1 upward; queueAccumulator must already exist, which
     * ReqRespListener ensures before calling.
     */
    private void recordQueueAction(String reqResp) {
        queueAccumulator.addLeafAccumulator(new LeafAccumulator(queueIndexKey + queueIndex, reqResp));
        queueIndex++;
    }

    // Receiver listens to the OMFhisWebViewStatusEvent and posts test AmIOn event
    private class StatusListener extends EventReceiver<OMFhisWebViewStatusEvent> {
        /**
         * Passes the web view's error code through unchanged as the TestAmIOn request's error
         * value.
         */
        @Override
        public void onEvent(final OMFhisWebViewStatusEvent event) {
            ConnectionLogger.info(label, "receive OMFhisWebViewStatusEvent");
            int err = event.getErrorCode();
            postTestAmIOnRequest(err);
        }
    }

    // Receiver listens to the OMFhisWebViewReqRespEvent and records each request/response in the actions queue
    private class ReqRespListener extends EventReceiver<OMFhisWebViewReqRespEvent> {
        /**
         * Creates the queue lazily and attaches it to the FHIS accumulator once, so three events
         * produce entries Index1 to Index3 under a single fhisActionsQueue.
         */
        @Override
        public void onEvent(final OMFhisWebViewReqRespEvent event) {
            ConnectionLogger.info(label, "receive OMFhisWebViewReqRespEvent");
            final String reqResp = event.getReqResp();
            if (queueAccumulator == null) {
                queueAccumulator = new CompositeAccumulator("fhisActionsQueue");
                queueIndex = 1;
                fhisAccumulator.addAccumulator(queueAccumulator);
            }
            recordQueueAction(reqResp);
        }
    }
}
