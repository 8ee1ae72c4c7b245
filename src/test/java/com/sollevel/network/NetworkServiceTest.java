/*
 * Checks how one scan becomes the SDK's network list. Three SSIDs get ranking records, then five
 * access points carrying four SSIDs are scanned. The listener keeps only the latest NetworkState
 * for each update type. The test therefore waits first for the scan-completed list, then for the
 * re-sorted assessment list. ssids and network are helpers that NetworkListRulesTest also calls.
 */
package com.sollevel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.WifiHost.ap;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.NetworkState;
import com.fendatro.smartconnect.connection.WifiNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandIns;
import testing.Activation;
import testing.Wait;
import testing.WifiHost;

/**
 * A Wi-Fi scan becomes the engine's network list (NetworkService): one network per SSID,
 * annotated from the profile's directory and the ranking server, sorted, and handed to the SDK's
 * networks listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

    /** NetworksListener update types (SDK ConnectionCodes): scan completed, assessment updated. */
    private static final int SCAN_COMPLETED = 1;
    private static final int ASSESSMENT_UPDATED = 3;

    /**
     * Returns the SSIDs in list order, so comparing two such lists checks the sort order as well
     * as the contents.
     */
    static List<String> ssids(NetworkState state) {
        List<String> ssids = new ArrayList<>();
        for (WifiNetwork n : state.getNetworkList()) {
            ssids.add(n.getSsid());
        }
        return ssids;
    }

    /**
     * Returns the first network with that SSID, or null. Callers use the result directly, so an
     * absent SSID fails the test with a NullPointerException.
     */
    static WifiNetwork network(NetworkState state, String ssid) {
        for (WifiNetwork n : state.getNetworkList()) {
            if (n.getSsid().equals(ssid)) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void scanBecomesOneRankedNetworkPerSsid() throws Exception {
        StandIns standIns = WifiHost.startActivated();
        // Records exist for three of the four scanned SSIDs. "Stranger" has none, so it stays
        // unidentified and is expected last.
        standIns.kronos.addNetwork(Activation.SSID_GIS, "GIS", 90, false);
        standIns.kronos.addNetwork(Activation.SSID_WPA2, "GIS", 40, false);
        standIns.kronos.addNetwork(Activation.SSID_GC, "GC", 20, false);
        // Keyed by update type, so a later update of the same type replaces the earlier one. The
        // map is concurrent because the listener writes to it while the test thread polls it.
        final Map<Integer, NetworkState> updates = new ConcurrentHashMap<>();
        SolleVel.getConnectionManager().registerNetworksListener((list, type) -> updates.put(type, list));

        WifiHost.scan(ap(Activation.SSID_WPA2, "02:00:00:00:01:01", "[WPA2-PSK-CCMP][ESS]", -60, 2437),
                ap("Stranger", "02:00:00:00:01:02", "[WPA2-PSK-CCMP][ESS]", -40, 5180),
                ap(Activation.SSID_GIS, "02:00:00:00:01:03", "[ESS]", -70, 2412),
                ap(Activation.SSID_GC, "02:00:00:00:01:04", "[ESS]", -75, 5200),
                ap(Activation.SSID_GIS, "02:00:00:00:01:05", "[ESS]", -55, 5180));

        assertTrue(Wait.until(5000, () -> updates.containsKey(SCAN_COMPLETED)));
        // Five access points give four networks, because the two SSID_GIS entries merge into one.
        assertEquals(4, updates.get(SCAN_COMPLETED).getNetworkList().size());

        // the ranking answer (directory records, predicted success) re-sorts the list: the GC
        // family first, then identified networks by predicted success, unknown networks last
        assertTrue(Wait.until(8000, () -> updates.containsKey(ASSESSMENT_UPDATED)));
        NetworkState ranked = updates.get(ASSESSMENT_UPDATED);
        // GC comes first even though its value is only 20. GIS (90) then comes before WPA2 (40),
        // and the unrecorded Stranger is last.
        assertEquals(Arrays.asList(Activation.SSID_GC, Activation.SSID_GIS, Activation.SSID_WPA2, "Stranger"),
                ssids(ranked));
        assertTrue(network(ranked, Activation.SSID_GIS).isIpassNetwork());
        assertFalse(network(ranked, "Stranger").isIpassNetwork());
        // The SDK's stored list has the same order as the last assessment update.
        assertEquals(ssids(ranked), ssids(SolleVel.getConnectionManager().getNetworks()));

        // the second access point of an SSID joins the first one's network
        assertEquals(new HashSet<>(Arrays.asList("02:00:00:00:01:03", "02:00:00:00:01:05")),
                new HashSet<>(NetworkService.getInstance(WifiHost.app()).getAssociatedBSSIDs(Activation.SSID_GIS)));
    }
}
