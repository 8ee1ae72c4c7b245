/*
 * Checks that the client record goes to the collector after activation, and that a refused first
 * POST is retried exactly once. The test compares the record's fields with the stored client id,
 * the activation fixtures and the device id. It then connects to an open Wi-Fi network and checks
 * that the unchanged record is not posted a third time.
 */
package com.sollevel.sqm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.norvalix.spotla.MainActivity;
import com.sollevel.config.ClientSettings;
import com.sollevel.device.DeviceIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.DataCollectorServer;
import standin.StandIns;
import testing.Activation;
import testing.OsWifi;
import testing.Wait;

/**
 * After the activation the SQM client record goes to the collector (SQMClient); a refused POST
 * is sent once more; a Wi-Fi connection does not send it again while it is unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientRecordTest {

    @Test
    public void clientRecordIsRetriedOnceAndNotResentWhileUnchanged() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            DataCollectorServer collector = standIns.dataCollector;
            // The 503 is queued before activation so that it answers the very first client-record
            // POST.
            collector.answerNext("/sqm/client", 503);
            Robolectric.buildActivity(MainActivity.class).setup();
            Activation.activate(standIns);

            assertTrue(Wait.until(10000, () -> collector.getRecords("client").size() == 1));
            // Two POSTs but only one stored record: the refused attempt and its single retry.
            assertEquals("refused once, sent again", 2, collector.getPostCount("/sqm/client"));
            Map<String, String> client = collector.getRecords("client").get(0).fields;
            String clientId = ClientSettings.getInstance(RuntimeEnvironment.getApplication()).getClientID();
            // The client id must differ from "00000" before it is compared with the record.
            assertNotEquals("00000", clientId);
            assertEquals(clientId, client.get("clientId"));
            assertEquals(Activation.COMPANY_ID, client.get("companyId"));
            assertEquals(DeviceIdentity.getSecuredDeviceId(RuntimeEnvironment.getApplication()), client.get("installId"));
            assertEquals("Android", client.get("environment/os"));
            assertEquals(Activation.PROFILE_ID, client.get("profiles/profile/id"));
            assertEquals("1", client.get("profiles/profile/version"));
            assertEquals(Activation.DIRECTORY_ID, client.get("networkDirectories/networkDirectory/id"));

            // Scanning and then connecting to the open network makes the client send a connection
            // record, which gives a point in time after the Wi-Fi connection was handled.
            OsWifi.scan(OsWifi.open(Activation.SSID_OPEN, "00:11:22:33:44:05"));
            OsWifi.connect(Activation.SSID_OPEN, "00:11:22:33:44:05");
            assertTrue(Wait.until(20000, () -> collector.getRecords("connection").size() > 0));
            // The condition is never true, so this is a fixed 2-second pause that gives a late
            // client-record POST time to be counted.
            Wait.until(2000, () -> false);
            assertEquals("unchanged record not sent again", 2, collector.getPostCount("/sqm/client"));
        }
    }
}
