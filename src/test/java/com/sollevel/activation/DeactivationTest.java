/*
 * Checks that SolleVel.deactivate undoes a PIN provisioning and that the app can be activated
 * again. Deactivation runs asynchronously, so the test waits for the activated state to reach 0.
 * It then checks the results: the SDK reports not activated, Profile.xml is gone from the private
 * Profile directory, the PIN is empty, and the Wi-Fi network table is empty. A second activation
 * must restore the profile id and the GIS network entry.
 */
package com.sollevel.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendatro.smartconnect.SolleVel;
import com.norvalix.spotla.MainActivity;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.database.WifiNetworkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.StandIns;
import testing.Activation;
import testing.Wait;

/**
 * Deactivate: SolleVel.deactivate (the app's sign-out) wipes the provisioned profile, its
 * databases and the stored credentials; the user can activate again afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class DeactivationTest {

    @Test
    public void deactivateWipesAndActivationWorksAgain() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Context context = Activation.context();
            Activation.provisionByPin(standIns);

            SolleVel.deactivate();
            // Deactivation ends on another thread, so the test waits for the activated state to
            // drop to 0 before checking anything else.
            assertTrue(Wait.until(10000, () -> ClientSettings.getInstance(context).getAppActivatedState() == 0));
            assertFalse(SolleVel.isActivated());
            assertFalse(new File(context.getDir("Profile", Context.MODE_PRIVATE), "Profile.xml").exists());
            // The stored PIN is reset to an empty string, not left as it was.
            assertEquals("", UserPreferences.getInstance(context).getPin());
            assertEquals(0, WifiNetworkHelper.getInstance(context).getRecordCount());

            // Activating again after the wipe must work with no other reset, which shows nothing
            // from the first activation blocks it.
            Activation.activate(standIns);
            assertEquals(Activation.PROFILE_ID, ConfigManager.getInstance(context).getProfileID());
            assertEquals(1, WifiNetworkHelper.getInstance(context).select(Activation.SSID_GIS, "1").size());
        }
    }
}
