/*
 * Walks one user connection through its whole life. It scans an open and a secured network,
 * connects to the open one, brings the OS link up, makes the network available, then disconnects
 * and dissociates. Each step waits for its code in the listener's status list, which the SDK fills
 * in report order alongside the SSID list. The final idle check uses
 * com.sollevel.conn.ConnectionManager, a different class from the ConnectionManager of this
 * package used in the disconnect cast.
 */
package com.fendatro.smartconnect.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testing.WifiHost.ap;

import android.net.NetworkInfo;

import com.fendatro.smartconnect.SolleVel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.Activation;
import testing.Wait;
import testing.WifiHost;

/**
 * The SDK's Wi-Fi API (SolleVel.getConnectionManager()) lists the scanned networks, connects
 * to the one the user picks (its configuration saved and enabled in the WifiManager), reports the
 * progress to the connection status listener up to a working internet connection, and disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiApiTest {

    /**
     * True if any status so far has the code, whatever its position or mode. Other codes may come
     * between the steps, so order is not checked.
     */
    private static boolean reported(List<int[]> statuses, int code) {
        for (int[] status : statuses) {
            if (status[0] == code) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectToPickedNetworkThenDisconnect() throws Exception {
        WifiHost.startActivated();
        final WiFiController sdk = SolleVel.getConnectionManager();
        final List<int[]> statuses = new CopyOnWriteArrayList<>();
        final List<String> statusNetworks = new CopyOnWriteArrayList<>();
        sdk.registerConnectionStatusListener((code, error, network, mode, extra, extras) -> {
            statuses.add(new int[] { code, mode });
            statusNetworks.add(network instanceof WifiNetwork ? ((WifiNetwork) network).getSsid() : "");
        });

        WifiHost.scan(ap(Activation.SSID_OPEN, "02:00:00:00:11:01", "[ESS]", -50, 2412),
                ap("Stranger", "02:00:00:00:11:02", "[WPA2-PSK-CCMP][ESS]", -45, 2412));
        // Both scanned networks, the secured one included, must be listed before the pick.
        assertTrue(Wait.until(5000, () -> sdk.getNetworks().getNetworkList().size() == 2));
        WifiNetwork picked = null;
        for (WifiNetwork n : sdk.getNetworks().getNetworkList()) {
            if (n.getSsid().equals(Activation.SSID_OPEN)) {
                picked = n;
            }
        }

        assertTrue(sdk.connect(picked));
        assertTrue(Wait.until(5000, () -> WifiHost.savedConfiguration(Activation.SSID_OPEN) != null
                && WifiHost.lastEnabledNetworkId() == WifiHost.savedConfiguration(Activation.SSID_OPEN).networkId));
        assertTrue(Wait.until(3000, () -> reported(statuses, ConnectionCodes.CONNECTING)));
        // Index 0 is the first report. It must name the picked network and carry USER_CONNECTION,
        // where selector-driven connects carry AUTO_CONNECTION.
        assertEquals(Activation.SSID_OPEN, statusNetworks.get(0));
        assertEquals(ConnectionCodes.USER_CONNECTION, statuses.get(0)[1]);

        // the OS associates, hands out an address and the network; the internet check passes
        WifiHost.connectLink(Activation.SSID_OPEN, "02:00:00:00:11:01", -50,
                WifiHost.savedConfiguration(Activation.SSID_OPEN).networkId);
        assertTrue(Wait.until(3000, () -> reported(statuses, ConnectionCodes.OBTAINED_IP)));
        // CONNECTION_SUCCESS may only follow once the network is available, and the test allows up
        // to 8 s for it.
        WifiHost.wifiNetworkAvailable();
        assertTrue(Wait.until(8000, () -> reported(statuses, ConnectionCodes.CONNECTION_SUCCESS)));
        ConnectionStatus state = sdk.getConnectionState();
        assertEquals(ConnectionCodes.CONNECTION_SUCCESS, state.getConnectionStatusCode());
        assertEquals(Activation.SSID_OPEN, ((WifiNetwork) state.getActiveNetwork()).getSsid());

        ((ConnectionManager) sdk).disconnect(false, null);
        assertTrue(Wait.until(5000, () -> reported(statuses, ConnectionCodes.DISCONNECTING)));
        // The OS then drops the association and reports DISCONNECTED. The test expects the SDK to
        // turn that into DISCONNECTED_UNABLE_AUTHENTICATE.
        WifiHost.dissociate();
        WifiHost.link(NetworkInfo.DetailedState.DISCONNECTED, null);
        assertTrue(Wait.until(8000, () -> reported(statuses, ConnectionCodes.DISCONNECTED_UNABLE_AUTHENTICATE)));
        assertNotNull(sdk.getConnectionState());
        // The lower-level manager must become idle within 3 s once the disconnect has been
        // handled.
        assertTrue(Wait.until(3000, () -> com.sollevel.conn.ConnectionManager.getInstance(WifiHost.app()).isIdle()));
    }
}
