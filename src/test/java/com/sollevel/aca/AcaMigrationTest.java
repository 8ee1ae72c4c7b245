/*
 * Checks ACA credential migration and reissue. The test activates with ACA enabled, and the user
 * starts with manually assigned credentials. A background update to profile version 2 sets the
 * credential type to ACA_MIGRATED, takes the password the activation server holds for the account,
 * and keeps the old name and password in AcaPreferences. After the migration's state machine is
 * idle again, an OMRequestAcaReissueEvent makes the client POST to the reissue endpoint and store
 * the new password.
 */
package com.sollevel.aca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvalix.spotla.MainActivity;
import com.sollevel.config.AcaPreferences;
import com.sollevel.config.UserPreferences;
import com.sollevel.credentials.ProfileAssignment;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.statemachine.StateMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ActivationServer;
import standin.ProvisioningServer;
import standin.ProvisioningServer.Kind;
import standin.StandIns;
import testing.Activation;
import testing.Wait;

/**
 * With ACA enabled in Accounts.xml, the next successful provisioning migrates the user's
 * credentials to ACA ones; a reissue request replaces them again.
 */
@RunWith(RobolectricTestRunner.class)
public class AcaMigrationTest {

    @Test
    public void migratesCredentialsAndReissuesThem() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Context context = Activation.context();
            ProvisioningServer.Profile profile = Activation.install(standIns);
            // Passing true to accountsXml turns ACA on in the profile's Accounts.xml.
            profile.put(Kind.Profile, "Accounts.xml", Activation.accountsXml(true));
            Activation.activate(standIns);
            UserPreferences prefs = UserPreferences.getInstance(context);
            // Before any migration the credentials are still the manually assigned ones from
            // activation.
            assertEquals(ProfileAssignment.MANUAL_ASSIGNED, prefs.getCredType());

            Activation.setVersion(profile, 2);
            Activation.runBackgroundUpdate();
            // Migration runs in the background after the update, so the test polls the stored
            // credential type for up to 20 seconds.
            assertTrue(Wait.until(20000, () -> prefs.getCredType() == ProfileAssignment.ACA_MIGRATED));
            ActivationServer.Account account = standIns.activation.getAccount(Activation.USER + "@" + Activation.DOMAIN);
            // The client's password must equal the one the activation server generated for the
            // account.
            assertEquals(account.password, prefs.getPassword());
            // The original user name and password are kept apart as the non-ACA credentials, not
            // thrown away.
            assertEquals(Activation.USER, AcaPreferences.getNonAcaUserName(context));
            assertEquals(Activation.PASSWORD, AcaPreferences.getNonAcaPwd(context));

            // the migration request is over (its state machine idle again) before the next one
            StateMachine requests = AcaMigrationManager.getInstance(context).stateMachine;
            assertTrue(Wait.until(5000, () -> requests.getCurrentState() == requests.getInitialState()));
            // The migrated password is copied first, so the wait below can spot the moment the
            // reissue replaces it.
            String migrated = prefs.getPassword();
            EventCenter.getInstance().broadcast(new OMRequestAcaReissueEvent());
            assertTrue(Wait.until(20000, () -> !migrated.equals(prefs.getPassword())));
            // account.password is read again after the reissue, so it holds the server's new
            // value, and the client must match it.
            assertEquals(account.password, prefs.getPassword());
            // This guards against a reissue that returns the same password as the migration.
            assertNotEquals(migrated, account.password);
            assertEquals(ProfileAssignment.ACA_MIGRATED, prefs.getCredType());
            assertTrue(standIns.activation.getRequests().contains("POST /aca/reissue"));
        }
    }
}
