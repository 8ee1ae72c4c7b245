/*
 * Checks the ACA e-mail path from start to end under Robolectric. The test activates against
 * StandIns with an account flagged emailRequired and one company domain. A background update to
 * profile version 2 moves AcaMigrationManager into EMAIL_VERIFICATION_START and stores the domain
 * list and profile id. An address broadcast on EventCenter is then answered with an
 * OMAcaMigrationResponseEvent. The manager's state machine must be idle again before the address
 * is sent, so the new request is not taken while the first one is still running.
 */
package com.sollevel.aca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvalix.spotla.MainActivity;
import com.sollevel.config.AcaPreferences;
import com.sollevel.credentials.ProfileAssignment;
import com.sollevel.config.UserPreferences;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMAcaMigrationResponseEvent;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.statemachine.StateMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import standin.ProvisioningServer;
import standin.ProvisioningServer.Kind;
import standin.StandIns;
import testing.Activation;
import testing.Wait;

/**
 * Result codes: a company that needs an e-mail address answers emailRequired with its domains,
 * the e-mail the user then gives is checked, an address outside those domains is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AcaEmailVerificationTest {

    @Test
    public void emailRequiredThenUnknownCompany() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            Context context = Activation.context();
            ProvisioningServer.Profile profile = Activation.install(standIns);
            profile.put(Kind.Profile, "Accounts.xml", Activation.accountsXml(true));
            // The emailRequired flag and the company domain are set before activation, so the
            // server already holds them when the migration request reaches it.
            standIns.activation.getAccount(Activation.USER + "@" + Activation.DOMAIN).emailRequired = true;
            standIns.activation.addCompanyDomain("corp.example");
            Activation.activate(standIns);

            // A new profile version gives the background update something to provision, and that
            // provisioning starts the ACA step.
            Activation.setVersion(profile, 2);
            Activation.runBackgroundUpdate();
            // The UI state is kept as an int, so it is compared with the enum's ordinal() and not
            // with the constant itself.
            assertTrue(Wait.until(20000, () -> AcaPreferences.getAcaUIState(context)
                    == AcaMigrationManager.AcaUiState.EMAIL_VERIFICATION_START.ordinal()));
            assertEquals(Arrays.asList("corp.example"), AcaPreferences.getAcaDomainList(context));
            assertEquals(Activation.PROFILE_ID, AcaPreferences.getProfileId(context));
            StateMachine requests = AcaMigrationManager.getInstance(context).stateMachine;
            // The migration request that led to the e-mail prompt has to finish first, or the
            // address event could arrive while the state machine is still busy.
            assertTrue(Wait.until(5000, () -> requests.getCurrentState() == requests.getInitialState()));

            // The receiver may run on another thread, so the answer goes through an
            // AtomicReference that the test thread polls until it is non-null.
            AtomicReference<AcaMigrationManager.AcaMigrationResponse> response = new AtomicReference<>();
            EventCenter.getInstance().subscribe(OMAcaMigrationResponseEvent.class,
                    new EventReceiver<OMAcaMigrationResponseEvent>() {
                        @Override
                        public void onEvent(OMAcaMigrationResponseEvent event) {
                            response.set(event.getAcaMigrationResponse());
                        }
                    });
            // The subscription above is made before this broadcast, so the answer cannot come
            // before anyone is listening.
            EventCenter.getInstance().broadcast(new OMAcaEmailAddressProvidedEvent("me@elsewhere.example"));
            assertTrue(Wait.until(20000, () -> response.get() != null));
            // This address is outside the one registered domain, so it is refused with
            // INVALID_EMAIL_COMPANY_NOT_FOUND.
            assertEquals(AcaMigrationManager.AcaMigrationResponse.INVALID_EMAIL_COMPANY_NOT_FOUND, response.get());
            // The credential type staying MANUAL_ASSIGNED shows that a refused address leaves the
            // user's credentials as they were.
            assertEquals(ProfileAssignment.MANUAL_ASSIGNED, UserPreferences.getInstance(context).getCredType());
        }
    }
}
