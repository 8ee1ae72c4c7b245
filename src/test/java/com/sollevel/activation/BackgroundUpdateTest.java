/*
 * Checks the daily background update of a profile provisioned by id and PIN. Each update() clears
 * the results, starts one background run, and waits for the first non-startup PROVISION_COMPLETED
 * event, which the subscribed receiver collects. Three runs are made in order. With nothing
 * changed the result is PROFILE_UP_TO_DATE. A new directory version gives SUCCESS and keeps
 * profile version 1. A new profile version gives SUCCESS and moves the profile to version 2.
 */
package com.sollevel.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvalix.spotla.MainActivity;
import com.sollevel.activation.ProvisionManager.ProvisionResult;
import com.sollevel.activation.ProvisionManager.ProvisionState;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ProvisioningServer;
import standin.ProvisioningServer.Kind;
import standin.StandIns;
import testing.Activation;
import testing.Wait;

/**
 * Background update of a profile provisioned by id + PIN, run once a day has passed (screen on):
 * nothing new is "up to date"; a new directory alone is merged into the current profile; a new
 * profile version replaces the bundle.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {

    /**
     * Events are delivered on other threads while the test thread polls, so a copy-on-write list
     * is used and it is cleared at the start of every update.
     */
    private final List<ProvisionResult> completed = new CopyOnWriteArrayList<>();

    /**
     * Returns the first result after one run, or null if none comes within 20 seconds, so a
     * timeout shows up as a failed assertEquals.
     */
    private ProvisionResult update() {
        completed.clear();
        Activation.runBackgroundUpdate();
        Wait.until(20000, () -> !completed.isEmpty());
        return completed.isEmpty() ? null : completed.get(0);
    }

    @Test
    public void updatesOnceADay() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Context context = Activation.context();
            ProvisioningServer.Profile profile = Activation.install(standIns);
            Activation.provisionByPin(standIns);
            EventCenter.getInstance().subscribe(OMProvisionEvent.class, new EventReceiver<OMProvisionEvent>() {
                @Override
                public void onEvent(OMProvisionEvent event) {
                    // Startup provisioning also ends in PROVISION_COMPLETED, so those events are
                    // filtered out to keep only the background run's result.
                    if (event.getOperationState() == ProvisionState.PROVISION_COMPLETED && !event.isStartUp()) {
                        completed.add(event.getResult());
                    }
                }
            });

            // Taken before the run, so a last-update time written by the run must be at or after
            // it even when the result is "up to date".
            long before = System.currentTimeMillis();
            assertEquals(ProvisionResult.PROFILE_UP_TO_DATE, update());
            assertTrue(ClientSettings.getInstance(context).getLastUpdate() >= before);

            // Directory version 2 gains one extra GIS entry point while the profile stays at
            // version 1, which tests a directory-only merge.
            profile.put(Kind.Directory, Activation.DIRECTORY_FILE, Activation.directoryXml(2).replace(
                    "</NetworkDirectory>", "<WifiEntryPoint ssid=\"Fixture-New\"><Security>1</Security>"
                            + "<AuthenticationMethod>GIS</AuthenticationMethod></WifiEntryPoint></NetworkDirectory>"));
            assertEquals(ProvisionResult.SUCCESS, update());
            assertEquals("1", ConfigManager.getInstance(context).getProfileVersion());
            assertEquals("2", ConfigManager.getInstance(context).getDirectoryXmlList().get(0).getVersion());
            // The new entry point's SSID with security 1 must now be in the Wi-Fi database exactly
            // once.
            assertEquals(1, WifiNetworkHelper.getInstance(context).select("Fixture-New", "1").size());

            Activation.setVersion(profile, 2);
            assertEquals(ProvisionResult.SUCCESS, update());
            assertEquals("2", ConfigManager.getInstance(context).getProfileVersion());
            // The activated state is 2 after a full profile replacement.
            assertEquals(2, ClientSettings.getInstance(context).getAppActivatedState());
            // The update request reports the versions the client held when it asked: profile V1
            // and, after the earlier merge, directory V2.
            assertTrue(standIns.provisioning.getRequests().stream().anyMatch(r -> r.startsWith("GET /profile/update")
                    && r.contains("profileid=" + Activation.PROFILE_ID + ".V1")
                    && r.contains("phonebookid=" + Activation.DIRECTORY_ID + ".V2")));
        }
    }
}
