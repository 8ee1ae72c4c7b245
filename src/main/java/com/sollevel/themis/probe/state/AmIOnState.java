/*
 * Checks whether the newly joined Wi-Fi network has open internet access or a captive portal. It
 * fetches the first configured AmIOn URL and compares the reply with that entry's expected
 * content. On entry it records DHCP details, then either sends the request at once or, on Lollipop
 * and later, first asks for the Wi-Fi transport and waits for a transport-available event if that
 * transport is not ready. The HTTP callback picks the next event: a redirect or an unexpected 200
 * body posts StartLoginEvent, and every other outcome posts DisassociateEvent. Timing and trace
 * data go into the state's accumulator throughout.
 */
package com.sollevel.themis.probe.state;

import android.net.Network;
import android.os.Build.VERSION_CODES;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.NetworkTransport;
import com.sollevel.conn.TransportNetwork;
import com.sollevel.conn.event.ConfigEvent;
import com.sollevel.conn.wlan.DhcpInfo2;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.config.ConfigManager;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.TransportType;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.http.HttpCallback;
import com.sollevel.http.HttpRequestClient;
import com.sollevel.http.Request2;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.events.StartLoginEvent;
import com.sollevel.themis.probe.payload.ProbePayload;

import java.net.HttpURLConnection;
import java.util.List;

public class AmIOnState extends State implements HttpCallback {
    private CompositeAccumulator traceAccumulator;
    private HttpRequestClient httpClient;
    private AmIOnEntry amIOnTarget;
    private NetworkTransport transportManager;
    private TransportAvailableListener transportListener;
    /**
     * Stops the request from starting twice. It is reset on each Lollipop-or-later entry and set
     * once the transport is reported available, either by requestNetwork or by the listener.
     */
    private boolean transportAvailable;

    public AmIOnState(StateMachine themisProbe) {
        super("themis.probe.AmIOnState", themisProbe);
    }

    private class TransportAvailableListener extends EventReceiver<OMTransportAvailableEvent> {
        @Override
        public void onEvent(OMTransportAvailableEvent event) {
            // Only the first event that has a transport network starts the request, because
            // transportAvailable is true afterwards. An event with a null transport network is
            // logged and leaves the flag false, so a later event can still start the request.
            if (event != null && !transportAvailable) {
                TransportNetwork transportNetwork = event.getTransportNetwork();

                if (transportNetwork != null) {
                    Network network = transportNetwork.getNetwork();
                    Logger2.i(label, "onAvailable:", network);
                    startAmIOnRequest();
                    transportAvailable = true;
                } else {
                    Logger2.e(label, "invalid active transport");
                }
            }
        }
    }

    private void addTraceStartMillis(CompositeAccumulator traceAccumulator, long startMillis) {
        traceAccumulator.addLeafAccumulator(new LeafAccumulator("traceStartMillis", String
                .valueOf(startMillis)));
    }

    /**
     * The ConfigEvent pairs the probed URL and its expected response text with the actual
     * response, so the login state receives both what was expected and what came back.
     */
    private void postLoginEvent(WifiNetwork probingNetwork, AuthMethod authMethod, HttpResponse2 httpResponse, AmIOnEntry amIOnTarget) {
        ConfigEvent configEvent = new ConfigEvent(amIOnTarget.getUrl(), amIOnTarget.getResponse(), httpResponse);

        StartLoginEvent loginEvent = new StartLoginEvent(probingNetwork, authMethod, httpResponse, configEvent);
        loginEvent.setAccumulator(super.getAccumulator());
        super.postEvent(loginEvent);

    }

    /**
     * Records the HTTP trace before branching. A 200 with a non-empty body that lacks the expected
     * text, or a 301 or 302, goes to login. A 200 whose body contains the expected text, a 200
     * with an empty body, and any other status go to disassociate. Example: a portal answering 302
     * leads straight to StartLoginEvent with that response attached.
     */
    private void handleHttpResponse(Request2 request) {
        int statusCode = httpClient.getStatusCode();
        ProbePayload payload = (ProbePayload) super.getPayload();
        addHttpTrace(request.getRequestUrl(), httpClient.getUserAgent(), httpClient.getResponseData(), statusCode,
                false, true, System.currentTimeMillis(), traceAccumulator);
        WifiNetwork probingNetwork = payload.getProbingNetwork();

        String responseData;

        switch (statusCode) {
            case 200:
                // Check the default content and determine if captive portal is visible
                responseData = httpClient.getResponseData();
                if (!StringUtils.isNullOrEmpty(responseData)) {
                    if (!responseData.contains(amIOnTarget.getResponse())) {
                        postLoginEvent(probingNetwork, payload.getAuthMethod(), httpClient.getHttpResponse(request),
                                amIOnTarget);
                        return;
                    }
                    Logger2.i(label, "Connected to internet");
                }
                break;
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_MOVED_PERM:
                postLoginEvent(probingNetwork, payload.getAuthMethod(), httpClient.getHttpResponse(request), amIOnTarget);
                return;

        }

        // Reached for a 200 whose body matches, a 200 with an empty body, or any status other than
        // 200, 301 and 302. The login branches return before this point.
        postDisassociate();
    }

    /**
     * handleHttpResponse passes proxyDetected as false and isFollowManualRedirect as true. The
     * trace accumulator is attached to the state's accumulator only after all leaves are added.
     */
    private void addHttpTrace(String requestUrl, String userAgent, String responseData, int statusCode,
            boolean proxyDetected, boolean isFollowManualRedirect, long endMillis, CompositeAccumulator accumulator) {
        if (accumulator == null) return;

        accumulator.addLeafAccumulator(new LeafAccumulator("URL", requestUrl));
        accumulator.addLeafAccumulator(new LeafAccumulator("UserAgent", userAgent));
        accumulator.addLeafAccumulator(new LeafAccumulator("ResponseData", responseData));
        accumulator.addLeafAccumulator(new LeafAccumulator("StatusCode", String
                .valueOf(statusCode)));
        accumulator.addLeafAccumulator(new LeafAccumulator("ProxyUsed", String
                .valueOf(proxyDetected)));
        accumulator.addLeafAccumulator(new LeafAccumulator("manualRedirect", String
                .valueOf(isFollowManualRedirect)));
        accumulator.addLeafAccumulator(new LeafAccumulator("traceEndMillis", String
                .valueOf(endMillis)));
        super.addAccumulator(accumulator);
    }

    /**
     * Returns false without touching the accumulator when the Wi-Fi state machine has no DHCP
     * info, and onEnter then disassociates. The client IP is read before that check but recorded
     * only when DHCP info exists, both at top level and as NIC inside the DHCPInfo group.
     */
    private boolean addDhcpInfo() {
        ConnectionManager connMgr = ConnectionManager.getInstance(appContext);

        WifiStateMachine wifiSM = connMgr.getWifiSM();
        String clientIPAddress = wifiSM.getIpAddress();
        DhcpInfo2 dhcpInfo = wifiSM.getDhcpInfo();

        if (dhcpInfo == null) return false;

        String dns1 = dhcpInfo.getDns1();
        String dns2 = dhcpInfo.getDns2();
        String dhcpServer = dhcpInfo.getServerAddress();
        String gateway = dhcpInfo.getGateway();

        CompositeAccumulator accumulator = super.getAccumulator();
        accumulator.addLeafAccumulator(new LeafAccumulator("clientIPAddress", clientIPAddress));
        accumulator.addLeafAccumulator(new LeafAccumulator("dhcpAcquiredMillis", Long
                .toString(System.currentTimeMillis())));

        CompositeAccumulator dhcpInfoAccumulator = new CompositeAccumulator("DHCPInfo");
        dhcpInfoAccumulator.addLeafAccumulator(new LeafAccumulator("NIC", clientIPAddress));
        dhcpInfoAccumulator.addLeafAccumulator(new LeafAccumulator("DNS1", dns1));
        dhcpInfoAccumulator.addLeafAccumulator(new LeafAccumulator("DNS2", dns2));
        dhcpInfoAccumulator.addLeafAccumulator(new LeafAccumulator("DHCP", dhcpServer));
        dhcpInfoAccumulator.addLeafAccumulator(new LeafAccumulator("Gateway", gateway));

        accumulator.addAccumulator(dhcpInfoAccumulator);

        return true;
    }

    /**
     * Each call starts a fresh AmIOnTrace accumulator, which handleHttpResponse later fills and
     * attaches. Only the first AmIOn entry is ever requested.
     */
    private void startAmIOnRequest() {
        super.getAccumulator().addLeafAccumulator(
                new LeafAccumulator("AmIOnStartMillis", Long.toString(System.currentTimeMillis())));
        traceAccumulator = new CompositeAccumulator("AmIOnTrace");
        addTraceStartMillis(traceAccumulator, System.currentTimeMillis());

        List<AmIOnEntry> amIOnList = ConfigManager.getInstance(appContext).getAmIOnList();
        // With an empty list, amIOnTarget keeps its earlier value; if there never was one, the
        // probe disassociates.
        if (amIOnList.size() > 0)
            amIOnTarget = amIOnList.get(0);
        if (amIOnTarget == null) {
            postDisassociate();
            return;
        }

        // Query the AmIOn URL to check for a captive portal
        httpClient = new HttpRequestClient(this, amIOnTarget.getUserAgent());
        httpClient.setAllowHtmlRedirect(true);
        Request2 request = new Request2(1, amIOnTarget.getUrl(), 0, "", 0, false);

        httpClient.sendHttpRequest(request);
    }

    /**
     * The event carries the state's accumulator, so the data recorded so far moves on with it.
     */
    private void postDisassociate() {
        ProbePayload payload = (ProbePayload) super.getPayload();

        DisassociateEvent disassociateEvent = new DisassociateEvent(payload.getProbingNetwork(),
                payload.getAuthMethod(), false);
        disassociateEvent.setAccumulator(super.getAccumulator());
        super.postEvent(disassociateEvent);

    }

    /**
     * The listener reference is kept so that onExit can unsubscribe exactly this instance.
     */
    private void subscribeTransportEvents() {
        transportListener = new TransportAvailableListener();
        EventCenter.getInstance().subscribe(OMTransportAvailableEvent.class, transportListener);
    }

    private void unsubscribeTransportEvents() {
        EventCenter.getInstance().unsubscribe(transportListener);
        transportListener = null;
    }

    /* ------------- inherited methods ------------- */

    @Override
    public void httpInterfaceCallback(Request2 request) {
        handleHttpResponse(request);

    }

    @Override
    public void onEnter() {
        super.onEnter();

        // Without DHCP info the probe gives up at once through postDisassociate.
        boolean result = addDhcpInfo();
        if (result) {
            if (DeviceIdentity.getAndroidSdkVersion() >= VERSION_CODES.LOLLIPOP) {
                // Reset on every entry so that this visit's request can start.
                transportAvailable = false;
                subscribeTransportEvents();
                transportManager = NetworkTransport.getInstance(appContext);
                // When no NetworkTransport instance is returned, the method ends with the listener
                // still subscribed, so only a later transport event can start the request.
                if (transportManager == null)
                    return;
                NetworkTransport.RequestStatus status = transportManager
                        .requestNetwork(TransportType.TRANSPORT_NETWORK_WIFI);
                // If the transport is already available the request starts now, and the flag stops
                // the listener from starting a second one.
                if (status == NetworkTransport.RequestStatus.AVAILABLE) {
                    transportAvailable = true;
                    startAmIOnRequest();
                } else {
                    // the request starts once the Wi-Fi transport becomes available
                    Logger2.i(label, "Request network transport to Wi-Fi");
                }
            } else {
                startAmIOnRequest();
            }
        } else {
            postDisassociate();
        }

    }

    @Override
    public void onExit() {
        // AmIOnEndMillis is recorded on every exit, whether or not the request completed.
        // Unsubscribing is limited to Lollipop and later, matching where onEnter subscribes.
        super.onExit();
        super.getAccumulator().addLeafAccumulator(
                new LeafAccumulator("AmIOnEndMillis", Long.toString(System.currentTimeMillis())));
        if (DeviceIdentity.getAndroidSdkVersion() >= VERSION_CODES.LOLLIPOP) {
            unsubscribeTransportEvents();
        }
    }
}
