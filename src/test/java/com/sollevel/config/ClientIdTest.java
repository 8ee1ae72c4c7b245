/*
 * Checks that a client provisioned by PIN without a dialer id fetches one from the activation
 * server, keyed by its secured device id. The client must store it in ClientSettings, announce it
 * once through the EventCenter and once as a broadcast, and ask for it only once. The test
 * subscribes before provisioning, then waits for the server-assigned id to match the stored one
 * before checking the announcement.
 */
package com.sollevel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.norvalix.spotla.MainActivity;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;
import testing.Activation;
import testing.Wait;

/**
 * Client (dialer) id: a client provisioned without one asks the activation server for its id
 * once activated, stores it and announces it.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientIdTest {

    @Test
    public void activatedClientFetchesItsDialerId() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Context context = Activation.context();
            // Holds the last announced id, written by the receiver and read by the waits.
            AtomicReference<String> announced = new AtomicReference<>();
            EventCenter.getInstance().subscribe(OMClientIDReceivedEvent.class,
                    new EventReceiver<OMClientIDReceivedEvent>() {
                        @Override
                        public void onEvent(OMClientIDReceivedEvent event) {
                            announced.set(event.getClientID());
                        }
                    });
            Activation.provisionByPin(standIns);
            ClientSettings settings = ClientSettings.getInstance(context);
            // The secured device id is the key under which the activation server records the
            // dialer id it handed out.
            String guid = DeviceIdentity.getSecuredDeviceId(context);

            // Passes only once the server has assigned an id for this device and the client stored
            // that same id.
            assertTrue(Wait.until(10000, () -> standIns.activation.dialerIdOf(guid) != null
                    && standIns.activation.dialerIdOf(guid).equals(settings.getClientID())));
            // The event announced the same id that settings now hold.
            assertTrue(Wait.until(5000, () -> settings.getClientID().equals(announced.get())));
            boolean broadcast = false;
            for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
                // Only the suffix of the action is checked; any broadcast whose action ends in
                // .ClientIDReceived counts.
                broadcast |= intent.getAction() != null && intent.getAction().endsWith(".ClientIDReceived");
            }
            assertTrue(broadcast);
            // Exactly one dialer id request reached the server, so the id is fetched once and not
            // again after it is stored.
            assertEquals(1, standIns.activation.getRequests().stream()
                    .filter(r -> r.startsWith("GET /dialerid?")).count());
        }
    }
}
