package com.sollevel.sqm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvalix.spotla.MainActivity;
import com.sollevel.device.DeviceIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import testing.Activation;
import testing.Wait;

/** An activation is confirmed to the profile server (ActivationConfirmationURL). */
@RunWith(RobolectricTestRunner.class)
public class ActivationConfirmTest {

    @Test
    public void activationIsConfirmedToTheProfileServer() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Activation.activate(standIns);

            // The confirmation is posted asynchronously, so the test waits up to 5 seconds for
            // exactly one.
            assertTrue(Wait.until(5000, () -> standIns.provisioning.getConfirmations().size() == 1));
            String confirmation = standIns.provisioning.getConfirmations().get(0);
            // The confirmation body is passed as the assertion message, so a failure shows what
            // was actually sent.
            assertTrue(confirmation, confirmation.startsWith("<activationConfirmation><bundleRequest>"));
            assertTrue(confirmation.contains("<status>Activated</status>"));
            assertTrue(confirmation.contains("<profileId>" + Activation.PROFILE_ID
                    + "</profileId><profileVersion>1</profileVersion>"));
            assertTrue(confirmation.contains("<companyId>" + Activation.COMPANY_ID + "</companyId>"));
            assertTrue(confirmation.contains("<nai>" + Activation.USER + "@" + Activation.DOMAIN + "</nai>"));
            assertTrue(confirmation.contains("<guid>"
                    + DeviceIdentity.getSecuredDeviceId(RuntimeEnvironment.getApplication()) + "</guid>"));
            // The count is checked again after the field checks, so a second confirmation that
            // arrives during them still fails the test.
            assertEquals(1, standIns.provisioning.getConfirmations().size());
        }
    }
}
