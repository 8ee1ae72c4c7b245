/*
 * Runs the SDK's activation against the servers started by StandIns and checks what it persists:
 * the config's profile id, the user name, a client ID tied to the device, one stored GIS network
 * record, an active preference profile, and an Activated confirmation sent to provisioning. The
 * second test feeds credentials directly, once with a wrong password and once with the activation
 * server stopped, and reads failCode and failTrace from each Activation.Result. Try-with-resources
 * closes the servers after each test.
 */
package com.fendatro.smartconnect.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.credentials.LoginCredentials;
import com.norvalix.spotla.MainActivity;
import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.config.WifiNetworkRecordList;
import com.sollevel.database.WifiNetworkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import testing.Activation;
import testing.Wait;

/** The SDK's credential activation, from the program's start, to a provisioned engine. */
@RunWith(RobolectricTestRunner.class)
public class SdkActivationTest {

    @Test
    public void credentialActivationProvisionsTheProfile() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Activation.activate(standIns);

            ConfigManager config = ConfigManager.getInstance(Activation.context());
            assertTrue(config.isValid());
            assertEquals(Activation.PROFILE_ID, config.getProfileID());
            assertEquals(Activation.USER, UserPreferences.getInstance(Activation.context()).getUserName());
            // The expected client ID comes from the activation server's dialerIdOf applied to this
            // device's secured id, so a mismatch means the stored ID was not the one issued for
            // this device.
            assertEquals(standIns.activation.dialerIdOf(
                    com.sollevel.device.DeviceIdentity.getSecuredDeviceId(Activation.context())),
                    ClientSettings.getInstance(Activation.context()).getClientID());
            WifiNetworkRecordList gis = WifiNetworkHelper.getInstance(Activation.context())
                    .select(Activation.SSID_GIS, "1");
            assertEquals(1, gis.size());
            assertEquals("GIS", gis.get(0).getAuthMethod());
            assertNotNull(SolleVel.getSMCPreferenceProfileManager().getActive());
            // The confirmation is sent asynchronously, so the test polls for up to 5 s for a body
            // that carries both the profile id and the Activated status.
            assertTrue(Wait.until(5000, () -> standIns.provisioning.getConfirmations().stream().anyMatch(
                    c -> c.contains("<profileId>" + Activation.PROFILE_ID + "</profileId>")
                            && c.contains("<status>Activated</status>"))));
        }
    }

    @Test
    public void refusedOrUnansweredActivationFails() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Activation.install(standIns);

            // The activations here are driven by explicit credentials after install, not by the
            // fixture's own activation.
            Activation.Result wrongPassword = Activation.activate(
                    new LoginCredentials(Activation.USER, "wrong", Activation.DOMAIN));
            assertEquals(-1, wrongPassword.failCode);
            assertEquals("INVALID_CREDENTIALS", wrongPassword.failTrace);

            // With the activation server stopped the attempt gets no answer. The expected failCode
            // is -2, and the provisioning server must have received no request at all.
            standIns.activation.stop();
            Activation.Result noAnswer = Activation.activate(
                    new LoginCredentials(Activation.USER, Activation.PASSWORD, Activation.DOMAIN));
            assertEquals(-2, noAnswer.failCode);
            assertTrue(standIns.provisioning.getRequests().isEmpty());
        }
    }
}
