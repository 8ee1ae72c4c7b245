package com.sollevel.themis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvalix.spotla.MainActivity;
import com.sollevel.config.ClientSettings;
import com.sollevel.network.NetworkService;
import com.sollevel.network.WifiScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import standin.StandIns;
import testing.Activation;
import testing.OsWifi;
import testing.Wait;

/**
 * Rules: with a key the client tries DNS first; without the native DNS library that fails and
 * the scan goes to REST once (on mobile data, not roaming). The server's do-not-call seconds hold
 * back the next query: the networks found meanwhile are marked as not ranked (status 100).
 */
@RunWith(RobolectricTestRunner.class)
public class ThemisThrottleTest {

    /**
     * Returns -2 when the SSID has no scan result; otherwise it returns the ranking status of that
     * result's first Wi-Fi network.
     */
    static int rankingStatus(String ssid) {
        WifiScanResult result = NetworkService.getInstance(RuntimeEnvironment.getApplication()).getOMNetwork(ssid);
        return result == null ? -2 : result.getWifiNetworks().get(0).getThemisRankingStatus();
    }

    @Test
    public void dnsFailureFallsBackToOneRestQueryAndDoNotCallHoldsTheNextBack() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Activation.activate(standIns);
            ClientSettings settings = ClientSettings.getInstance(RuntimeEnvironment.getApplication());

            // no key yet: key exchange over HTTP, REST query
            OsWifi.scan(OsWifi.open("Fixture-Cafe-1", "00:11:22:33:44:01"));
            // Both conditions must hold: the key exchange has finished and exactly one query has
            // been made.
            assertTrue(Wait.until(10000, () -> settings.getThemisKey() != null
                    && standIns.kronos.getApQueries().size() == 1));

            // with the key: DNS cannot be built here, REST answers once, with do-not-call 3600 s
            standIns.kronos.setDoNotCallSeconds(3600);
            OsWifi.scan(OsWifi.open("Fixture-Cafe-1", "00:11:22:33:44:01"),
                    OsWifi.open("Fixture-Cafe-2", "00:11:22:33:44:02"));
            assertTrue(Wait.until(10000, () -> rankingStatus("Fixture-Cafe-2") == 50));
            // A fixed 2-second pause, since the condition is never true, before the status is
            // checked again to see that it stayed at 50.
            Wait.until(2000, () -> false);
            assertEquals("still ranked: no second, refused attempt marked it", 50, rankingStatus("Fixture-Cafe-2"));
            assertEquals("one REST query for the new network", 1,
                    Collections.frequency(standIns.kronos.getQueriedSsids(), "Fixture-Cafe-2"));

            // within the do-not-call time a new network is not sent; it is marked as not ranked
            OsWifi.scan(OsWifi.open("Fixture-Cafe-1", "00:11:22:33:44:01"),
                    OsWifi.open("Fixture-Cafe-2", "00:11:22:33:44:02"),
                    OsWifi.open("Fixture-Cafe-3", "00:11:22:33:44:03"));
            // The new network must be marked 100 while it was never part of any query.
            assertTrue(Wait.until(10000, () -> rankingStatus("Fixture-Cafe-3") == 100));
            assertEquals(0, Collections.frequency(standIns.kronos.getQueriedSsids(), "Fixture-Cafe-3"));
        }
    }
}
