/*
 * Reports Wi-Fi connection events to analytics. handleEvent checks the event type and routes each
 * supported event to one sender. The senders cover visible-network counts, false-positive
 * add/remove actions, captcha networks, manual network changes and preferred-network changes. Each
 * sender pulls fields from its event, formats a label or a custom-parameter string, and calls the
 * shared ClientTracker once. The single instance lives in a static field created by the first
 * getInstance call.
 */
package com.sollevel.analytics.helpers;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.TrackerConstants;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.device.Logger2;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMFalsePositiveActionEvent;
import com.sollevel.events.OMManualNetworkChangeEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMVisibleWifiNetworksEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class ConnectionAnalyticsHelper
{
    private static ConnectionAnalyticsHelper instance;
    /**
     * Lowercased enum name shared by the visible-network, captcha and false-positive events; the
     * manual and preferred network events use categories of their own.
     */
    private String category = TrackerConstants.EventCategory.CONNECTION.toString().toLowerCase();

    /**
     * Fixed value of 1 passed with every tracker event sent from this helper, apart from
     * sendVisibleNetworks, which passes 1L literally.
     */
    private long eventValue = 1;
    private boolean enabled = false;

    private ClientTracker tracker;
    @SuppressWarnings("unused")
    private Context context;

    private ConnectionAnalyticsHelper(Context context, ClientTracker clientTracker) {
        this.context = context;
        this.tracker = clientTracker;
    }
    /**
     * Sends a label of captcha type, SSID and whole elapsed seconds joined by underscores. Integer
     * division truncates, so a 2500 ms wait with type "x" on SSID "cafe" gives "x_cafe_2".
     */
    private void sendCaptchaAnalytics(OMConnectionCaptchaEvent event) {
        String action = event.getCaptchaType();
        long timeElapsed = event.getTimeElapsed();
        String ssid = event.getSsid();
        String timeElapsedInSeconds = Long.toString(timeElapsed / 1000);
        String desc = action + "_" + ssid + "_" + timeElapsedInSeconds;

        Logger2.verbose("OM.ConnectionAnalyticsHelper", "Sending Captcha analytics");
        Logger2.verbose("OM.ConnectionAnalyticsHelper", "action = ", action, " ssid = ", ssid, " time elapsed = ", timeElapsed);
        tracker.sendEvent(category, "captchaNetwork", desc, eventValue);
    }

    /**
     * Collects the network identity and location into an ordered parameter string. It then sends
     * that string as a connection custom dimension together with an add/remove label and the SSID.
     */
    private void sendFalsePositiveAnalytics(OMFalsePositiveActionEvent event) {

        OMFalsePositiveActionEvent.Action action = event.getAction();
        String ssid = event.getSsid();
        String macAddr = event.getMacAddress();
        String profileId = event.getProfileId();
        String latitude = event.getmLat();
        String longitude = event.getmLon();
        String label = "";

        // An action other than ADD or REMOVE leaves the label empty but still sends the event.
        if (action == OMFalsePositiveActionEvent.Action.ADD) {
            label = "false+ve";
        }
        else if (action == OMFalsePositiveActionEvent.Action.REMOVE) {
            label = "false+veRemoved";
        }

        Logger2.verbose("OM.ConnectionAnalyticsHelper", "Sending False positive analytics event");
        Logger2.verbose("OM.ConnectionAnalyticsHelper", "False Positive action = ", action, " ssid = ", ssid, " profileId = ", profileId);
        // LinkedHashMap keeps insertion order, so the parameters reach getCustomParam as ssid,
        // mac, profileId, Lat, Lon.
        Map <String,String>analyticsData = new LinkedHashMap<String,String>();
        analyticsData.put("ssid", ssid);
        analyticsData.put("mac", macAddr);
        analyticsData.put("profileId", profileId);
        analyticsData.put("Lat", latitude);
        analyticsData.put("Lon", longitude);

        String falsePositiveCD = AnalyticsUtil.getCustomParam(analyticsData);
        Logger2.verbose("OM.ConnectionAnalyticsHelper", falsePositiveCD);
        tracker.sendCustomDimensionWithEvent(TrackerConstants.TrackerParam.Connection_Params.index(), falsePositiveCD, category, label, ssid, eventValue);

    }


    /**
     * Sends the manual network list in List.toString form, for example "[a, b]", or "[]" when it
     * is empty; a null list throws here.
     */
    private void sendManualNetworkAnalytics(OMManualNetworkChangeEvent event) {
        List<String> manualNetworks = event.getManualNetworks();
        String manageCategory = TrackerConstants.EventCategory.MANUAL_NETWORK.toString().toLowerCase();
        tracker.sendEvent(manageCategory, "Manual_Network_Change", manualNetworks.toString(), eventValue);
    }

    /**
     * Sends the preferred network list in List.toString form under the favorite-networks category.
     */
    private void sendPreferredNetworksAnalytics(OMPreferredNetworksEvent event) {
        List<String> preferredNetworks = event.getPreferredList();
        Logger2.debug("OM.ConnectionAnalyticsHelper", "Sending favorite networks list : ", preferredNetworks);
        String favoriteCat = TrackerConstants.EventCategory.FAVORITE_NETWORKS.toString().toLowerCase();
        tracker.sendEvent(favoriteCat, "favorite_networks_change", preferredNetworks.toString(), eventValue);
    }

    // This helper function is a singleton
    public static ConnectionAnalyticsHelper getInstance(Context context, ClientTracker clientTracker) {
        // Lazily creates the shared helper; later calls keep the first context and tracker and
        // ignore their arguments.
        if (instance == null) {
            instance = new ConnectionAnalyticsHelper(context, clientTracker);
        }
        return instance;
    }

    /**
     * Each event goes to at most one sender, the first whose type matches in this order; events of
     * other types, and null, are ignored.
     */
    public void handleEvent(OMEvent event) {

        if (event instanceof OMVisibleWifiNetworksEvent) {
            sendVisibleNetworks((OMVisibleWifiNetworksEvent) event);
        }
        else if (event instanceof OMFalsePositiveActionEvent) {
            sendFalsePositiveAnalytics((OMFalsePositiveActionEvent) event);
        }
        else if (event instanceof OMConnectionCaptchaEvent) {
            sendCaptchaAnalytics((OMConnectionCaptchaEvent) event);
        }
        else if (event instanceof OMManualNetworkChangeEvent) {
            sendManualNetworkAnalytics((OMManualNetworkChangeEvent) event);
        }
        else if (event instanceof OMPreferredNetworksEvent) {
            sendPreferredNetworksAnalytics((OMPreferredNetworksEvent) event);
        }
    }

    /**
     * Sending how many networks are visible, and how many of those are identified networks
     *
     * @param event OMVisibleWifiNetworksEvent
     */
    public void sendVisibleNetworks(OMVisibleWifiNetworksEvent event) {
        // Only the identified count is sent; the total list size appears in the log but not in the
        // event.
        List<WifiNetwork> listofAllNetworks = event.getListOfNetworks();

        long identifiedNetworkCount = 0;
        for (WifiNetwork network : listofAllNetworks) {
            if (network.isIpassIdentifiedNetwork())
                identifiedNetworkCount++;
        }
        Logger2.verbose("OM.ConnectionAnalyticsHelper", "Sending Visible networks analytics");
        Logger2.verbose("OM.ConnectionAnalyticsHelper", "Num of networks = ", listofAllNetworks.size(), " Num of Examplenet Networks = ", identifiedNetworkCount);

        // The count becomes the event label, so five visible networks of which two are identified
        // send "2".
        String notArr = String.valueOf(identifiedNetworkCount);
        tracker.sendEvent(category, "visibleiPassNetworks", notArr, 1L);
    }

}
