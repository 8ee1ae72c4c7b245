/*
 * Starts an activated SDK with the WiFiPOI element switched on and puts the device on the open
 * fixture network. It then broadcasts a geofence ENTRY for a POI network already saved in the
 * WifiManager. The next scan holds both networks, and the test expects the POI's saved id to be
 * enabled and a CONNECTING status in AUTO_CONNECTION mode to name the POI. Statuses are cleared
 * just before the scan, so the index lookup only sees reports that follow it.
 */
package com.fendatro.smartconnect.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.WifiHost.ap;

import android.net.wifi.WifiConfiguration;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.osplugin.location.geofence.GeofenceTransition;
import com.sollevel.osplugin.location.geofence.WifiPoiItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ProvisioningServer;
import testing.Activation;
import testing.Wait;
import testing.WifiHost;

/**
 * With a POI-enabled preference profile, entering the geofence of a saved POI network
 * (OMPoiGeofenceEvent ENTRY, as GeofenceHelper reports it) makes PoiHandler connect to that network
 * at the next scan, away from the Wi-Fi network the device is on.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiPriorityTest {

    private static final String POI = "Corner-Cafe";

    @Test
    public void enteredPoiNetworkIsConnectedFirst() throws Exception {
        // The callback edits the preference profile on the provisioning server, swapping the
        // disabled WiFiPOI element for an enabled one by exact text match.
        WifiHost.startActivated(profile -> profile.put(ProvisioningServer.Kind.Profile, "PreferenceProfiles.xml",
                Activation.preferenceProfilesXml().replace("<WiFiPOI enabled=\"false\"/>", "<WiFiPOI enabled=\"true\"/>")));
        ConnectionManager sdk = (ConnectionManager) SolleVel.getConnectionManager();
        sdk.enableAutoConnect(true);
        final List<int[]> statuses = new CopyOnWriteArrayList<>();
        final List<String> statusNetworks = new CopyOnWriteArrayList<>();
        sdk.registerConnectionStatusListener((code, error, network, mode, extra, extras) -> {
            statuses.add(new int[] { code, mode });
            statusNetworks.add(network instanceof WifiNetwork ? ((WifiNetwork) network).getSsid() : "");
        });

        // the POI network is saved on the device; the OS has joined another network
        WifiConfiguration saved = new WifiConfiguration();
        // WifiConfiguration holds SSIDs in double quotes. The id addNetwork returns is what the
        // final wait compares against.
        saved.SSID = "\"" + POI + "\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int poiId = WifiHost.wifiManager().addNetwork(saved);
        // The last argument is the joined link's network id, as in the other Wi-Fi tests.
        WifiHost.connectLink(Activation.SSID_OPEN, "02:00:00:00:51:01", -50, 51);
        WifiHost.wifiNetworkAvailable();
        // The SDK must report the open network as active before the geofence event, so the later
        // connect is a move away from it.
        assertTrue(Wait.until(8000, () -> sdk.getActiveNetwork() instanceof WifiNetwork
                && Activation.SSID_OPEN.equals(((WifiNetwork) sdk.getActiveNetwork()).getSsid())));

        EventCenter.getInstance().broadcast(new OMPoiGeofenceEvent(GeofenceTransition.ENTRY,
                Collections.singletonList(new WifiPoiItem(POI, false, 3))));
        // Half a second lets the event be taken in before the scan. Statuses from the earlier join
        // are cleared after it.
        Wait.until(500, () -> false);
        statuses.clear();
        statusNetworks.clear();
        // The POI network is weaker than the current one (-65 against -50), so signal strength
        // does not explain the switch.
        WifiHost.scan(ap(Activation.SSID_OPEN, "02:00:00:00:51:01", "[ESS]", -50, 2412),
                ap(POI, "02:00:00:00:51:02", "[ESS]", -65, 2412));

        assertTrue(Wait.until(8000, () -> WifiHost.lastEnabledNetworkId() == poiId));
        assertTrue(Wait.until(3000, () -> statusNetworks.contains(POI)));
        // Takes the first status that names the POI, since reports for other networks may come
        // before it.
        int[] status = statuses.get(statusNetworks.indexOf(POI));
        assertEquals(ConnectionCodes.CONNECTING, status[0]);
        assertEquals(ConnectionCodes.AUTO_CONNECTION, status[1]);
    }
}
