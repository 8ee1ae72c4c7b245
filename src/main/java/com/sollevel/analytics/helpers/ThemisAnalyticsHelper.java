/*
 * Reports Themis network-classification events to analytics. handleEvent routes find-AP responses,
 * false-positive responses and probe completions to their senders. False-positive and probe events
 * become one labelled tracker event built from the SSID and stripped BSSID. Find-AP responses send
 * a custom dimension only when a non-cached result matches a network the local NetworkService
 * collection already marks as a known false positive. getInstance keeps one shared instance in a
 * static field.
 */
package com.sollevel.analytics.helpers;

import android.content.Context;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.TrackerConstants;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.device.Logger2;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.network.NetworkService;
import com.sollevel.themis.NetworkEntry;
import com.sollevel.themis.ProbeResult;
import com.sollevel.themis.ThemisApResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThemisAnalyticsHelper
{
    /**
     * Needed to reach the NetworkService collection when checking whether a network is a known
     * false positive.
     */
    private Context context;
    private ClientTracker tracker;
    private static ThemisAnalyticsHelper instance;

    private String themisCategory = TrackerConstants.EventCategory.THEMIS.toString().toLowerCase();
    private long eventValue = 1;

    private ThemisAnalyticsHelper(Context context, ClientTracker clientTracker) {
        this.context = context;
        this.tracker = clientTracker;
    }

    private void sendFalsePositiveAnalytics(OMThemisFalsePositiveResponseEvent event) {
        WifiNetwork network = event.getNetwork();
        // Label is "<SSID>-<stripped BSSID>", for example "cafe-001122aabbcc".
        String label = String.format("%s-%s", network.getSSID(), network.bssidStripped);
        tracker.sendEvent(themisCategory, "false_positives", label, eventValue);
    }

    /*
     * Reports the query results for the false positive networks of a non-cached response.
     * Each such network is added with the key "<name>&src=<source>"; nothing is sent
     * when no false positive network is found.
     */
    private void sendFindApAnalytics(OMThemisFindAPResponseEvent event) {
        boolean hasFP = false;
        String result;
        Map<String, String> themisAnalytics = new LinkedHashMap<String,String>();
        String requestString = NetworkEntry.getLogString(event.getNetworkRequestList());

        themisAnalytics.put("req", requestString);
        String themisAnalyticsString = null;
        // Only a 200 response is examined; any other code sets result to "fail", but hasFP stays
        // false, so nothing is sent.
        if (event.getResponseCode() == 200) {
            result = "success";
            for (ThemisApResponse apResponse : event.getScanListResponse()) {
                // Cached responses are skipped, so only freshly queried networks can be reported.
                if (apResponse.getSource() == ThemisApResponse.SourceType.CACHE)
                    continue;

                if (isFalsePositiveNetwork(apResponse.names)) {
                    hasFP = true;
                    String testOutcome = ProbeResult.getResponseJsonString(apResponse.getThemisNetworksResponse());
                    addScanEntry(apResponse.name, testOutcome, apResponse.getSource(), themisAnalytics);
                }
            }
        }
        else {
            result = "fail";
        }

        // hasFP can only be set inside the 200 branch, so an event sent from here always carries
        // result "success".
        if (hasFP) {
            themisAnalytics.put("typ", "themis");
            // dnsquerytime takes the event's sentTime and httpquerytime its receivedTime, each
            // formatted as a decimal integer.
            themisAnalytics.put("dnsquerytime", String.format("%d", event.sentTime));
            themisAnalytics.put("httpquerytime", String.format("%d", event.receivedTime));
            themisAnalyticsString = AnalyticsUtil.getCustomParam(themisAnalytics);
            Logger2.verbose("OM.ThemisAnalyticsHelper", "ThemisAnalyticsData : ", themisAnalyticsString);
            tracker.sendCustomDimensionWithEvent(TrackerConstants.TrackerParam.Extra_Params.index(),
                    themisAnalyticsString, themisCategory, "query_results", result, eventValue);
        }
    }

    private void sendProbeAnalytics(OMThemisProbeEvent event) {
        OMThemisProbeEvent.CompletionType type = event.getCompletionType();
        // Only these three completion types are reported, with the lowercased type name as the
        // last label part; any other type sends nothing.
        switch (type) {
            case SUCCESSFUL:
            case ABORTED:
            case FAILED:
                WifiNetwork network = event.getProbingNetwork();
                String result = type.toString().toLowerCase();
                String label = String.format("%s-%s-%s", network.getSSID(), network.bssidStripped, result);
                tracker.sendEvent(themisCategory, "probe_completion", label, eventValue);
                break;

            default:
        }
    }

    /**
     * Keys are "<name>&src=<source>", so a second response with the same name and source
     * overwrites the first entry.
     */
    private void addScanEntry(String name, String resultJsonString, ThemisApResponse.SourceType src, Map<String,String> responses) {
        String key = String.format("%s&src=%s", name, src.toString());
        responses.put(key, resultJsonString);
    }

    /**
     * Looks up each name in order and stops at the first one the network collection knows. It
     * returns true only when that network's Themis status is known and marks it as a false
     * positive; no match, an empty list or an unknown status gives false. Elements are cast to
     * String, so any other element type throws.
     */
    private boolean isFalsePositiveNetwork(List names) {

        WifiNetwork themisNetwork = null;
        for (Object name : names) {
            themisNetwork = NetworkService.getInstance(context).getNetworkCollection().findNetwork((String) name);
            if (themisNetwork != null)
                break;
        }

        if (themisNetwork != null) {
            if (themisNetwork.isThemisStatusKnown())
                return themisNetwork.isThemisFalsePositiveNetwork();
        }

        return false;
    }


    // This helper function is a singleton
    public static ThemisAnalyticsHelper getInstance(Context context, ClientTracker clientTracker) {
        // Lazily creates the shared helper; later calls keep the first context and tracker and
        // ignore their arguments.
        if (instance == null) {
            instance = new ThemisAnalyticsHelper(context, clientTracker);
        }
        return instance;
    }

    /**
     * Each event goes to at most one sender; other types, and null, are ignored.
     */
    public void handleEvent(OMEvent event) {

        if (event instanceof OMThemisFindAPResponseEvent) {
            sendFindApAnalytics((OMThemisFindAPResponseEvent) event);
        }
        else if (event instanceof OMThemisFalsePositiveResponseEvent) {
            sendFalsePositiveAnalytics((OMThemisFalsePositiveResponseEvent) event);
        }
        else if (event instanceof OMThemisProbeEvent) {
            sendProbeAnalytics((OMThemisProbeEvent) event);
        }
    }
}
