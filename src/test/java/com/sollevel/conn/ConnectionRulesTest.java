/*
 * Plays broken connection attempts through WifiHost and checks the failure status each one reports
 * and that the engine settles afterwards. start() activates the host, subscribes a receiver to the
 * static progress list while that list is empty, and waits for an idle engine. connect() scans a
 * network, waits until the SDK lists it, clears progress, starts a user connection and returns the
 * saved configuration id. The tests then feed partial supplicant or link sequences and poll
 * reported() for the expected status. The third test does without connect(): the attempt is begun
 * by the OS through the same handshake-drop helper, and the session id must change.
 */
package com.sollevel.conn;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.WifiHost.ap;

import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.os.Looper;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.WiFiController;
import com.fendatro.smartconnect.connection.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.Activation;
import testing.Wait;
import testing.WifiHost;

/**
 * Rules of a connection attempt: no association within the association timeout fails the
 * attempt; a link lost while waiting for an address is an address failure; a link dropped during
 * the key handshake of a secured directory network is a wrong key. Each attempt ends with the
 * engine idle again.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

    /**
     * Static, so every test and every receiver added by start() appends to this one list.
     */
    private static final List<OMConnectionProgressEvent> progress = new CopyOnWriteArrayList<>();

    private static WiFiController start() throws Exception {
        WifiHost.startActivated();
        // A receiver is subscribed only while the list is empty. Each one appends to the same
        // list, so a second receiver would report each event twice.
        if (progress.isEmpty()) {
            EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new EventReceiver<OMConnectionProgressEvent>() {
                @Override
                public void onEvent(OMConnectionProgressEvent event) {
                    progress.add(event);
                }
            });
        }
        // Waiting for a settled engine first keeps an attempt left from before out of this test.
        assertTrue(Wait.until(5000, ConnectionRulesTest::settled));
        return SolleVel.getConnectionManager();
    }

    /** Scans the network and starts a user connection to it; returns the saved configuration id. */
    private static int connect(WiFiController sdk, String ssid, String capabilities, String bssid) {
        WifiHost.scan(ap(ssid, bssid, capabilities, -50, 2412));
        // a secured directory network is picked once its directory record (with the key) is loaded
        assertTrue(Wait.until(5000, () -> listed(sdk, ssid) != null
                && (!capabilities.contains("WPA") || listed(sdk, ssid).getWifiKey() != null)));
        // Cleared only after the network is listed and right before connecting, so reported() sees
        // this attempt's events alone.
        progress.clear();
        assertTrue(sdk.connect(listed(sdk, ssid)));
        // The attempt has begun once the saved configuration is also the last one the OS was told
        // to enable.
        assertTrue(Wait.until(5000, () -> WifiHost.savedConfiguration(ssid) != null
                && WifiHost.lastEnabledNetworkId() == WifiHost.savedConfiguration(ssid).networkId));
        return WifiHost.savedConfiguration(ssid).networkId;
    }

    private static WifiNetwork listed(WiFiController sdk, String ssid) {
        for (WifiNetwork n : sdk.getNetworks().getNetworkList()) {
            if (n.getSsid().equals(ssid)) {
                return n;
            }
        }
        return null;
    }

    /** No Wi-Fi connection or attempt: the machine rests idle (or on mobile data). */
    static boolean settled() {
        // States are told apart by name. Only these two count as having no Wi-Fi attempt.
        String state = ConnectionManager.getInstance(WifiHost.app()).getCurrentState().getName();
        return state.equals("IdleState") || state.equals("MdsConnectedState");
    }

    /**
     * True if any collected event has the given status; false on an empty list.
     */
    private static boolean reported(ConnectionEvent status) {
        for (OMConnectionProgressEvent event : progress) {
            if (event.getStatus() == status) {
                return true;
            }
        }
        return false;
    }

    /** The WPA2 network's access point drops the link during the key handshake: a wrong key. */
    private static void dropDuringKeyHandshake(String bssid, int networkId) {
        // Plays association, then the four-way handshake, then loss. Each 300 ms Wait.until on
        // false always runs its full time, giving the engine a pause to take in each state before
        // the next one.
        WifiHost.associate(Activation.SSID_WPA2, bssid, -50, networkId);
        WifiHost.supplicant(SupplicantState.ASSOCIATING, -1);
        Wait.until(300, () -> false);
        WifiHost.supplicant(SupplicantState.FOUR_WAY_HANDSHAKE, -1);
        Wait.until(300, () -> false);
        WifiHost.dissociate();
        WifiHost.supplicant(SupplicantState.DISCONNECTED, -1);
        assertTrue(Wait.until(5000, () -> reported(ConnectionEvent.WIFI_KEY_INVALID)));
    }

    @Test
    public void noAssociationWithinTheTimeoutFailsTheAttempt() throws Exception {
        WiFiController sdk = start();
        connect(sdk, Activation.SSID_GIS, "[ESS]", "02:00:00:00:41:01");
        // No association ever follows, so moving the looper clock 31 s ahead lets the association
        // timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(Wait.until(5000, () -> reported(ConnectionEvent.ASSOCIATION_FAILED)));
        assertTrue(Wait.until(8000, ConnectionRulesTest::settled));
    }

    @Test
    public void linkLostWhileObtainingAddressIsAnAddressFailure() throws Exception {
        WiFiController sdk = start();
        int id = connect(sdk, Activation.SSID_CG, "[ESS]", "02:00:00:00:42:01");
        // The link reaches address acquisition and is lost only after OBTAINING_IP was reported,
        // which makes it an address failure.
        WifiHost.associate(Activation.SSID_CG, "02:00:00:00:42:01", -50, id);
        WifiHost.link(NetworkInfo.DetailedState.CONNECTING, "02:00:00:00:42:01");
        Wait.until(300, () -> false);
        WifiHost.link(NetworkInfo.DetailedState.OBTAINING_IPADDR, "02:00:00:00:42:01");
        assertTrue(Wait.until(3000, () -> reported(ConnectionEvent.OBTAINING_IP)));
        WifiHost.dissociate();
        WifiHost.link(NetworkInfo.DetailedState.DISCONNECTED, null);
        assertTrue(Wait.until(5000, () -> reported(ConnectionEvent.IP_CONFIG_FAILED)));
        assertTrue(Wait.until(8000, ConnectionRulesTest::settled));
    }

    @Test
    public void osConnectionFailingItsKeyHandshakeGetsASessionOfItsOwn() throws Exception {
        // connect() is not called here, so progress is cleared by hand. The handshake drop on
        // network id 9 is an attempt the app never started.
        start();
        ConnectionManager engine = ConnectionManager.getInstance(WifiHost.app());
        String before = engine.getCurrentSessionId();
        progress.clear();
        dropDuringKeyHandshake("02:00:00:00:44:01", 9);
        assertNotEquals(before, engine.getCurrentSessionId());
        // A final DISCONNECTED link state lets the engine settle.
        WifiHost.link(NetworkInfo.DetailedState.DISCONNECTED, null);
        assertTrue(Wait.until(8000, ConnectionRulesTest::settled));
    }

    @Test
    public void dropDuringKeyHandshakeIsAWrongKey() throws Exception {
        WiFiController sdk = start();
        // The WPA capabilities make connect() also wait for the directory key before connecting.
        int id = connect(sdk, Activation.SSID_WPA2, "[WPA2-PSK-CCMP][ESS]", "02:00:00:00:43:01");
        dropDuringKeyHandshake("02:00:00:00:43:01", id);
        WifiHost.link(NetworkInfo.DetailedState.DISCONNECTED, null);
        assertTrue(Wait.until(8000, ConnectionRulesTest::settled));
    }
}
