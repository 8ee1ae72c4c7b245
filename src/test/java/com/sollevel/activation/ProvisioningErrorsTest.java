/*
 * Checks how a failed provisioning by profile id is reported. Each test starts the app, sets up
 * the provisioning server in one failing way, and calls provision. That helper subscribes to
 * OMProvisionEvent, calls ProvisionManager.doProvision, and waits for the first
 * PROVISION_COMPLETED result. It also checks that the client's activated state is still 0. The
 * failures covered are an unknown id or wrong PIN, a stopped server, a bundle for another
 * platform, and a bundle without its directory.
 */
package com.sollevel.activation;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.norvalix.spotla.MainActivity;
import com.sollevel.activation.ProvisionManager.ProvisionResult;
import com.sollevel.activation.ProvisionManager.ProvisionState;
import com.sollevel.config.ClientSettings;
import com.sollevel.credentials.ActivationMethod;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.receivers.EventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.ProvisioningServer;
import standin.ProvisioningServer.Kind;
import standin.StandIns;
import testing.Activation;
import testing.Wait;

/** Error paths: how a failed provisioning by profile id is reported; the client stays unactivated. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningErrorsTest {

    /** Provisions the profile with the given id and PIN; the result of the PROVISION_COMPLETED event. */
    private static ProvisionResult provision(String profileId, String pin) {
        Context context = Activation.context();
        AtomicReference<ProvisionResult> result = new AtomicReference<>();
        EventReceiver<OMProvisionEvent> receiver = new EventReceiver<OMProvisionEvent>() {
            @Override
            public void onEvent(OMProvisionEvent event) {
                if (event.getOperationState() == ProvisionState.PROVISION_COMPLETED) {
                    // compareAndSet keeps only the first completion result, even if later events
                    // arrive before the unsubscribe.
                    result.compareAndSet(null, event.getResult());
                }
            }
        };
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, receiver);
        ProvisionManager.getInstance(context).doProvision(profileId, pin, "", false, null, false,
                ActivationMethod.URL_DRIVEN);
        // The result of Wait.until is ignored, so a timeout returns null and the caller's
        // assertEquals fails.
        Wait.until(20000, () -> result.get() != null);
        // The receiver is removed so a later provision call in the same test does not also get
        // events through this one.
        EventCenter.getInstance().unsubscribe(receiver);
        // Every failure path must leave the app unactivated.
        assertEquals(0, ClientSettings.getInstance(context).getAppActivatedState());
        return result.get();
    }

    /**
     * Installs the default profile, registers a copy under the given id with a null PIN, copies
     * all its files, and gives the copy a Profile.xml with its own id. The tests provision it with
     * an empty PIN.
     */
    private static ProvisioningServer.Profile profileWithoutPin(StandIns standIns, String id) {
        ProvisioningServer.Profile profile = Activation.install(standIns);
        ProvisioningServer.Profile copy = standIns.provisioning.addProfile(id, null);
        copy.profileFiles.putAll(profile.profileFiles);
        copy.directoryFiles.putAll(profile.directoryFiles);
        copy.put(Kind.Profile, "Profile.xml", Activation.profileXml(id, 1));
        return copy;
    }

    @Test
    public void unknownProfileOrWrongPinIsAnInvalidPin() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Activation.install(standIns);
            // An unknown profile id and a wrong PIN for a known one are reported the same way, as
            // INVALID_PIN.
            assertEquals(ProvisionResult.INVALID_PIN, provision("9999", "1"));
            assertEquals(ProvisionResult.INVALID_PIN, provision(Activation.PROFILE_ID, "1"));
        }
    }

    @Test
    public void unreachableServerIsAServerError() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            // Stopping the provisioning server before the request makes it unreachable, which
            // gives SERVER_ERROR.
            standIns.provisioning.stop();
            assertEquals(ProvisionResult.SERVER_ERROR, provision(Activation.PROFILE_ID, Activation.PIN));
        }
    }

    @Test
    public void bundleForAnotherPlatformIsAnInvalidProfileId() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            // Replacing "Android" with "Desktop" in Profile.xml makes the bundle name another
            // platform, which is refused as INVALID_PROFILEID.
            profileWithoutPin(standIns, "4201").put(Kind.Profile, "Profile.xml",
                    Activation.profileXml("4201", 1).replace("Android", "Desktop"));
            assertEquals(ProvisionResult.INVALID_PROFILEID, provision("4201", ""));
        }
    }

    @Test
    public void bundleWithoutItsDirectoryIsAnInternalError() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            // The profile files are kept but all directory files are removed, so the bundle is
            // incomplete and gives INTERNAL_ERROR.
            profileWithoutPin(standIns, "4202").directoryFiles.clear();
            assertEquals(ProvisionResult.INTERNAL_ERROR, provision("4202", ""));
        }
    }
}
