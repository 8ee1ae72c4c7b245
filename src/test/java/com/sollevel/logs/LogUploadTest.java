package com.sollevel.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.WifiHost.ap;

import android.net.NetworkInfo;
import android.os.Looper;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.WiFiController;
import com.fendatro.smartconnect.connection.WifiNetwork;
import com.sollevel.config.ClientSettings;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.device.CoreUtil;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.receivers.EventReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LogServiceServer;
import standin.StandIns;
import testing.Activation;
import testing.OsWifi;
import testing.Wait;
import testing.WifiHost;

/**
 * E9 JSON logs: a user connection to a directory network that fails has its logs collected
 * (LogManager, JsonLogCollector) and, on the next Wi-Fi connection with enough battery, the engine
 * asks the log service for a ticket and uploads the zip to the ticket's collector (JsonLogUploader,
 * TicketHelper); a "do not call" answer keeps the log and stops any ticket request while it lasts.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    private static final List<ConnectionEvent> progress = new CopyOnWriteArrayList<>();

    @Test
    public void failedConnectionLogsAreTicketedAndUploadedOnTheNextConnection() throws Exception {
        StandIns standIns = WifiHost.startActivated();
        LogServiceServer logService = standIns.logService;
        standIns.kronos.addNetwork(Activation.SSID_GIS, "GIS", 90, false);
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new EventReceiver<OMConnectionProgressEvent>() {
            @Override
            public void onEvent(OMConnectionProgressEvent event) {
                progress.add(event.getStatus());
                if (event.getNetwork() instanceof com.sollevel.conn.wlan.WifiNetwork) { com.sollevel.conn.wlan.WifiNetwork n = (com.sollevel.conn.wlan.WifiNetwork) event.getNetwork();
                System.out.println("DBG " + event.getStatus() + " type=" + event.getNetworkType() + " mode=" + event.getConnectionMode() + " ident=" + n.isIpassIdentifiedNetwork() + " dir=" + n.isDirectoryNetwork() + " tp=" + n.isThemisTruePositiveNetwork()); }
            }
        });
        OsWifi.battery(80, false);

        failUserConnection("02:00:00:00:91:01");
        assertTrue(Wait.until(5000, () -> pendingZips() == 1));
        connectOpenNetwork();

        assertTrue(Wait.until(20000, () -> logService.getUploads().size() == 1));
        LogServiceServer.Ticket ticket = logService.getUploads().get(0);
        JSONObject request = ticket.request;
        assertEquals("connection", request.getString("flow"));
        assertEquals(Activation.SSID_GIS, request.getString("ssid"));
        assertEquals(Activation.PROFILE_ID, request.getString("profileId"));
        assertFalse(request.getString("transactionId").isEmpty());
        assertFalse(ticket.entries.isEmpty());
        assertTrue("uploaded zip removed", Wait.until(5000, () -> pendingZips() == 0));

        // rule: the service answers "do not call for an hour"; the log stays, and no ticket is asked for meanwhile
        logService.setDoNotCallSeconds(3600L);
        disconnect();
        failUserConnection("02:00:00:00:91:02");
        assertTrue(Wait.until(5000, () -> pendingZips() == 1));
        connectOpenNetwork();
        assertTrue(Wait.until(20000, () -> logService.getTicketRequests().size() == 2));
        assertTrue(Wait.until(3000, () -> ClientSettings.getInstance(WifiHost.app()).getJsonLogDncs()
                > System.currentTimeMillis() + 3500 * 1000L));
        logService.setDoNotCallSeconds(null);
        disconnect();
        connectOpenNetwork();
        Wait.until(3000, () -> false);
        assertEquals(2, logService.getTicketRequests().size());
        assertEquals(1, logService.getTickets().size());
        assertEquals(1, pendingZips());
    }

    /** A user connection to a directory network that never associates (association timeout). */
    private static void failUserConnection(String bssid) throws Exception {
        WiFiController sdk = SolleVel.getConnectionManager();
        WifiHost.scan(ap(Activation.SSID_GIS, bssid, "[ESS]", -50, 2412));
        assertTrue(Wait.until(5000, () -> listed(sdk, Activation.SSID_GIS) != null));
        progress.clear();
        assertTrue(sdk.connect(listed(sdk, Activation.SSID_GIS)));
        Wait.until(1000, () -> false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(Wait.until(5000, () -> progress.contains(ConnectionEvent.ASSOCIATION_FAILED)));
    }

    /** The OS connects to the open directory network, which reaches the internet. */
    private static void connectOpenNetwork() {
        progress.clear();
        WifiHost.connectLink(Activation.SSID_OPEN, "02:00:00:00:92:01", -55, 7);
        WifiHost.wifiNetworkAvailable();
        assertTrue(Wait.until(10000, () -> progress.contains(ConnectionEvent.CONNECTED)));
    }

    private static void disconnect() {
        WifiHost.dissociate();
        WifiHost.link(NetworkInfo.DetailedState.DISCONNECTED, null);
        assertTrue(Wait.until(8000, () -> progress.contains(ConnectionEvent.DISCONNECTED)));
    }

    private static WifiNetwork listed(WiFiController sdk, String ssid) {
        for (WifiNetwork n : sdk.getNetworks().getNetworkList()) {
            if (n.getSsid().equals(ssid)) {
                return n;
            }
        }
        return null;
    }

    private static int pendingZips() {
        File[] files = CoreUtil.getSubDirectory(WifiHost.app(), "JsonLogs", "send").listFiles();
        return files == null ? 0 : files.length;
    }
}
