/*
 * Robolectric tests that drive the SDK through SolleVel after WifiHost.startActivated. They feed
 * it scans and radio changes through WifiHost, then read the results from listeners, getNetworks,
 * getWiFiState and the saved Wi-Fi configurations. Results arrive asynchronously, so each check
 * polls with Wait.until. Callbacks are recorded in CopyOnWriteArrayLists, which engine threads can
 * add to while the test thread reads them.
 */
package com.fendatro.smartconnect.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.WifiHost.ap;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.Activation;
import testing.Wait;
import testing.WifiHost;

/**
 * Rules of the Wi-Fi API: a secured network without a key is reported as needing one until the
 * key is given through updateNetworkKey; listeners are called on the Handler they registered with,
 * once per update even when registered twice; the radio state reaches the Wi-Fi state listener and
 * getWiFiState; suspend stops the network selection until resume.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiApiRulesTest {

    /**
     * Finds the SSID in the current network list by exact match; null means it is not listed yet,
     * which the tests poll on. With two entries of the same SSID, the first wins.
     */
    private static WifiNetwork listed(WiFiController sdk, String ssid) {
        for (WifiNetwork n : sdk.getNetworks().getNetworkList()) {
            if (n.getSsid().equals(ssid)) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void securedNetworkNeedsTheKeyTheUserGives() throws Exception {
        WifiHost.startActivated();
        final WiFiController sdk = SolleVel.getConnectionManager();
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        final List<Network2> keyWanted = new CopyOnWriteArrayList<>();
        // Every status code is kept, and only WIFI_KEY_REQUIRED also records the network it names.
        sdk.registerConnectionStatusListener((code, error, network, mode, extra, extras) -> {
            statuses.add(code);
            if (code == ConnectionCodes.WIFI_KEY_REQUIRED) {
                keyWanted.add(network);
            }
        });
        WifiHost.scan(ap("HomeNet", "02:00:00:00:31:01", "[WPA2-PSK-CCMP][ESS]", -45, 2412));
        assertTrue(Wait.until(5000, () -> listed(sdk, "HomeNet") != null));

        assertTrue(sdk.connect(listed(sdk, "HomeNet")));
        assertTrue(Wait.until(5000, () -> statuses.contains(ConnectionCodes.WIFI_KEY_REQUIRED)));
        // Asking for the key must not yet save a configuration for the network.
        assertNull(WifiHost.savedConfiguration("HomeNet"));

        // the network that wants a key comes with the status; the user's key goes back with it
        WifiNetwork withKey = (WifiNetwork) keyWanted.get(0);
        assertEquals("HomeNet", withKey.getSsid());
        withKey.setWifiKey("home-secret-9");
        assertTrue(sdk.updateNetworkKey(withKey));
        assertNotNull(WifiHost.savedConfiguration("HomeNet"));
        // Android keeps an ASCII passphrase in WifiConfiguration.preSharedKey wrapped in double
        // quotes, so the key comes back quoted.
        assertEquals("\"home-secret-9\"", WifiHost.savedConfiguration("HomeNet").preSharedKey);

        // Cleared so the last check sees only statuses from the second connect.
        statuses.clear();
        assertTrue(sdk.connect(withKey));
        final int id = WifiHost.savedConfiguration("HomeNet").networkId;
        // Enabling the saved configuration's network id shows the connect went ahead with the
        // stored key.
        assertTrue(Wait.until(5000, () -> WifiHost.lastEnabledNetworkId() == id));
        assertFalse(statuses.contains(ConnectionCodes.WIFI_KEY_REQUIRED));
    }

    @Test
    public void listenersAreCalledOnTheirHandlerOncePerUpdate() throws Exception {
        WifiHost.startActivated();
        ConnectionManager sdk = (ConnectionManager) SolleVel.getConnectionManager();
        HandlerThread first = new HandlerThread("first-listener");
        HandlerThread second = new HandlerThread("second-listener");
        first.start();
        second.start();
        final List<String> calls = new CopyOnWriteArrayList<>();
        ConnectionManager.NetworksListener listener = (list, type) -> {
            // The filter drops other updates, those of another type or other networks, so only the
            // update for this scan is counted.
            if (type == 1 && list.getNetworkList().size() == 1 && list.getNetworkList().get(0).getSsid().equals("ListenerNet")) {
                calls.add(Thread.currentThread().getName());
            }
        };
        sdk.registerNetworksListener(listener, new Handler(first.getLooper()));
        // The same listener object is registered again with a second Handler; the test expects
        // this to move the listener rather than add a copy.
        sdk.registerNetworksListener(listener, new Handler(second.getLooper()));

        WifiHost.scan(ap("ListenerNet", "02:00:00:00:32:01", "[ESS]", -45, 2412));
        assertTrue(Wait.until(5000, () -> !calls.isEmpty()));
        // Waiting on a condition that never holds gives a second call time to arrive before the
        // count is checked.
        Wait.until(500, () -> false);
        assertEquals(1, calls.size());
        // The call ran on the later registration's thread, so the second Handler replaced the
        // first.
        assertEquals("second-listener", calls.get(0));
        first.quit();
        second.quit();
    }

    @Test
    public void radioStateReachesListenerAndQuery() throws Exception {
        WifiHost.startActivated();
        WiFiController sdk = SolleVel.getConnectionManager();
        final List<Integer> states = new CopyOnWriteArrayList<>();
        sdk.registerWifiStateListener(states::add);

        // The test then waits for the first argument's state to reach the listener.
        WifiHost.radio(WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_ENABLED);
        assertTrue(Wait.until(3000, () -> states.contains(WifiManager.WIFI_STATE_DISABLED)));
        // getWiFiState must agree with the listener once the change has been delivered.
        assertEquals(WifiManager.WIFI_STATE_DISABLED, sdk.getWiFiState());

        WifiHost.radio(WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_DISABLED);
        assertTrue(Wait.until(3000, () -> states.contains(WifiManager.WIFI_STATE_ENABLED)));
        assertEquals(WifiManager.WIFI_STATE_ENABLED, sdk.getWiFiState());

        // with the radio back on, a scan is listed again (the engine took the radio change first)
        WifiHost.scan(ap("RadioNet", "02:00:00:00:34:01", "[ESS]", -45, 2412));
        assertTrue(Wait.until(5000, () -> listed(sdk, "RadioNet") != null));
    }

    @Test
    public void suspendStopsNetworkSelectionUntilResume() throws Exception {
        WifiHost.startActivated();
        final List<Integer> reasons = new CopyOnWriteArrayList<>();
        // Subscribes directly on the engine's event bus to read the reason each processed scan led
        // to no connection.
        EventCenter.getInstance().subscribe(OMNetworksProcessedEvent.class, new EventReceiver<OMNetworksProcessedEvent>() {
            @Override
            public void onEvent(OMNetworksProcessedEvent event) {
                reasons.add(event.getNoConnectReason());
            }
        });

        SolleVel.suspend();
        assertTrue(SolleVel.isSuspended());
        WifiHost.scan(ap(Activation.SSID_GIS, "02:00:00:00:33:01", "[ESS]", -45, 2412));
        assertTrue(Wait.until(5000, () -> !reasons.isEmpty()));
        // Only the latest reason is checked; while suspended it must be 15.
        assertEquals(Integer.valueOf(15), reasons.get(reasons.size() - 1));

        SolleVel.resume();
        assertFalse(SolleVel.isSuspended());
        // The pause lets resume's provisioning announcement bring network selection back up before
        // the reasons are cleared and the same scan is sent again.
        Wait.until(1000, () -> false);
        reasons.clear();
        WifiHost.scan(ap(Activation.SSID_GIS, "02:00:00:00:33:01", "[ESS]", -45, 2412));
        assertTrue(Wait.until(5000, () -> !reasons.isEmpty()));
        // The access point is the same as before, so a different reason can come only from the
        // resumed state.
        assertNotEquals(Integer.valueOf(15), reasons.get(reasons.size() - 1));
    }
}
