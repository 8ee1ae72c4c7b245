package com.sollevel.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo;
import android.os.Looper;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.connection.WiFiController;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.lifecycle.AppForeground;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;
import testing.Activation;
import testing.Wait;
import testing.WifiHost;

/**
 * Link tracking. A connection the OS makes on its own is followed by the engine's connection
 * state machine (WifiConnectionManager -> WifiStateMachine -> ConnectionManager) through address,
 * transport and internet check to connected, and its loss back to idle; every step goes out as
 * OMConnectionProgressEvent with the OS as the connection's trigger. When the app's screen comes back
 * after 10 s or more in the background, a logged-in connection is checked again (AppVisibilityEvent).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    @Test
    public void connectionMadeByTheOsIsTrackedUntilItDrops() throws Exception {
        WifiHost.startActivated();
        // Thread-safe list: the receiver appends while the Wait.until lambdas iterate it through
        // statuses(). If delivery happens off the test thread, a plain ArrayList could throw
        // ConcurrentModificationException.
        final List<OMConnectionProgressEvent> progress = new CopyOnWriteArrayList<>();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new EventReceiver<OMConnectionProgressEvent>() {
            @Override
            public void onEvent(OMConnectionProgressEvent event) {
                // Keeps only events about a Wi-Fi network. Events for other network kinds would
                // shift the first and last indexes read below.
                if (event.getNetwork() instanceof WifiNetwork) {
                    progress.add(event);
                }
            }
        });
        ConnectionManager engine = ConnectionManager.getInstance(WifiHost.app());

        // The link comes up without any connect call from the app, so the engine must treat it as
        // a connection made by the OS. The address stage is reported before the network-available
        // callback is sent.
        WifiHost.connectLink(Activation.SSID_OPEN, "02:00:00:00:21:01", -55, 7);
        assertTrue(Wait.until(3000, () -> statuses(progress).contains(ConnectionEvent.RECEIVED_IP)));
        WifiHost.wifiNetworkAvailable();
        // CONNECTED comes only after the network-available callback. The longer wait leaves room
        // for the internet check.
        assertTrue(Wait.until(8000, () -> statuses(progress).contains(ConnectionEvent.CONNECTED)));
        assertTrue(engine.isWifiConnected());
        // The last event carries the OS as trigger, and the first already names the SSID.
        assertEquals(ConnectionTrigger.OS_CONN, progress.get(progress.size() - 1).getConnectionMode());
        assertEquals(Activation.SSID_OPEN, ((WifiNetwork) progress.get(0).getNetwork()).getSSID());
        List<ConnectionEvent> order = statuses(progress);
        // indexOf finds the first occurrence of each status, so this compares where each stage was
        // first reported.
        assertTrue(order.indexOf(ConnectionEvent.LINK_CONNECTING) < order.indexOf(ConnectionEvent.OBTAINING_IP));
        assertTrue(order.indexOf(ConnectionEvent.OBTAINING_IP) < order.indexOf(ConnectionEvent.RECEIVED_IP));

        // Loss is played as dissociation followed by a DISCONNECTED link state. DISCONNECTED is
        // reported first, and only then does the engine return to idle.
        WifiHost.dissociate();
        WifiHost.link(NetworkInfo.DetailedState.DISCONNECTED, null);
        assertTrue(Wait.until(8000, () -> statuses(progress).contains(ConnectionEvent.DISCONNECTED)));
        assertTrue(Wait.until(3000, engine::isIdle));
    }

    @Test
    public void returnToTheForegroundAfterTenSecondsRechecksTheInternet() throws Exception {
        StandIns standIns = WifiHost.startActivated();
        standIns.amIOn.setGateway(standIns.portal);
        standIns.portal.addAccount(Activation.USER + "@" + Activation.DOMAIN, Activation.PASSWORD);
        standIns.kronos.addNetwork(Activation.SSID_GIS, "GIS", 90, false);
        ConnectionManager engine = ConnectionManager.getInstance(WifiHost.app());
        WiFiController sdk = SolleVel.getConnectionManager();
        WifiHost.scan(WifiHost.ap(Activation.SSID_GIS, "02:00:00:00:22:01", "[ESS]", -50, 2412));
        assertTrue(Wait.until(8000, () -> listed(sdk) != null && listed(sdk).isIpassNetwork()));
        assertTrue(sdk.connect(listed(sdk)));
        // connect() only saves a configuration. Its networkId is handed to connectLink so the link
        // matches the attempt.
        assertTrue(Wait.until(5000, () -> WifiHost.savedConfiguration(Activation.SSID_GIS) != null));
        try {
            WifiHost.connectLink(Activation.SSID_GIS, "02:00:00:00:22:01", -50,
                    WifiHost.savedConfiguration(Activation.SSID_GIS).networkId);
            WifiHost.wifiNetworkAvailable();
            assertTrue(Wait.until(15000, () -> engine.isWifiConnected() && standIns.portal.isOnline()));
            // Ending the sessions makes the next probe find a login page again. probes is the
            // count to compare against.
            standIns.portal.endSessions();
            int probes = standIns.amIOn.getProbeCount();
            assertTrue(AppForeground.isAppInForeground());

            // 5 s is under the 10 s threshold, so no probe may arrive within a second of the
            // return.
            backgroundFor(5);
            assertFalse(Wait.until(1000, () -> standIns.amIOn.getProbeCount() > probes));
            // 15 s is over the threshold: exactly one more probe must follow, and it finds the
            // login required.
            backgroundFor(15);
            assertTrue(Wait.until(8000, engine::isWifiRequiresLogin));
            assertEquals(probes + 1, standIns.amIOn.getProbeCount());
        } finally {
            // Runs even if an assertion above fails, so the gateway is cleared and the link
            // dropped until the engine is idle.
            standIns.amIOn.setGateway(null);
            WifiHost.dissociate();
            WifiHost.link(NetworkInfo.DetailedState.DISCONNECTED, null);
            assertTrue(Wait.until(8000, engine::isIdle));
        }
    }

    /**
     * Returns the first listed network with SSID_GIS, or null. It is called afresh on each poll
     * because the list changes as scans and directory data arrive.
     */
    private static com.fendatro.smartconnect.connection.WifiNetwork listed(WiFiController sdk) {
        for (com.fendatro.smartconnect.connection.WifiNetwork n : sdk.getNetworks().getNetworkList()) {
            if (n.getSsid().equals(Activation.SSID_GIS)) {
                return n;
            }
        }
        return null;
    }

    /** The user leaves the app's screen (Home button) and comes back after this many seconds. */
    private static void backgroundFor(int seconds) {
        // Pause and stop make AppForeground report the background. idleFor then advances the
        // looper clock so timed work runs before restart and resume.
        WifiHost.main().pause().stop();
        assertFalse(AppForeground.isAppInForeground());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        WifiHost.main().restart().resume();
        // Runs what the return to the foreground posted, such as the recheck.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Maps each event to its status in arrival order, keeping duplicates. An empty list gives an
     * empty list.
     */
    static List<ConnectionEvent> statuses(List<OMConnectionProgressEvent> progress) {
        List<ConnectionEvent> list = new ArrayList<>();
        for (OMConnectionProgressEvent event : progress) {
            list.add(event.getStatus());
        }
        return list;
    }
}
