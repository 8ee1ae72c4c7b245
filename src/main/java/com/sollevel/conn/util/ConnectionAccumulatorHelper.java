/*
 * Keeps one active "ConnectionInfo" composite accumulator for the connection flow, registers it
 * with the shared AccumulatorManager store, and serializes it when a connection phase ends. A
 * caller gets a fresh accumulator from getAccumulator or installs its own through
 * onConnectingState or onMdsConnectedState. It then fills the accumulator with setConnectionInfo
 * (times, user identity, network details, connect reason) and stamps disconnect times. onIdleState
 * and onMdsExitState write it out. The singleton's activeAccumulator is the shared state, and the
 * disconnect methods dereference it, so an accumulator must be made active before they are called.
 */
package com.sollevel.conn.util;

import android.content.Context;

import com.sollevel.accumulator.AccumulatorManager;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiConnectionInfo;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.UserPreferences;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.SignalUtil;
import com.sollevel.device.StringUtils;
import com.sollevel.device.TimeUtils;
import com.sollevel.l.logging.ConnectionLogger;

import java.util.Locale;

/**
 * This class manages the connection accumulator information.
 */
public class ConnectionAccumulatorHelper
{
    /**
     * Only AMION_RETRY, AMION_DEFERRED and MDS_CONNECTION_REQUEST lead getAccumulator to build an
     * accumulator; the other constants make it return null.
     */
    public enum AccumulatorTrigger {
        INHERITED_CONNECTION,
        CONNECTION_REQUEST,
        AMION_RETRY,
        MDS_CONNECTION_REQUEST,
        AMION_DEFERRED,
    };

    private Context context;
    private AccumulatorManager accumulatorStore;
    private CompositeAccumulator activeAccumulator;

    /**
     * Created on the first getInstance call; later calls return the same object and ignore their
     * context argument.
     */
    private static ConnectionAccumulatorHelper instance = null;

    private ConnectionAccumulatorHelper(Context context)
    {
        accumulatorStore = AccumulatorManager.getInstance();
        this.context = context;
    }

    public static ConnectionAccumulatorHelper getInstance(Context context)
    {
        if (instance == null)
            instance = new ConnectionAccumulatorHelper(context);
        return instance;
    }

    /**
     * For the two AMION triggers, the current accumulator is persisted and a new one becomes
     * active and registered in the store. MDS_CONNECTION_REQUEST gets a new accumulator that is
     * neither active nor registered. INHERITED_CONNECTION and CONNECTION_REQUEST get null.
     */
    public CompositeAccumulator getAccumulator(AccumulatorTrigger trigger)
    {
        ConnectionLogger.info("ConnectionAccumulatorHelper", "Creating accumulator for ", trigger);

        if (trigger == AccumulatorTrigger.AMION_RETRY || trigger == AccumulatorTrigger.AMION_DEFERRED) {
            // Write the previous accumulator before replacing it
            persistAccumulator();
            setActiveAccumulator(new CompositeAccumulator("ConnectionInfo"));
            return activeAccumulator;
        } else if (trigger == AccumulatorTrigger.MDS_CONNECTION_REQUEST) {
            // The caller must pass this to onMdsConnectedState for it to become the active, stored
            // accumulator.
            return new CompositeAccumulator("ConnectionInfo");
        }
        return null;
    }

    public CompositeAccumulator getActiveAccumulator()
    {
        return activeAccumulator;
    }

    public void onConnectingState(CompositeAccumulator ca)
    {
        setActiveAccumulator(ca);
    }

    public void onIdleState()
    {
        persistAccumulator();
    }

    public void onMdsConnectedState(CompositeAccumulator ca)
    {
        setActiveAccumulator(ca);
    }

    public void onMdsExitState()
    {
        persistAccumulator();
    }

    private void persistAccumulator()
    {
        accumulatorStore.serializeAccumulator(context, activeAccumulator);
    }

    /**
     * Keeps the field and the store's "ConnectionInfo" entry pointing at the same object, so
     * leaves added later through either reference end up in one accumulator.
     */
    public void setActiveAccumulator(CompositeAccumulator ca)
    {
        this.activeAccumulator = ca;
        accumulatorStore.replaceAccumulator("ConnectionInfo", activeAccumulator);
    }

    /**
     * Leaves go into the caller's accumulator, not necessarily the active one; preferences are
     * read through the context argument, while the Wi-Fi lookup uses the context held by the
     * singleton.
     */
    public void setConnectionInfo(WifiNetwork network, ConnectionTrigger connectionTrigger,
                                  Context context, CompositeAccumulator ca, String baseSessionId)
    {
        UserPreferences pm = UserPreferences.getInstance(context);
        ClientSettings cs = ClientSettings.getInstance(context);

        String userId = pm.getUserName();
        String domain = pm.getDomain();
        String clientId = cs.getClientID();
        // The domain must be non-null. For example, user name "jdoe" and domain "corp" give
        // "jdoe@corp"; an empty user name with domain "corp" gives "@corp", which is not empty, so
        // the client-id fallback below is skipped.
        if (domain.length() > 0) {
            userId = userId + "@" + domain;
        }

        ca.addLeafAccumulator(new LeafAccumulator("DeviceTime", TimeUtils.getCurrentDeviceTime()));
        ca.addLeafAccumulator(new LeafAccumulator("ConnectionStartTime", TimeUtils.getCurrentTime()));
        ca.addLeafAccumulator(new LeafAccumulator("ConnectionStartMillis",
                Long.toString(System.currentTimeMillis())));

        // OS-initiated connections get no baseSessionId; a null trigger still gets one.
        if (connectionTrigger != ConnectionTrigger.OS_CONN)
            ca.addLeafAccumulator(new LeafAccumulator("baseSessionId", baseSessionId));

        // Example: client id "abc123" becomes userId "cid-abc123".
        if (StringUtils.isNullOrEmpty(userId))
            userId = String.format("cid-%s", clientId);

        ca.addLeafAccumulator(new LeafAccumulator("sdkVersion", CoreUtil.getSDKVersion()));
        ca.addLeafAccumulator(new LeafAccumulator("userId", userId));
        ca.addLeafAccumulator(new LeafAccumulator("clientId", clientId));
        ca.addLeafAccumulator(new LeafAccumulator("timestamp", pm.getClientIDTimestamp()));
        if (connectionTrigger != null) {
            ca.addLeafAccumulator(new LeafAccumulator("Mode", connectionTrigger.toString()));
        }

        CompositeAccumulator networkInfo = new CompositeAccumulator("NetworkInfo");
        WifiConnectionInfo connInfo = ConnectionManager.getInstance(this.context).getWifiConnectionInfo();
        // Locale.ENGLISH keeps lower-casing independent of the device locale; the value is null
        // when there is no connection info or MAC address.
        String clientMacAddress = (connInfo == null || (connInfo.getMacAddress() == null)) ? null :
            connInfo.getMacAddress().toLowerCase(Locale.ENGLISH);
        networkInfo.addLeafAccumulator(new LeafAccumulator("clientMacAddress", clientMacAddress));
        networkInfo.addLeafAccumulator(new LeafAccumulator("directoryId", network.getDirID()));
        networkInfo.addLeafAccumulator(new LeafAccumulator("ssid", network.ssid));
        String bssid = (network.bssid == null) ? null : network.bssid.toLowerCase(Locale.ENGLISH);
        networkInfo.addLeafAccumulator(new LeafAccumulator("accessPointMacAddress", bssid));

        // security mode
        String securityMode = network.isIpassIdentifiedNetwork() ? network.networkRecord.getSecurityMode()
                : WifiNetwork.android2ipassWifiEncryption(network.security);
        // Networks identified by their record report the record's security mode; others have their
        // Android security value converted.
        networkInfo.addLeafAccumulator(new LeafAccumulator("securityMode", securityMode));

        // signalStrength is the raw signalLevel, and signalPercentage is the same value converted
        // by SignalUtil.
        networkInfo.addLeafAccumulator(new LeafAccumulator("signalStrength", String.valueOf(network.signalLevel)));
        networkInfo.addLeafAccumulator(new LeafAccumulator("signalPercentage",
                String.valueOf(SignalUtil.convertWifiDbmToPercentage(network.signalLevel))));

        // Auth details are only added for non-exclusive networks that have a record. For
        // EAP-capable networks, authMethod becomes "8021x" and accessProcedure becomes the EAP
        // protocol; otherwise both equal the record's auth method. Empty values are left out.
        if (network.networkRecord != null && !network.isExclusive()) {
            String authMethod = StringUtils.null2Empty(network.networkRecord.getAuthMethod());
            String accessProcedure = authMethod;
            if (network.supportsEap()) {
                accessProcedure = getEapProtocol(network);
                authMethod = "8021x";
            }

            if (!StringUtils.isNullOrEmpty(authMethod))
                networkInfo.addLeafAccumulator(new LeafAccumulator("authMethod", authMethod));

            if (!StringUtils.isNullOrEmpty(accessProcedure)) {
                networkInfo.addLeafAccumulator(new LeafAccumulator("accessProcedure", accessProcedure));
            }
        }
        // The NetworkInfo child is attached after it is filled, and connectReason is the last leaf
        // added to the parent.
        ca.addAccumulator(networkInfo);
        addConnectReason(connectionTrigger, ca);
    }

    /**
     * Returns an empty string when there is no record or EAP config, so the caller skips
     * accessProcedure.
     */
    private String getEapProtocol(WifiNetwork network)
    {
        return (network.networkRecord == null || network.networkRecord.getEapConfig() == null) ? "" : network.networkRecord.getEapConfig().getProtocol();
    }

    /**
     * OS_CONN adds no connectReason at all; USER_CONN, FORCED_CONN and AUTO_CONN map to "user",
     * "forced" and "auto", and any other value, including null, is recorded as "unknown".
     */
    private void addConnectReason(ConnectionTrigger connectionTrigger, CompositeAccumulator ca)
    {
        String accumConnectReason = "unknown";
        if (connectionTrigger == ConnectionTrigger.OS_CONN) {
            return;
        } else if (connectionTrigger == ConnectionTrigger.USER_CONN) {
            accumConnectReason = "user";
        } else if (connectionTrigger == ConnectionTrigger.FORCED_CONN) {
            accumConnectReason = "forced";
        } else if (connectionTrigger == ConnectionTrigger.AUTO_CONN) {
            accumConnectReason = "auto";
        }

        ca.addLeafAccumulator(new LeafAccumulator("connectReason", accumConnectReason));
    }

    /**
     * If no disconnect start was recorded, the current time is used for the start as well, so both
     * times and the end millis are always present afterwards.
     */
    public void setDisconnectEndTime()
    {
        CompositeAccumulator ca = activeAccumulator;

        if (StringUtils.isNullOrEmpty(ca.getValue("DisconnectStartTime")))
            ca.addLeafAccumulator(new LeafAccumulator("DisconnectStartTime", TimeUtils.getCurrentTime()));
        ca.addLeafAccumulator(new LeafAccumulator("DisconnectEndTime", TimeUtils.getCurrentTime()));
        ca.addLeafAccumulator(new LeafAccumulator("DisconnectEndTimeMillis",
                Long.toString(System.currentTimeMillis())));
    }

    /**
     * Marks the disconnect start on the active accumulator; setDisconnectEndTime fills it in if
     * this was never called.
     */
    public void setDisconnectStartTime()
    {
        activeAccumulator.addLeafAccumulator(new LeafAccumulator("DisconnectStartTime", TimeUtils.getCurrentTime()));
    }
}
