/*
 * Checks rules of the network list by recording every networks-listener update in one static list,
 * then searching that list from a mark taken before each action. start() registers the listener
 * only while the list is empty. It then adds a sentinel of type 0, so later calls skip registering
 * again. The list is never cleared, so each test reads mark = updates.size() first and looks only
 * at entries after it. next() waits for an update of a given type after the mark, and yields null
 * if none arrives in time.
 */
package com.sollevel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.WifiHost.ap;

import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.NetworkState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import testing.Activation;
import testing.Wait;
import testing.WifiHost;

/**
 * Rules of the network list: the radio switched off empties it and stops scans from refilling
 * it until the radio is back; a manual-login network of the CM policy stays listed but after the
 * identified ones and never as a managed network; a failed ranking request still identifies the
 * directory networks.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkListRulesTest {

    /**
     * These are the update types the networks listener reports, with the same values
     * NetworkServiceTest uses.
     */
    private static final int SCAN_COMPLETED = 1;
    private static final int ASSESSMENT_UPDATED = 3;

    /**
     * Each entry is {type, NetworkState}. A copy-on-write list lets the listener append while a
     * test is iterating over it.
     */
    private static final List<Object[]> updates = new CopyOnWriteArrayList<>();

    private static StandIns start() throws Exception {
        StandIns standIns = WifiHost.startActivated();
        if (updates.isEmpty()) {
            SolleVel.getConnectionManager().registerNetworksListener((list, type) -> updates.add(new Object[] { type, list }));
            // The sentinel makes the list non-empty, so the listener is registered only once per
            // class even though every test calls start(). Its type 0 never matches a search.
            updates.add(new Object[] { 0, null });
        }
        return standIns;
    }

    /**
     * Wait.until's own result is ignored and the search is run again. The method therefore returns
     * null when no update of that type appeared at or after fromIndex within timeoutMillis.
     */
    private static NetworkState next(int type, int fromIndex, long timeoutMillis) {
        Wait.until(timeoutMillis, () -> find(type, fromIndex) != null);
        return find(type, fromIndex);
    }

    private static NetworkState find(int type, int fromIndex) {
        for (int i = fromIndex; i < updates.size(); i++) {
            // The type is stored boxed as an Integer and unboxed here for the comparison.
            if ((Integer) updates.get(i)[0] == type) {
                return (NetworkState) updates.get(i)[1];
            }
        }
        return null;
    }

    @Test
    public void radioOffEmptiesTheListUntilItIsBackOn() throws Exception {
        start();
        int mark = updates.size();
        WifiHost.scan(ap(Activation.SSID_OPEN, "02:00:00:00:02:01", "[ESS]", -60, 2412),
                ap("Stranger", "02:00:00:00:02:02", "[ESS]", -50, 2412));
        // Two distinct SSIDs give two networks in the scan-completed list.
        assertEquals(2, next(SCAN_COMPLETED, mark, 5000).getNetworkList().size());

        mark = updates.size();
        WifiHost.radio(WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_ENABLED);
        // Switching the radio off must publish an empty scan-completed list, empty the engine's
        // stored list, and report the disabled state.
        assertTrue(next(SCAN_COMPLETED, mark, 5000).getNetworkList().isEmpty());
        assertTrue(SolleVel.getConnectionManager().getNetworks().getNetworkList().isEmpty());
        assertEquals(WifiManager.WIFI_STATE_DISABLED, SolleVel.getConnectionManager().getWiFiState());

        // a late scan result while the radio is off is dropped
        mark = updates.size();
        WifiHost.scan(ap("Stranger", "02:00:00:00:02:02", "[ESS]", -50, 2412));
        // null means no scan-completed update arrived within one second, so the scan was dropped
        // while the radio was off.
        assertNull(next(SCAN_COMPLETED, mark, 1000));

        WifiHost.radio(WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_DISABLED);
        // A 300 ms pause lets the engine take in the enabled state before the next scan arrives.
        Wait.until(300, () -> false);
        mark = updates.size();
        WifiHost.scan(ap("Stranger", "02:00:00:00:02:02", "[ESS]", -50, 2412));
        // Only the new scan's network is listed. Nothing from before the radio went off comes
        // back.
        assertEquals(Arrays.asList("Stranger"), NetworkServiceTest.ssids(next(SCAN_COMPLETED, mark, 5000)));
    }

    @Test
    public void manualLoginNetworkIsListedAfterIdentifiedOnesAndNotManaged() throws Exception {
        StandIns standIns = start();
        // Only the GIS SSID gets a ranking record. SSID_MANUAL has none, even though it is the
        // stronger signal (-40 against -70 dBm).
        standIns.kronos.addNetwork(Activation.SSID_GIS, "GIS", 80, false);
        int mark = updates.size();
        WifiHost.scan(ap(Activation.SSID_MANUAL, "02:00:00:00:03:01", "[ESS]", -40, 2412),
                ap(Activation.SSID_GIS, "02:00:00:00:03:02", "[ESS]", -70, 2412));
        NetworkState ranked = next(ASSESSMENT_UPDATED, mark, 8000);
        // The stronger manual-login network still sorts after the identified one. It is also not
        // reported as a managed network.
        assertEquals(Arrays.asList(Activation.SSID_GIS, Activation.SSID_MANUAL), NetworkServiceTest.ssids(ranked));
        assertFalse(NetworkServiceTest.network(ranked, Activation.SSID_MANUAL).isIpassNetwork());
        assertTrue(NetworkServiceTest.network(ranked, Activation.SSID_GIS).isIpassNetwork());
    }

    @Test
    public void failedRankingRequestStillIdentifiesDirectoryNetworks() throws Exception {
        StandIns standIns = start();
        // The ranking query answers 500. The finally block sets it back to 200, so the failure
        // does not carry past this test.
        standIns.kronos.setApQueryStatus(500);
        try {
            int mark = updates.size();
            WifiHost.scan(ap("Stranger", "02:00:00:00:04:01", "[ESS]", -40, 2412),
                    ap(Activation.SSID_CG, "02:00:00:00:04:02", "[ESS]", -80, 2412));
            NetworkState ranked = next(ASSESSMENT_UPDATED, mark, 8000);
            // Even without a ranking answer, the directory network sorts before the unknown one,
            // although its signal is weaker (-80 against -40 dBm).
            assertEquals(Arrays.asList(Activation.SSID_CG, "Stranger"), NetworkServiceTest.ssids(ranked));
            assertTrue(NetworkServiceTest.network(ranked, Activation.SSID_CG).isIpassNetwork());
        } finally {
            standIns.kronos.setApQueryStatus(200);
        }
    }
}
