/*
 * Installs the client without activating it, then runs the provisioning service twice through
 * ProvisioningUrl.provision, which returns the service's first broadcast result or -1. With PIN
 * 0000 the service answers 33. With Activation.PIN plus the user and password it answers 0, after
 * which the test waits for activation and checks the stored profile id, user name and PIN.
 */
package com.sollevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvalix.spotla.MainActivity;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import testing.Activation;
import testing.Wait;

/** Provisioning by profile id + PIN through the ClientProvisioning service (the URL path). */
@RunWith(RobolectricTestRunner.class)
public class ClientProvisioningTest {

    @Test
    public void provisionsByProfileIdAndPin() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Activation.install(standIns);

            assertEquals(33, ProvisioningUrl.provision("pid=" + Activation.PROFILE_ID + "&pin=0000"));
            assertEquals(0, ProvisioningUrl.provision("pid=" + Activation.PROFILE_ID + "&pin=" + Activation.PIN
                    + "&username=" + Activation.USER + "&password=" + Activation.PASSWORD));

            Context context = Activation.context();
            // Activation completes after the service returns, so the test polls until the
            // activated state reads 2.
            assertTrue(Wait.until(10000, () -> ClientSettings.getInstance(context).getAppActivatedState() == 2));
            assertEquals(Activation.PROFILE_ID, ConfigManager.getInstance(context).getProfileID());
            assertEquals(Activation.USER, UserPreferences.getInstance(context).getUserName());
            assertEquals(Activation.PIN, UserPreferences.getInstance(context).getPin());
        }
    }
}
