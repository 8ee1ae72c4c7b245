/*
 * Drives one activated program through two Wi-Fi connections and a disconnect, then checks what
 * the data collector received and what is left in the SQM queue directory. The collector answers
 * the first upload with 500, so the first start record must stay on disk. The disconnect then
 * writes a stop record, and the second connection uploads the whole queue. queued() reads the
 * queue directory itself, so the checks that a record was kept and that the queue was later
 * emptied both rest on that directory's file count.
 */
package com.sollevel.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvalix.spotla.MainActivity;
import com.sollevel.device.CoreUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import standin.DataCollectorServer;
import standin.StandIns;
import testing.Activation;
import testing.OsWifi;
import testing.Wait;

/**
 * SQM connection records: a Wi-Fi connection writes a start record and uploads the queue to
 * the profile's SQMConnection URL; a refused upload stays queued and goes with the next
 * connection; a disconnect writes the stop record; only a 200 empties the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRecordsTest {

    /**
     * Counts the files in SQM/Queued/SQMConnection. When listFiles returns null, as it does for a
     * missing directory, the count is 0, so "nothing queued" and "no directory" read the same.
     */
    static int queued() {
        File[] files = CoreUtil.getSubDirectory(RuntimeEnvironment.getApplication(), "SQM", "Queued/SQMConnection").listFiles();
        return files == null ? 0 : files.length;
    }

    @Test
    public void connectAndDisconnectAreRecordedAndUploadedUntilAccepted() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            DataCollectorServer collector = standIns.dataCollector;
            Robolectric.buildActivity(MainActivity.class).setup();
            Activation.activate(standIns);
            // The open network is scanned before it is connected to, so a scan result exists for
            // the BSSID the connect uses.
            OsWifi.scan(OsWifi.open(Activation.SSID_OPEN, "00:11:22:33:44:05"));

            // first connection: the collector refuses the upload, the record stays queued
            collector.answerNext("/sqm/connection", 500);
            OsWifi.connect(Activation.SSID_OPEN, "00:11:22:33:44:05");
            // Waits on the POST count and not on stored records, because the refused upload is
            // counted by the collector but not recorded.
            assertTrue(Wait.until(20000, () -> collector.getPostCount("/sqm/connection") == 1));
            // A condition that is never true turns Wait.until into a plain one-second pause, so
            // the engine can react to the 500 before the queue is inspected.
            Wait.until(1000, () -> false);
            assertEquals(0, collector.getRecords("connection").size());
            assertTrue("kept for the next upload", queued() > 0);

            OsWifi.disconnect();
            // A three-second pause lets the stop record be written before the second connection
            // starts.
            Wait.until(3000, () -> false);

            // second connection: everything queued is sent and accepted
            OsWifi.connect(Activation.SSID_OPEN, "00:11:22:33:44:05");
            // At least 3 records are expected: the first start, the stop, and the second
            // connection's start. Extra records do not fail the wait.
            assertTrue(Wait.until(20000, () -> collector.getRecords("connection").size() >= 3));
            assertTrue("queue emptied after 200", Wait.until(5000, () -> queued() == 0));

            // the queued records go out in no fixed order: the session ids order the two starts
            List<Map<String, String>> starts = new ArrayList<>();
            Map<String, String> stop = null;
            for (DataCollectorServer.Record record : collector.getRecords("connection")) {
                if ("stop".equals(record.fields.get("stage"))) {
                    stop = record.fields;
                } else if ("start".equals(record.fields.get("stage"))) {
                    starts.add(record.fields);
                }
            }
            // The starts are ordered by comparing session ids as strings. The checks below take
            // the first start after sorting to be the first connection's, the one the stop record
            // belongs to.
            starts.sort(Comparator.comparing(fields -> fields.get("wifi/sessionId")));
            assertEquals(2, starts.size());
            assertNotNull(stop);
            Map<String, String> start = starts.get(0);
            Map<String, String> restart = starts.get(1);
            assertNotEquals(start.get("wifi/sessionId"), restart.get("wifi/sessionId"));
            assertEquals(Activation.COMPANY_ID, start.get("companyId"));
            assertEquals(Activation.PROFILE_ID, start.get("wifi/profileId"));
            assertEquals(Activation.USER + "@" + Activation.DOMAIN, start.get("wifi/userId"));
            assertEquals("1", start.get("wifi/connectionStatus"));
            assertEquals("1", stop.get("wifi/disconnectReasonCode"));
            assertEquals("00:11:22:33:44:05", stop.get("wifi/accessPointMacAddress"));
            // The stop record carries the first start's session id, which ties the disconnect to
            // the first connection and not to the restart.
            assertEquals(start.get("wifi/sessionId"), stop.get("wifi/sessionId"));
        }
    }
}
