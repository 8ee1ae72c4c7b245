/*
 * Drives one DS login end to end and waits up to 10 s for its DSAuthNotification, asserting the
 * code this path reports. The listener is opened before login so the notification cannot arrive
 * unheard. The finally block stops the listener and closes every authenticator, so the next test
 * starts without leftover authenticators.
 */
package com.cytaren.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sollevel.auth.AmIOnResponse;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.PortalDriver;
import com.sollevel.auth.gis.DSAuthNotification;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.credentials.AuthMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DS login through IxviRioAuthenticator, DsHelper and OMDSHotspot; the native DS SDK is not
 * available here, and the path reports that as "not initialised" (153).
 */
@RunWith(RobolectricTestRunner.class)
public class DsLoginTest {

    @Test
    public void loginWithoutTheSdkReportsNotInitialised() throws Exception {
        PortalDriver.start();
        PortalDriver.Notifications notifications = PortalDriver.listen();
        try {
            AuthController auth = PortalDriver.authenticator(AuthMethod.DS);
            // as LoggingInState: a single DS record, login after the internet check failed
            auth.setAuthRetryEnabled(true);
            // The AmIOnResponse is built from the driver's probe and AmIOn list, which is the
            // input login is given after the internet check.
            auth.login(new AmIOnResponse(PortalDriver.probe(), PortalDriver.amIOnList()));

            DSAuthNotification result = notifications.await(DSAuthNotification.class, 10000);
            assertNotNull("no DS result", result);
            assertEquals(OMDSHotspot.DS_CONNECT_REG_UNKNOWN, result.getResponseCode());
        } finally {
            notifications.stop();
            AuthenticatorFactory.closeAuthenticators();
        }
    }
}
