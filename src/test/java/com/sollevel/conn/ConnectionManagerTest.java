package com.sollevel.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.Activation;
import testing.Wait;
import testing.WifiHost;

/**
 * E4: link tracking. A connection the OS makes on its own is followed by the engine's connection
 * state machine (WifiConnectionManager -> WifiStateMachine -> ConnectionManager) through address,
 * transport and internet check to connected, and its loss back to idle; every step goes out as
 * OMConnectionProgressEvent with the OS as the connection's trigger.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    @Test
    public void connectionMadeByTheOsIsTrackedUntilItDrops() throws Exception {
        WifiHost.startActivated();
        final List<OMConnectionProgressEvent> progress = new CopyOnWriteArrayList<>();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new EventReceiver<OMConnectionProgressEvent>() {
            @Override
            public void onEvent(OMConnectionProgressEvent event) {
                if (event.getNetwork() instanceof WifiNetwork) {
                    progress.add(event);
                }
            }
        });
        ConnectionManager engine = ConnectionManager.getInstance(WifiHost.app());

        WifiHost.connectLink(Activation.SSID_OPEN, "02:00:00:00:21:01", -55, 7);
        assertTrue(Wait.until(3000, () -> statuses(progress).contains(ConnectionEvent.RECEIVED_IP)));
        WifiHost.wifiNetworkAvailable();
        assertTrue(Wait.until(8000, () -> statuses(progress).contains(ConnectionEvent.CONNECTED)));
        assertTrue(engine.isWifiConnected());
        assertEquals(ConnectionTrigger.OS_CONN, progress.get(progress.size() - 1).getConnectionMode());
        assertEquals(Activation.SSID_OPEN, ((WifiNetwork) progress.get(0).getNetwork()).getSSID());
        List<ConnectionEvent> order = statuses(progress);
        assertTrue(order.indexOf(ConnectionEvent.LINK_CONNECTING) < order.indexOf(ConnectionEvent.OBTAINING_IP));
        assertTrue(order.indexOf(ConnectionEvent.OBTAINING_IP) < order.indexOf(ConnectionEvent.RECEIVED_IP));

        WifiHost.dissociate();
        WifiHost.link(NetworkInfo.DetailedState.DISCONNECTED, null);
        assertTrue(Wait.until(8000, () -> statuses(progress).contains(ConnectionEvent.DISCONNECTED)));
        assertTrue(Wait.until(3000, engine::isIdle));
    }

    static List<ConnectionEvent> statuses(List<OMConnectionProgressEvent> progress) {
        List<ConnectionEvent> list = new ArrayList<>();
        for (OMConnectionProgressEvent event : progress) {
            list.add(event.getStatus());
        }
        return list;
    }
}
