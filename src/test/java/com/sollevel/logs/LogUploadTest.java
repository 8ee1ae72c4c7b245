/*
 * Checks the JSON log upload path after provisioning fails with a wrong PIN. Each case starts an
 * activated program on an 80% battery, with free internal storage and a link to the open network.
 * It then watches the log service for ticket requests and uploads, and the JsonLogs/send directory
 * for zips waiting to be sent. The cases run in name order (NAME_ASCENDING). The second case
 * clears a do-not-call time that the first one leaves in ClientSettings.
 */
package com.sollevel.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sollevel.activation.ProvisionManager;
import com.sollevel.config.ClientSettings;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.credentials.ActivationMethod;
import com.sollevel.device.CoreUtil;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import standin.LogServiceServer;
import standin.StandIns;
import testing.Activation;
import testing.OsWifi;
import testing.Wait;
import testing.WifiHost;

/**
 * JSON logs: a failed provisioning (wrong PIN) has its activation logs collected and zipped
 * (ProvisionManager -> ActivationLogger -> JsonLogCollector, JsonLogDatabase); over Wi-Fi with
 * enough battery LogManager has them uploaded at once: a ticket from the log service, then the zip
 * to the ticket's collector (JsonLogUploader, TicketHelper). A "do not call" answer keeps the log
 * and stops any ticket request while it lasts.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LogUploadTest {

    @Test
    public void failedProvisioningLogsAreTicketedAndUploaded() throws Exception {
        LogServiceServer logService = startConnectedOnBattery();

        provisionWithWrongPin();
        // One failed provisioning gives exactly one upload. The ticket keeps the JSON request the
        // client sent and the entries of the uploaded zip.
        assertTrue(Wait.until(20000, () -> logService.getUploads().size() == 1));
        LogServiceServer.Ticket ticket = logService.getUploads().get(0);
        JSONObject request = ticket.request;
        assertEquals("activation", request.getString("flow"));
        assertTrue(request.getString("transactionId").startsWith("A"));
        assertEquals(Activation.PROFILE_ID, request.getString("profileId"));
        assertEquals(Activation.COMPANY_ID, request.getString("companyId"));
        assertFalse(ticket.entries.isEmpty());
        // The send directory dropping to 0 files shows that the zip is deleted once its upload
        // succeeds.
        assertTrue("uploaded zip removed", Wait.until(5000, () -> pendingZips() == 0));

        // rule: the service answers "do not call for an hour"; the log stays, and no ticket is asked for meanwhile
        logService.setDoNotCallSeconds(3600L);
        provisionWithWrongPin();
        // Two ticket requests in all: the one from the first provisioning, and this one, which is
        // answered with a do-not-call time of 3600 seconds.
        assertTrue(Wait.until(20000, () -> logService.getTicketRequests().size() == 2));
        // The 3600-second answer must be stored as an absolute time. Checking it against now +
        // 3500 s leaves a 100-second margin for time spent before it was stored.
        assertTrue(Wait.until(3000, () -> ClientSettings.getInstance(WifiHost.app()).getJsonLogDncs()
                > System.currentTimeMillis() + 3500 * 1000L));
        logService.setDoNotCallSeconds(null);
        provisionWithWrongPin();
        // With the service answering normally again, the third failure still asks for no ticket,
        // because the stored do-not-call time still applies. Both unsent zips stay in send.
        assertTrue(Wait.until(5000, () -> pendingZips() == 2));
        Wait.until(2000, () -> false);
        // The ticket request count stays at 2 and only one ticket was ever handed out, so nothing
        // was requested while the do-not-call time lasted.
        assertEquals(2, logService.getTicketRequests().size());
        assertEquals(1, logService.getTickets().size());
    }

    @Test
    public void newestActivationLogIsUploadedBeforeOlderConnectionLogs() throws Exception {
        LogServiceServer logService = startConnectedOnBattery();
        // a "do not call" time left by an earlier case has passed
        ClientSettings.getInstance(WifiHost.app()).setJsonLogDncs(0L);
        // A two-second pause before the baseline count is taken, so uploads already under way are
        // not counted as this case's.
        Wait.until(2000, () -> false);
        int before = logService.getUploads().size();

        // five older connection logs wait for upload; a recent upload takes at most five logs, newest first
        for (int i = 0; i < 5; i++) {
            // Each call collects a connection log under its own transaction id (C0 to C4) and its
            // own BSSID. The 5 ms sleep keeps their times apart, so "newest first" has one answer.
            JsonLogCollector.getInstance(WifiHost.app()).collectConnectionLogsInSync("C" + i, "Cafe",
                    "02:00:00:00:92:0" + i, null, false);
            Thread.sleep(5);
        }
        provisionWithWrongPin();
        // before + 5 is the activation log plus four of the five connection logs, since one upload
        // round takes at most five logs. The first new upload must be the activation log, the
        // newest of all.
        assertTrue(Wait.until(20000, () -> logService.getUploads().size() == before + 5));
        assertEquals("activation", logService.getUploads().get(before).request.getString("flow"));
    }

    /** Provisioning by profile id with a wrong PIN, as the ClientProvisioning URL service starts it. */
    /** Starts the activated program on a charged battery with free storage, connected to an open network. */
    private static LogServiceServer startConnectedOnBattery() throws Exception {
        StandIns standIns = WifiHost.startActivated();
        OsWifi.battery(80, false);
        // the host reports free internal storage (Robolectric's StatFs reports none by default)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        WifiHost.connectLink(Activation.SSID_OPEN, "02:00:00:00:92:01", -55, 7);
        WifiHost.wifiNetworkAvailable();
        assertTrue(Wait.until(10000, () -> ConnectionManager.getInstance(WifiHost.app()).isWifiConnected()));
        return standIns.logService;
    }

    /**
     * Each call starts one provisioning attempt with PIN "1" that fails. Each attempt therefore
     * produces one activation log to be zipped.
     */
    private static void provisionWithWrongPin() {
        ProvisionManager.getInstance(WifiHost.app()).doProvision(Activation.PROFILE_ID, "1", "", false, null, false,
                ActivationMethod.URL_DRIVEN);
    }

    /**
     * Counts the zips in JsonLogs/send that are waiting for upload. A null from listFiles counts
     * as 0.
     */
    private static int pendingZips() {
        File[] files = CoreUtil.getSubDirectory(WifiHost.app(), "JsonLogs", "send").listFiles();
        return files == null ? 0 : files.length;
    }
}
