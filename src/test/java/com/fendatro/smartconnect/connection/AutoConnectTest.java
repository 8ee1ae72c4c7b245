/*
 * Feeds the same three-network scan twice, about 10 s apart, to an activated SDK with auto-connect
 * on. It checks that only the Cafe network gets a saved, enabled configuration and that the first
 * status reported is CONNECTING in AUTO_CONNECTION mode for it. The status listener and the
 * OMNetworksProcessedEvent subscriber run on SDK threads while the test thread polls, so they
 * write into copy-on-write lists. The ranking entries are added to kronos before the first scan.
 */
package com.fendatro.smartconnect.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.WifiHost.ap;

import android.net.wifi.ScanResult;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMNetworksProcessedEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import testing.Activation;
import testing.Wait;
import testing.WifiHost;

/**
 * After activation, scans that keep finding directory networks make the SDK's NetworkProcessor
 * and AutoConnectSelector pick one by themselves (skipping the stronger portal network that may
 * not be auto-connected) and start connecting to it: its configuration is saved and enabled in the
 * WifiManager and the status listener reports an auto connection.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {

    private static final String CAFE = "Fixture-Cafe-7"; // a directory network by its wildcard entry

    @Test
    public void scannedDirectoryNetworkIsPickedAndConnected() throws Exception {
        StandIns standIns = WifiHost.startActivated();
        WiFiController sdk = SolleVel.getConnectionManager();
        sdk.enableAutoConnect(true); // as the app's Home tab does for an active plan
        final List<int[]> statuses = new CopyOnWriteArrayList<>();
        final List<String> statusNetworks = new CopyOnWriteArrayList<>();
        // Records code and mode for each status and, in step, the SSID (empty for a non-Wi-Fi
        // network), so index 0 of both lists is the first report.
        sdk.registerConnectionStatusListener((code, error, network, mode, extra, extras) -> {
            statuses.add(new int[] { code, mode });
            statusNetworks.add(network instanceof WifiNetwork ? ((WifiNetwork) network).getSsid() : "");
        });
        final List<Integer> reasons = new CopyOnWriteArrayList<>();
        EventCenter.getInstance().subscribe(OMNetworksProcessedEvent.class, new EventReceiver<OMNetworksProcessedEvent>() {
            @Override
            public void onEvent(OMNetworksProcessedEvent event) {
                reasons.add(event.getNoConnectReason());
            }
        });

        // the ranking server knows a way into each; CG may not be auto-connected, the Cafe ranks best
        standIns.kronos.addNetwork(Activation.SSID_CG, "CG", 95, false);
        standIns.kronos.addNetwork(Activation.SSID_GIS, "GIS", 60, false);
        standIns.kronos.addNetwork(CAFE, "GIS", 90, false);
        // The signal strengths run against the expected pick. CG is loudest at -40 and the Cafe
        // faintest at -60, so signal alone would not choose the Cafe.
        ScanResult[] scan = { ap(Activation.SSID_CG, "02:00:00:00:41:01", "[ESS]", -40, 2412),
                ap(Activation.SSID_GIS, "02:00:00:00:41:02", "[ESS]", -45, 2412),
                ap(CAFE, "02:00:00:00:41:03", "[ESS]", -60, 2412) };

        // the first scan starts the dwell time; a scan 10 s later finds the networks still there
        WifiHost.scan(scan);
        // The first scan must produce a processed event with reason 0 before the pause starts.
        assertTrue(Wait.until(8000, () -> reasons.contains(0)));
        // A Wait.until whose condition never holds is a plain sleep, here 10.5 s, so the second
        // scan lands after the 10 s mark.
        Wait.until(10500, () -> false);
        WifiHost.scan(scan);

        // Both conditions are required. A saved configuration alone does not show a connect; the
        // last enabled id matching it shows the SDK asked the WifiManager to join that network.
        assertTrue(Wait.until(8000, () -> WifiHost.savedConfiguration(CAFE) != null
                && WifiHost.lastEnabledNetworkId() == WifiHost.savedConfiguration(CAFE).networkId));
        // The second scan must have produced reason -1; the collected reasons go into the failure
        // message.
        assertTrue("reasons " + reasons, reasons.contains(-1));
        // Neither of the other two networks may get a saved configuration.
        assertNull(WifiHost.savedConfiguration(Activation.SSID_CG));
        assertNull(WifiHost.savedConfiguration(Activation.SSID_GIS));
        assertTrue(Wait.until(3000, () -> !statuses.isEmpty() && statuses.get(0)[0] == ConnectionCodes.CONNECTING));
        assertEquals(CAFE, statusNetworks.get(0));
        assertEquals(ConnectionCodes.AUTO_CONNECTION, statuses.get(0)[1]);
    }
}
