/*
 * Lazily created singleton around the system WifiManager that starts scans, toggles Wi-Fi, reads
 * scan results and saved configurations, and decides whether Wi-Fi is fully connected. The
 * constructor subscribes a screen listener and a connectivity listener to the event bus, and both
 * start an internet test when Wi-Fi looks usable. Tests go through testInternetIfNeeded, which the
 * static lastTestTime throttles to at most one per 15 seconds. The static callback turns each
 * Wi-Fi test result into an online or disconnected connectivity event broadcast on the main
 * thread. Each listener unsubscribes itself the first time it sees the app-activated setting as
 * anything but 0.
 */
package com.sollevel.conn.wlan;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sollevel.conn.amion.AmIOnTester;
import com.sollevel.config.ClientSettings;
import com.sollevel.credentials.ConnectivityState;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.permissions.PermissionChecker;
import com.sollevel.receivers.EventReceiver;

import java.util.ArrayList;
import java.util.List;

public class WifiUtil
{
    /**
     * Throttle window for testInternetIfNeeded: with the last test at 0 ms, a call at 15000 ms is
     * skipped (15000 is not greater than 15000) and a call at 15001 ms runs.
     */
    private static final long MIN_TEST_TIME_MS = 15000;
    private static String LOG_TAG = "OM.WifiUtil";
    private Context context;
    private WifiManager wifiManager;
    private static WifiUtil instance;
    private AmIOnTester connectionTester;
    private ConnectionTestCallback testCallback;
    /**
     * Zero means any real clock time passes the throttle, so the first check always tests;
     * ConnectivityListener sets it back to zero to force a test.
     */
    private static long lastTestTime = 0L;

    private WifiUtil(Context context)
    {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        EventCenter.getInstance().subscribe(OMScreenEvent.class, new ScreenStateListener());
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, new ConnectivityListener());

        this.connectionTester = new AmIOnTester();
        this.testCallback = new ConnectionTestCallback();

        // The result is discarded; the call only matters because, when Wi-Fi is already connected,
        // it starts the first internet test.
        isConnected();
    }

    private void testInternetIfNeeded()
    {
        long now = System.currentTimeMillis();
        // The timestamp is stored before the test starts, so any call made in the next 15 seconds
        // is skipped even while this test is still running.
        if (now - lastTestTime > MIN_TEST_TIME_MS)
        {
            lastTestTime = System.currentTimeMillis();
            connectionTester.registerCallback(testCallback);
            ConnectionLogger.i(LOG_TAG, "testing internet");
            // test type 2 is the Wi-Fi test
            connectionTester.testConnection(this.context, 2);
        }
    }

    private boolean isAppActivated()
    {
        // The app counts as activated only when the stored activated state equals 0.
        return ClientSettings.getInstance(context).getAppActivatedState() == 0;
    }

    public static WifiUtil getInstance(Context context)
    {
        // No locking here, and the context from the first call is kept for the singleton's whole
        // lifetime; later contexts are ignored.
        if (instance == null)
            instance = new WifiUtil(context);
        return instance;
    }

    boolean startScanInternal()
    {
        try
        {
            // Any exception from the scan request gives false, the same result as a refused scan.
            return wifiManager.startScan();
        }
        catch (Exception e)
        {
            ConnectionLogger.e(LOG_TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Enables or disables Wi-Fi
     * @param enable true to enable Wi-Fi, false to disable it
     * @return true if the operation succeeds, else false.
     */
    public boolean enableWiFi(boolean enable)
    {
        boolean result = wifiManager.setWifiEnabled(enable);
        ConnectionLogger.i(LOG_TAG, String.format("%s Wi-Fi returned: %s", (enable) ? "Enable" : "Disable", (result ? "success" : "failed - maybe in same state")));
        return result;
    }

    /**
     * Get the ScanResults, or an empty list without location permission.
     *
     * @return
     */
    public  List<ScanResult> getScanResult()
    {
        // Without location permission, or when the read throws SecurityException, the caller gets
        // a new empty list instead.
        if (PermissionChecker.getInstance(context).hasLocationPermission())
        {
            try
            {
                return wifiManager.getScanResults();
            }
            catch (SecurityException e)
            {
                ConnectionLogger.e(LOG_TAG, e.getMessage());
            }
        }
        return new ArrayList<ScanResult>();
    }

    /**
     * return the current wifiStatus
     */
    public int getWifiState()
    {
        return wifiManager.getWifiState();
    }

    /**
     * Returns true if network configuration exists false otherwise
     *
     * @param wifiNetwork
     * @return
     */
    public boolean isConfigurationExists(WifiNetwork wifiNetwork)
    {
        if (wifiNetwork == null || StringUtils.isNullOrEmpty(wifiNetwork.ssid))
            return false;

        // A null list of saved networks is treated as no match.
        List<WifiConfiguration> configuredAPs = wifiManager.getConfiguredNetworks();
        if (configuredAPs == null)
            return false;

        String configSsid;
        boolean isFound = false;
        for (WifiConfiguration config : configuredAPs)
        {
            // Saved SSIDs are compared with their quotes stripped, while the network's ssid is
            // compared as it is.
            configSsid = WifiNetwork.stripSsidQuotes(config.SSID);
            if (configSsid.equals(wifiNetwork.ssid))
            {
                ConnectionLogger.i(LOG_TAG, "configuration found: ", configSsid);
                isFound = true;
                break;
            }
        }
        return isFound;
    }

    public boolean isConnected()
    {
        return isConnected(null);
    }

    /**
     * Determines if Client is fully connected
     *
     * @return
     */
    public boolean isConnected(String ssid)
    {
        WifiInfo pendingInfo;
        String pendingSsid;
        boolean isConnected = false;

        // skip all checking if wifi is disabled
        if (!wifiManager.isWifiEnabled())
            return isConnected;

        pendingInfo = wifiManager.getConnectionInfo();
        // With no ssid argument, pendingSsid becomes the connection's own SSID, so the equality
        // test always passes and only the IP address and supplicant state decide the result; a
        // given ssid must equal the string that WifiInfo.getSSID returns.
        pendingSsid = (ssid != null || pendingInfo == null)
                ? ssid : pendingInfo.getSSID();

        // An IP address of 0 means none is assigned yet; both ASSOCIATED and COMPLETED supplicant
        // states count as connected.
        if ((pendingInfo != null) &&
                (pendingInfo.getSSID() != null) &&
                (pendingInfo.getSSID().length() > 0) &&
                (pendingInfo.getSSID().equals(pendingSsid)) &&
                (pendingInfo.getIpAddress() != 0) &&
                (pendingInfo.getSupplicantState() == SupplicantState.ASSOCIATED ||
                pendingInfo.getSupplicantState() == SupplicantState.COMPLETED))
            isConnected = true;

        if(isConnected)
        {
            testInternetIfNeeded();
        }
        return isConnected;
    }

    public boolean isWifiEnabled()
    {
        return wifiManager.isWifiEnabled();
    }

    private class ConnectivityListener extends EventReceiver<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent omEvent)
        {
            if(!isAppActivated())
            {
                EventCenter.getInstance().unsubscribe(this);
                return;
            }

            if(omEvent != null)
            {
                String networkType = omEvent.getNetworkType();
                // Only events whose network type is exactly "wifi" are handled; compareTo
                // returning 0 means the two strings are equal.
                if(networkType != null && networkType.compareTo("wifi") == 0)
                {
                    // Only the CONNECTED state forces a test; events carrying ONLINE or
                    // DISCONNECTED fall through without one.
                    if(omEvent.getConnectionState() == ConnectivityState.CONNECTED)
                    {
                        // force test
                        lastTestTime = 0;
                        testInternetIfNeeded();
                    }
                }
            }
        }
    }
    private class ScreenStateListener extends EventReceiver<OMScreenEvent>
    {
        @Override
        public void onEvent(OMScreenEvent event)
        {
            if(!isAppActivated())
            {
                EventCenter.getInstance().unsubscribe(this);
                return;
            }

            if (event != null && event.isScreenOn() && isConnected())
            {
                testInternetIfNeeded();
            }
        }
    }

    /**
     * This class is static, so it holds no reference to the WifiUtil instance and relies only on
     * the event bus.
     */
    private static class ConnectionTestCallback implements AmIOnTester.Listener
    {
        @Override
        public void onTestAmIOnCallback(AmIOnTester.ConnectionState result, int type)
        {
            // test type 2 is the Wi-Fi test
            if(type == 2)
            {
                OMConnectivityEvent event;
                // Any result other than CONNECTED is reported as DISCONNECTED.
                if(result == AmIOnTester.ConnectionState.CONNECTED)
                    event = new OMConnectivityEvent(ConnectivityState.ONLINE, "wifi");
                else
                    event = new OMConnectivityEvent(ConnectivityState.DISCONNECTED, "wifi");

                // This event carries ONLINE or DISCONNECTED, never CONNECTED, so when it reaches
                // ConnectivityListener it does not force another test.
                EventCenter.getInstance().broadcastOnMainThread(event);
            }
        }
    }
}
