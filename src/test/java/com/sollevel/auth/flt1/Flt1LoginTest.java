/*
 * Runs the FLT1 in-flight activation against the test portal by calling the FLT1 authenticator
 * with activate and state URLs and reading the code of the FLT1AuthNotification that follows. The
 * portal's account, the number of polls it answers before reporting active, and whether the
 * in-flight service is available are set per test. tearDown puts the last two back. result() waits
 * for one notification and then clears notifications and closes authenticators, so several
 * activations can follow one another in one test.
 */
package com.sollevel.auth.flt1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sollevel.auth.ActivationUrls;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.PortalDriver;
import com.sollevel.config.PolicyUrl;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.credentials.AuthMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PortalServer;
import standin.StandIns;

/** FLT1 in-flight activation (JSON POST, then state polls) against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class Flt1LoginTest {

    private static final String NAI = "flyer@inflight.example";
    private static final String PASSWORD = "boarding";

    private StandIns standIns;
    private PortalDriver.Notifications notifications;

    @Before
    public void setUp() throws Exception {
        // Plain start with no activation bundle, since the activation here is started directly.
        standIns = PortalDriver.start();
        standIns.portal.setMethod(PortalServer.Method.FLT1);
        standIns.portal.addAccount(NAI, PASSWORD);
        notifications = PortalDriver.listen();
    }

    @After
    public void tearDown() {
        PortalDriver.finish(notifications);
        // Resets the poll count and service availability that tests change, so the next test
        // starts with an immediate activation and the service up.
        standIns.portal.setActivationPolls(0);
        standIns.portal.setInflightServiceAvailable(true);
    }

    /** The activation as LoggingInState starts it, with the policy's activate and state URLs. */
    private void activate(String nai, String password) {
        String base = standIns.portal.getHttpBase();
        AuthController auth = PortalDriver.authenticator(AuthMethod.FLT1);
        // Credentials are set on the controller before login, which reads them for the JSON POST.
        auth.setUserCreds(nai, password, false);
        // Both URLs come from the portal's base; the null and 0 are passed as they stand.
        auth.login(new ActivationUrls(new PolicyUrl(base + "/flt1/activate", null, 0),
                new PolicyUrl(base + "/flt1/state", null, 0)));
    }

    private int result() {
        // Waits up to 20 s; a missing notification fails the test with "no FLT1 result".
        FLT1AuthNotification n = notifications.await(FLT1AuthNotification.class, 20000);
        assertNotNull("no FLT1 result", n);
        notifications.clear();
        // Closing the authenticators lets the next activate() in the same test get a fresh
        // controller.
        AuthenticatorFactory.closeAuthenticators();
        return n.getResponseCode();
    }

    @Test
    public void activationIsPolledUntilActive() throws Exception {
        // The portal answers one state poll before reporting the device active, so success proves
        // the client keeps polling.
        standIns.portal.setActivationPolls(1);
        activate(NAI, PASSWORD);

        assertEquals(26050, result());
        assertTrue(standIns.portal.isOnline());
        // Once active, the internet probe gets a plain 200 with no redirect.
        assertEquals(200, PortalDriver.probe().getResponseCode());
    }

    @Test
    public void portalErrorsMapToTheirCodes() throws Exception {
        activate(NAI, "wrong");
        // A wrong password maps to 26010 and leaves the portal offline.
        assertEquals(26010, result());
        assertFalse(standIns.portal.isOnline());

        standIns.portal.setInflightServiceAvailable(false);
        activate(NAI, PASSWORD);
        // An unavailable in-flight service maps to 26009; it is switched back on before the next
        // activation.
        assertEquals(26009, result());
        standIns.portal.setInflightServiceAvailable(true);

        activate(NAI, PASSWORD);
        assertEquals(26050, result());
        // a second activation of an active device is reported as success too (5500)
        activate(NAI, PASSWORD);
        assertEquals(26050, result());
    }
}
