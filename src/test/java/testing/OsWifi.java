/*
 * Simulates the OS side of Wi-Fi for the engine under Robolectric. scan, connect and disconnect
 * change the shadow WifiManager and ConnectivityManager state first, and only then send the
 * matching system broadcasts. That way a receiver that queries the managers sees the new state.
 * connect also waits for the engine to register a network callback and calls onAvailable with a
 * fixed network, and disconnect calls onLost with the same network. battery sends a standalone
 * battery broadcast.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the device's Wi-Fi the way the OS reports it to the engine: scan results
 * (SCAN_RESULTS_AVAILABLE), and an association the OS made itself (connection info, DHCP lease,
 * NETWORK_STATE_CHANGED, SUPPLICANT_STATE_CHANGED, CONNECTIVITY_ACTION, and the Wi-Fi network
 * handed to the engine's transport request). Mobile data stays the host's default active network
 * until a Wi-Fi link is up.
 */
public final class OsWifi {

    /**
     * connect and disconnect both build the Network from this id, so onLost refers to the same
     * network that onAvailable announced.
     */
    private static final int NETWORK_ID = 101;

    private OsWifi() {
    }

    /**
     * Every result gets frequency 2412; level is passed through as the signal strength.
     */
    public static ScanResult ap(String ssid, String bssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        result.frequency = 2412;
        return result;
    }

    /** An open access point. */
    public static ScanResult open(String ssid, String bssid) {
        // "[ESS]" carries no security marker, which is what makes the access point open.
        return ap(ssid, bssid, "[ESS]", -50);
    }

    /** Reports a finished scan with these access points. */
    public static void scan(ScanResult... results) {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission is granted first because Android withholds scan results from apps
        // without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The varargs are copied into a new list; calling scan with no arguments reports a scan
        // that found nothing.
        shadowOf(wifi()).setScanResults(new ArrayList<>(Arrays.asList(results)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /**
     * Reports that the OS associated with ssid/bssid and got a DHCP lease; once the engine asks for
     * the Wi-Fi transport (within 5 s), hands it the Wi-Fi network. The engine then checks the
     * internet (AmIOn stand-in) and reports CONNECTED or a walled network by itself.
     */
    public static void connect(String ssid, String bssid) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Connection info is filled in before any broadcast. A receiver that calls
        // getConnectionInfo then sees the finished association with supplicant state COMPLETED.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.1"));
        shadowOf(info).setRssi(-50);
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi()).setConnectionInfo(info);
        // The lease values are ints as DhcpInfo stores them; leaseDuration is in seconds, so 3600
        // is one hour.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100000a;
        dhcp.gateway = 0xfe00000a;
        dhcp.netmask = 0x00ffffff;
        dhcp.dns1 = 0xfe00000a;
        dhcp.serverAddress = 0xfe00000a;
        dhcp.leaseDuration = 3600;
        shadowOf(wifi()).setDhcpInfo(dhcp);

        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Wi-Fi becomes the active network before the broadcasts are sent, so getActiveNetworkInfo
        // agrees with them.
        shadowOf(connectivity()).setActiveNetworkInfo(networkInfo);
        Intent stateChanged = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        stateChanged.putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo);
        // Only the state-change broadcast carries the NetworkInfo and BSSID extras; the
        // connectivity broadcast carries none.
        stateChanged.putExtra(WifiManager.EXTRA_BSSID, bssid);
        app.sendBroadcast(stateChanged);
        Intent supplicant = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        supplicant.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED);
        app.sendBroadcast(supplicant);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // If no callback is registered within 5 s, no Network is handed over and the method
        // returns without error.
        if (Wait.until(5000, () -> !shadowOf(connectivity()).getNetworkCallbacks().isEmpty())) {
            Network network = ShadowNetwork.newInstance(NETWORK_ID);
            // Copied first so that a callback which unregisters itself inside onAvailable does not
            // change the collection being iterated.
            List<ConnectivityManager.NetworkCallback> callbacks =
                    new ArrayList<>(shadowOf(connectivity()).getNetworkCallbacks());
            for (ConnectivityManager.NetworkCallback callback : callbacks) {
                callback.onAvailable(network);
            }
        }
    }

    /** Reports that the OS dropped the Wi-Fi link; mobile data is the active network again. */
    public static void disconnect() {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        // Network id -1 together with DISCONNECTED marks that there is no current association.
        shadowOf(info).setNetworkId(-1);
        shadowOf(wifi()).setConnectionInfo(info);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // Mobile becomes the active network, while the Wi-Fi NetworkInfo sent in the broadcast
        // reports DISCONNECTED.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
        Network network = ShadowNetwork.newInstance(NETWORK_ID);
        // Unlike connect, there is no wait here. Callbacks present now get onLost, and with none
        // the loop does nothing.
        for (ConnectivityManager.NetworkCallback callback
                : new ArrayList<>(shadowOf(connectivity()).getNetworkCallbacks())) {
            callback.onLost(network);
        }
        // Unlike connect, no BSSID extra is added here.
        Intent stateChanged = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        stateChanged.putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo);
        app.sendBroadcast(stateChanged);
        Intent supplicant = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        supplicant.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED);
        app.sendBroadcast(supplicant);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Reports the battery as the OS does (ACTION_BATTERY_CHANGED). */
    public static void battery(int percent, boolean charging) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // With scale fixed at 100, level reads directly as a percent: 35 gives 35/100.
        intent.putExtra(android.os.BatteryManager.EXTRA_LEVEL, percent);
        intent.putExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(android.os.BatteryManager.EXTRA_STATUS, charging
                ? android.os.BatteryManager.BATTERY_STATUS_CHARGING
                : android.os.BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Plugged is AC when charging and 0 otherwise, which matches the status set above.
        intent.putExtra(android.os.BatteryManager.EXTRA_PLUGGED, charging
                ? android.os.BatteryManager.BATTERY_PLUGGED_AC : 0);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
