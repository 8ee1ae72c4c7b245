/*
 * Checks that a Wi-Fi link the OS brings up is written to the recent-connection history and
 * announced as an event. The test subscribes to OMRecentConnectionHistoryEvent and takes the row
 * count before connecting. It then drives the link through WifiHost and checks the announced
 * NetworkRecord and the new row count. Finally it reads the stored row straight from the database
 * file, bypassing RecentConnectionHelper.
 */
package com.sollevel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.database.RecentConnectionHelper;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMRecentConnectionHistoryEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.Activation;
import testing.Wait;
import testing.WifiHost;

/**
 * Recent-connection history: a Wi-Fi connection the engine reports as connected is recorded by
 * ConnectionHistoryRecorder (started in SolleVel.init) as a successful row of recent_connections.db
 * and announced as OMRecentConnectionHistoryEvent.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHistoryTest {

    @Test
    public void connectedWifiNetworkIsRecordedInTheRecentConnectionHistory() throws Exception {
        WifiHost.startActivated();
        // A CopyOnWriteArrayList lets the receiver add records while the polling loop in
        // Wait.until reads the list.
        final List<NetworkRecord> announced = new CopyOnWriteArrayList<>();
        EventCenter.getInstance().subscribe(OMRecentConnectionHistoryEvent.class, new EventReceiver<OMRecentConnectionHistoryEvent>() {
            @Override
            public void onEvent(OMRecentConnectionHistoryEvent event) {
                announced.add(event.getConnectionRecord());
            }
        });
        RecentConnectionHelper history = RecentConnectionHelper.getInstance(WifiHost.app());
        // The count is taken before connecting, so the check is a difference of one and does not
        // depend on rows already present.
        int before = history.getRecordCount();

        // The last argument is the network id, as in the other WifiHost.connectLink calls.
        WifiHost.connectLink(Activation.SSID_OPEN, "02:00:00:00:61:01", -55, 7);
        // The link is brought up first and only then reported as an available network; the history
        // event is awaited after both.
        WifiHost.wifiNetworkAvailable();

        assertTrue(Wait.until(10000, () -> !announced.isEmpty()));
        NetworkRecord record = announced.get(0);
        assertEquals(Activation.SSID_OPEN, record.getSsid());
        // A connection status of 1 is the successful value, the same value the database row holds.
        assertEquals(1, record.getConnectionStatus());
        // The record stores the trigger as its ordinal, so reordering the ConnectionTrigger
        // constants would change what is stored and compared here.
        assertEquals(ConnectionTrigger.OS_CONN.ordinal(), record.getConnect_mode());
        assertEquals(before + 1, history.getRecordCount());

        // The file is opened read-only through its own handle, separate from the helper's, to see
        // what was actually written.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(WifiHost.app().getDatabasePath("recent_connections.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor row = db.rawQuery("select bssid, connectionstatus, display from recent_connections where ssid = ?",
                new String[] {Activation.SSID_OPEN})) {
            assertTrue(row.moveToFirst());
            assertEquals("02:00:00:00:61:01", row.getString(0));
            assertEquals(1, row.getInt(1));
            // The display column is also 1, so the row counts as shown in the history.
            assertEquals(1, row.getInt(2));
        } finally {
            // The cursor is closed first by the inner try-with-resources, then the database in
            // finally, even when an assertion fails.
            db.close();
        }
    }
}
