/*
 * Each helper first stores state in the host's WifiManager or ConnectivityManager, then announces
 * it. osDelivers() decides between an OS broadcast and the matching engine event put on
 * EventCenter. The managers are looked up through app(), so they are the ones the program holds.
 * startActivated fills the two static fields once, and every later call reuses them. Tests call it
 * first, then drive scan, radio, associate, link and supplicant in the order the OS would.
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

import com.fendatro.smartconnect.SolleVel;
import com.norvalix.spotla.MainActivity;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;
import com.sollevel.credentials.LinkState;
import com.sollevel.credentials.NetworkState;
import com.sollevel.credentials.SupplicantState2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import standin.ProvisioningServer;
import standin.StandIns;

/**
 * Plays the device's Wi-Fi for the engine the way the OS does, through the host's own managers
 * (Robolectric's WifiManager and ConnectivityManager, the instances the program holds): scan
 * results with SCAN_RESULTS_AVAILABLE, the radio with WIFI_STATE_CHANGED, an association with its
 * connection info and NETWORK_STATE_CHANGED / SUPPLICANT_STATE_CHANGED, and the Wi-Fi network
 * handed to the engine's network requests. It starts the program (MainActivity) and activates it
 * through testing.Activation, once per test JVM.
 *
 * Robolectric drops the receivers a program registered with the OS when a test method ends, while
 * the engine lives on in the JVM. So the OS broadcasts reach the program only in the test method
 * that started it; in the later methods of a class the same events go to the engine's event bus
 * as its OS receivers (com.sollevel.osplugin) would have put them there.
 */
public final class WifiHost {

    /**
     * These are set on the first startActivated and never reset, so a non-null standIns makes
     * every later call skip setup. main() returns null before that first call.
     */
    private static StandIns standIns;
    private static ActivityController<MainActivity> main;

    private WifiHost() {
    }

    /** Starts the program with location permission and Wi-Fi on, activated with the fixture profile. */
    public static StandIns startActivated() throws Exception {
        return startActivated(null);
    }

    /**
     * As {@link #startActivated()}; the first call hands the provisioning server's profile to
     * {@code profileChanges} before activating, so a test class can add or replace profile files.
     * The fixture user is authorized, so going online does not deactivate the SDK.
     */
    public static StandIns startActivated(Consumer<ProvisioningServer.Profile> profileChanges) throws Exception {
        // Granted on every call, outside the once-only block, so each test method's application
        // has the location permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (standIns == null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            // Wi-Fi is set to read as enabled before the activity is built, so the program's first
            // look at the radio finds it on.
            shadowOf(wifiManager()).setWifiState(WifiManager.WIFI_STATE_ENABLED);
            standIns = StandIns.start();
            // setup() takes the launcher activity through create, start and resume before the
            // profile is installed and activation begins.
            main = Robolectric.buildActivity(MainActivity.class).setup();
            ProvisioningServer.Profile profile = Activation.install(standIns);
            // The profile is edited after install and before authorize and activate, so activation
            // runs with the changed profile.
            if (profileChanges != null) {
                profileChanges.accept(profile);
            }
            standIns.provisioning.authorize(Activation.USER + "@" + Activation.DOMAIN);
            Activation.activate(standIns);
            // Runs the main looper for about 500 ms so that the work activation queued is handled
            // before the first test acts. The false result is ignored.
            Wait.until(500, () -> false);
        }
        return standIns;
    }

    /** The program's launcher activity, as startActivated brought it up. */
    public static ActivityController<MainActivity> main() {
        return main;
    }

    /** The program's context (the application the test that started it was given). */
    public static Context app() {
        // Any exception from SolleVel.getApplicationContext falls back to the application
        // Robolectric made for the current test.
        try {
            return SolleVel.getApplicationContext();
        } catch (Exception notStarted) {
            return RuntimeEnvironment.getApplication();
        }
    }

    /** True while the OS still delivers broadcasts to the program (see the class comment). */
    public static boolean osDelivers() {
        // This compares references. The program's context is the current application only in the
        // test method that started it. Later methods get a new application from Robolectric, so
        // this gives false there.
        return app() == RuntimeEnvironment.getApplication();
    }

    public static WifiManager wifiManager() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    public static ConnectivityManager connectivityManager() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** One access point as a scan reports it (capabilities as the OS writes them, e.g. "[ESS]"). */
    public static ScanResult ap(String ssid, String bssid, String capabilities, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        result.frequency = frequency;
        return result;
    }

    /** A scan finishes with these results. */
    public static void scan(ScanResult... results) {
        // Copies the varargs into an ArrayList of its own, which both the shadow and the event
        // receive.
        List<ScanResult> list = new ArrayList<>(Arrays.asList(results));
        // The results are stored before the announcement, so a receiver that calls getScanResults
        // on the broadcast finds them.
        shadowOf(wifiManager()).setScanResults(list);
        if (osDelivers()) {
            app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } else {
            EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(list));
        }
    }

    /** The radio changes state (WifiManager.WIFI_STATE_*). */
    public static void radio(int state, int previous) {
        // The state is stored first, so getWifiState() already reports it when the change is
        // announced.
        shadowOf(wifiManager()).setWifiState(state);
        if (osDelivers()) {
            Intent intent = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intent.putExtra(WifiManager.EXTRA_WIFI_STATE, state);
            intent.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous);
            app().sendBroadcast(intent);
        } else {
            EventCenter.getInstance().broadcast(new OMWiFiStateChangeEvent(state, previous));
        }
    }

    /**
     * The device is associated (or associating) with this access point under the saved
     * configuration networkId; DHCP has handed out 192.168.1.23.
     */
    public static void associate(String ssid, String bssid, int rssi, int networkId) {
        // A fresh WifiInfo replaces the whole connection info, so nothing from an earlier
        // association carries over.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setNetworkId(networkId);
        // Frequency 2412 and link speed 54 are the same for every association. Only SSID, BSSID,
        // RSSI and network id come from the caller.
        shadowOf(info).setFrequency(2412);
        shadowOf(info).setLinkSpeed(54);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // Nothing is announced here. Callers follow with link() or supplicant(), as connectLink
        // does.
        shadowOf(wifiManager()).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x1701a8c0;
        dhcp.gateway = 0x0101a8c0;
        dhcp.dns1 = 0x0101a8c0;
        dhcp.serverAddress = 0x0101a8c0;
        dhcp.leaseDuration = 3600;
        shadowOf(wifiManager()).setDhcpInfo(dhcp);
    }

    /** The device is no longer associated with anything. */
    public static void dissociate() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(-1);
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(wifiManager()).setConnectionInfo(info);
        // The stored DHCP info becomes null rather than keeping the old address.
        shadowOf(wifiManager()).setDhcpInfo(null);
    }

    /** The Wi-Fi link reaches this detailed state (NETWORK_STATE_CHANGED). */
    public static void link(NetworkInfo.DetailedState detailed, String bssid) {
        NetworkInfo.State state;
        // Detailed states are folded into the coarse state. For example, OBTAINING_IPADDR and
        // AUTHENTICATING fall to the default and give CONNECTING, while SCANNING and FAILED give
        // DISCONNECTED.
        switch (detailed) {
            case CONNECTED:
                state = NetworkInfo.State.CONNECTED;
                break;
            case DISCONNECTING:
                state = NetworkInfo.State.DISCONNECTING;
                break;
            case DISCONNECTED:
            case FAILED:
            case IDLE:
            case SCANNING:
                state = NetworkInfo.State.DISCONNECTED;
                break;
            default:
                state = NetworkInfo.State.CONNECTING;
        }
        if (osDelivers()) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
            Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
            // The BSSID extra is left off when the bssid is null, so a receiver reading it gets
            // null either way.
            if (bssid != null) {
                intent.putExtra(WifiManager.EXTRA_BSSID, bssid);
            }
            app().sendBroadcast(intent);
        } else {
            // The engine's link states are LINK_ plus the detailed name, so CONNECTED gives
            // LINK_CONNECTED. VERIFYING_POOR_LINK is the one exception and maps to a constant of
            // its own name. NetworkState is looked up by the coarse name, so valueOf throws
            // IllegalArgumentException for any name the engine's enums lack.
            LinkState linkState = detailed == NetworkInfo.DetailedState.VERIFYING_POOR_LINK
                    ? LinkState.VERIFYING_POOR_LINK : LinkState.valueOf("LINK_" + detailed.name());
            EventCenter.getInstance().broadcast(new OMWiFiNetworkChangedEvent(bssid,
                    NetworkState.valueOf(state.name()), linkState));
        }
    }

    /** The supplicant reaches this state (SUPPLICANT_STATE_CHANGED); error -1 means none. */
    public static void supplicant(SupplicantState state, int error) {
        if (osDelivers()) {
            Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            // SupplicantState is an enum that is both Parcelable and Serializable, so without this
            // cast the putExtra call would be ambiguous and would not compile.
            intent.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
            if (error != -1) {
                intent.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, error);
            }
            app().sendBroadcast(intent);
        } else {
            // On the bus the error is passed as given, -1 included. SupplicantState2 is looked up
            // by the platform state's name.
            EventCenter.getInstance().broadcast(new OMWiFiSupplicantStateEvent(error, SupplicantState2.valueOf(state.name())));
        }
    }

    /**
     * An association runs to the end as the OS reports it: connecting, obtaining an address,
     * connected; the main looper runs between the steps.
     */
    public static void connectLink(String ssid, String bssid, int rssi, int networkId) {
        // The connection info is stored before the first link event, so a receiver reading
        // getConnectionInfo on CONNECTING already sees the new network.
        associate(ssid, bssid, rssi, networkId);
        link(NetworkInfo.DetailedState.CONNECTING, bssid);
        // Each 300 ms wait lets the program handle one step before the next is sent. No supplicant
        // event or network callback is produced here.
        Wait.until(300, () -> false);
        link(NetworkInfo.DetailedState.OBTAINING_IPADDR, bssid);
        Wait.until(300, () -> false);
        link(NetworkInfo.DetailedState.CONNECTED, bssid);
        Wait.until(300, () -> false);
    }

    /**
     * Wi-Fi becomes the connected network in the ConnectivityManager, and the callbacks of the
     * network requests made so far are told it is available, as the OS does once the link is up.
     */
    public static void wifiNetworkAvailable() {
        ConnectivityManager cm = connectivityManager();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Network network = null;
        // If several networks have Wi-Fi type, the last one wins. If none does, network stays
        // null.
        for (Network n : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(n);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                network = n;
            }
        }
        // The connected Wi-Fi info is stored before any callback runs, so a callback that calls
        // getActiveNetworkInfo already sees it.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).addNetwork(network, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The loop runs over a copy, so a callback that registers or unregisters inside
        // onAvailable leaves it intact. Every registered callback is called on this thread,
        // whatever request it was made for.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(network);
        }
    }

    /** The last configuration the engine enabled in the WifiManager (its network id), -1 if none. */
    public static int lastEnabledNetworkId() {
        android.util.Pair<Integer, Boolean> last = shadowOf(wifiManager()).getLastEnabledNetwork();
        // Only the id is returned. The pair's Boolean is dropped, and a null pair gives -1.
        return last == null ? -1 : last.first;
    }

    /** The saved configuration for this SSID in the WifiManager, null if there is none. */
    public static android.net.wifi.WifiConfiguration savedConfiguration(String ssid) {
        List<android.net.wifi.WifiConfiguration> configs = wifiManager().getConfiguredNetworks();
        if (configs != null) {
            for (android.net.wifi.WifiConfiguration config : configs) {
                // Saved SSIDs are wrapped in double quotes, so the argument Home matches a
                // configuration whose SSID is "Home" with its quotes. The first match wins.
                if (("\"" + ssid + "\"").equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }
}
