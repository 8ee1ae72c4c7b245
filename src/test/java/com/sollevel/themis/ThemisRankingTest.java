package com.sollevel.themis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvalix.spotla.MainActivity;
import com.sollevel.config.ClientSettings;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.network.NetworkService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import testing.Activation;
import testing.OsWifi;
import testing.Wait;

/**
 * The networks a scan finds are ranked by the ranking server (REST; the DNS transport has no
 * native library here, so the client first exchanges a key over HTTP and falls back to REST), the
 * ranks land on the engine's networks and in the cache, and a network seen again is answered from
 * the cache without asking the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemisRankingTest {

    /**
     * The SSID and BSSID are shared by both scans, so the cafe is seen again as the same access
     * point.
     */
    static final String CAFE = "Fixture-Cafe-1";
    static final String CAFE_BSSID = "00:11:22:33:44:01";

    /**
     * Returns null when the SSID is not in the current scan results; the out-of-range step relies
     * on that.
     */
    static WifiNetwork network(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        return NetworkService.getInstance(context).fetchNetwork(ssid, "Open");
    }

    /**
     * True only when the network exists, is defined by the ranking data and got that data from the
     * given source.
     */
    static boolean ranked(String ssid, ThemisApResponse.SourceType source) {
        WifiNetwork network = network(ssid);
        return network != null && network.isThemisDefinedNetwork() && network.getThemisDataSource() == source;
    }

    @Test
    public void scannedNetworksAreRankedByTheServerAndThenFromTheCache() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Activation.activate(standIns);
            standIns.kronos.addNetwork(CAFE, "GIS", 90, false);

            OsWifi.scan(OsWifi.open(CAFE, CAFE_BSSID),
                    OsWifi.ap("Unknown-Net", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -70));
            assertTrue("ranked over REST", Wait.until(10000, () -> ranked(CAFE, ThemisApResponse.SourceType.REST)));

            // Both access points from the one scan must go out in a single query.
            assertEquals(1, standIns.kronos.getApQueries().size());
            JSONObject query = standIns.kronos.getApQueries().get(0);
            assertEquals("android", query.getString("pl"));
            // The profile version is sent as the profile id followed by ".V1".
            assertEquals(Activation.PROFILE_ID + ".V1", query.getString("pv"));
            JSONArray aps = query.getJSONArray("aps");
            assertEquals(2, aps.length());
            for (int i = 0; i < aps.length(); i++) {
                JSONObject ap = aps.getJSONObject(i);
                // The BSSID is sent without colons (00:11:22:33:44:01 becomes 001122334401), and
                // se is 1 for the open network and 0 for the WPA2 one.
                if (ap.getString("s").equals("466978747572652D436166652D31")) { // hex of the SSID
                    assertEquals("001122334401", ap.getJSONArray("b").getString(0));
                    assertEquals("open", 1, ap.getInt("se"));
                } else {
                    assertEquals("556E6B6E6F776E2D4E6574", ap.getString("s"));
                    assertEquals("secured", 0, ap.getInt("se"));
                }
            }
            WifiNetwork cafe = network(CAFE);
            assertEquals(90, cafe.getBestThemisPredictedSuccess());
            assertFalse(cafe.hasEmptyThemisNetworksResponse());
            WifiNetwork unknown = NetworkService.getInstance(RuntimeEnvironment.getApplication())
                    .getOMNetwork("Unknown-Net").getWifiNetworks().get(0);
            assertTrue("an unknown network is ranked, without methods", Wait.until(5000,
                    () -> unknown.isThemisStatusKnown() && unknown.hasEmptyThemisNetworksResponse()
                            && unknown.getThemisDataSource() == ThemisApResponse.SourceType.REST));

            // the key exchange ran over HTTP: both ends derived the same key
            ClientSettings settings = ClientSettings.getInstance(RuntimeEnvironment.getApplication());
            // The key is stored asynchronously after the exchange, so the test polls for up to 10
            // seconds.
            assertTrue("key stored", Wait.until(10000, () -> settings.getThemisKey() != null));
            ThemisKey key = settings.getThemisKey();
            assertNotNull(standIns.kronos.getAgreedKeys().get(key.get_uuid()));
            assertEquals(standIns.kronos.getAgreedKeys().get(key.get_uuid()), key.get_key());

            // out of range, then back: the rank comes from the cache, the server is not asked again
            OsWifi.scan(OsWifi.open("Elsewhere", "00:11:22:33:44:09"));
            // A scan without the cafe must drop it, so fetchNetwork returns null before it comes
            // back.
            assertTrue(Wait.until(5000, () -> network(CAFE) == null));
            OsWifi.scan(OsWifi.open(CAFE, CAFE_BSSID));
            assertTrue("ranked from the cache", Wait.until(10000, () -> ranked(CAFE, ThemisApResponse.SourceType.CACHE)));
            assertEquals(90, network(CAFE).getBestThemisPredictedSuccess());
            // The cafe SSID may appear only once among the queried SSIDs, which shows that the
            // second rank came from the cache.
            assertEquals("asked once", 1, java.util.Collections.frequency(standIns.kronos.getQueriedSsids(), CAFE));
        }
    }
}
