package com.sollevel.demeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvalix.spotla.MainActivity;
import com.sollevel.config.ClientSettings;
import com.sollevel.demeter.records.CdmaIdentityRecord;
import com.sollevel.demeter.records.GsmIdentityRecord;
import com.sollevel.demeter.records.LteIdentityRecord;
import com.sollevel.demeter.records.WcdmaIdentityRecord;
import com.sollevel.device.CoreUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;

import standin.DataCollectorServer;
import standin.StandIns;
import testing.Activation;
import testing.OsWifi;
import testing.Wait;

/**
 * Demeter: while the battery allows it, the perceptron turns the scans made without Wi-Fi into
 * an inactive record, which stops when the battery runs low; a Wi-Fi connection writes an active
 * record and sends every queued record to the SQM collector (ServiceInterface "SQM"), where it
 * arrives as base64(gzip(JSON)); a record the collector took is deleted from the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class DemeterTelemetryTest {

    static File queue() {
        Context context = RuntimeEnvironment.getApplication();
        return CoreUtil.getSubDirectory(context, "Demeter", "Queued/Records");
    }

    static int queued() {
        File[] files = queue().listFiles();
        // listFiles() returns null for a directory that does not exist yet, which counts as 0.
        return files == null ? 0 : files.length;
    }

    static JSONObject payload(DataCollectorServer collector, String kind) throws Exception {
        // record.payload is parsed directly as JSON text. The first record with the key wins.
        for (DataCollectorServer.Record record : collector.getRecords("demeter")) {
            JSONObject json = new JSONObject(record.payload);
            if (json.has(kind)) {
                return json.getJSONObject(kind);
            }
        }
        return null;
    }

    static boolean hasRecord(DataCollectorServer collector, String kind) {
        try {
            return payload(collector, kind) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void scansAndConnectionsAreRecordedAndUploadedOnWifi() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Activation.activate(standIns);

            // battery at 80 %: the perceptron collects the scans made on mobile data
            OsWifi.battery(80, false);
            OsWifi.scan(OsWifi.open("Street-1", "00:11:22:33:55:01"));
            // Wait.until on false always runs the full 3 s, leaving time for the first scan to be
            // taken in.
            Wait.until(3000, () -> false);
            // battery at 10 % half an hour later: collection stops, the inactive record is written
            ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
            OsWifi.battery(10, false);
            OsWifi.scan(OsWifi.open("Street-2", "00:11:22:33:55:02"));
            assertTrue("inactive record queued", Wait.until(10000, () -> queued() == 1));
            // No Wi-Fi so far, so the collector must have received no demeter record.
            assertEquals("nothing sent without Wi-Fi", 0, standIns.dataCollector.getRecords("demeter").size());

            OsWifi.scan(OsWifi.open(Activation.SSID_OPEN, "00:11:22:33:44:05"));
            OsWifi.connect(Activation.SSID_OPEN, "00:11:22:33:44:05");
            assertTrue("active and inactive records sent",
                    Wait.until(20000, () -> hasRecord(standIns.dataCollector, "active")
                            && hasRecord(standIns.dataCollector, "inactive")));
            // Files are deleted only once the collector has accepted them.
            assertTrue("queue emptied after 200", Wait.until(5000, () -> queued() == 0));
            assertTrue("upload time kept", ClientSettings.getInstance(RuntimeEnvironment.getApplication()).getLastDemeterUploadTime() > 0);

            JSONObject inactive = payload(standIns.dataCollector, "inactive");
            String scans = inactive.getJSONArray("scans").toString();
            // The inactive record holds both scans, the one from before and the one from after the
            // battery drop, each with its SSID under "s".
            assertTrue(scans, scans.contains("\"s\":\"Street-1\"") && scans.contains("\"s\":\"Street-2\""));

            JSONObject active = payload(standIns.dataCollector, "active");
            JSONObject start = active.getJSONObject("start");
            assertEquals(Activation.SSID_OPEN, start.getJSONObject("net").getString("s"));
            assertEquals("00:11:22:33:44:05", start.getJSONObject("net").getString("b"));

            List<DataCollectorServer.Record> records = standIns.dataCollector.getRecords("demeter");
            for (DataCollectorServer.Record record : records) {
                // Every record must arrive on the same path, with extAttr1 built from the profile
                // id and payload@version 11.
                assertEquals("/sqm/demeter", record.path);
                assertEquals(Activation.PROFILE_ID + ".V1", record.fields.get("extAttr1"));
                assertEquals("11", record.fields.get("payload@version"));
            }
        }
    }

    @Test
    public void cellIdentityFieldsLeftOutStayLeftOutWhenReadBack() throws Exception {
        // a cell that reports only its cell id: the other fields are absent, not 0
        JSONObject stored = new JSONObject("{\"ci\":1234}");
        // Each of the three identity kinds reads {"ci":1234} and writes back exactly that, with no
        // other field added.
        for (JSONObject json : new JSONObject[] {
                GsmIdentityRecord.fromJson(stored).getJSONObject(),
                LteIdentityRecord.fromJson(stored).getJSONObject(),
                WcdmaIdentityRecord.fromJson(stored).getJSONObject()}) {
            assertEquals(json.toString(), "{\"ci\":1234}", json.toString());
        }
        // A CDMA record with only a base station id must not gain location or network fields.
        JSONObject cdma = CdmaIdentityRecord.fromJson(new JSONObject("{\"bid\":77}")).getJSONObject();
        assertFalse(cdma.toString(), cdma.has("lt") || cdma.has("lg") || cdma.has("nid") || cdma.has("sid"));
    }
}
