/*
 * Runs GIS logins and logoff against the test gateway and checks the GisAuthNotification code for
 * each gateway behaviour: success, wrong password, missing authentication server, AAA timeout,
 * plain-HTTP login URL, pending replies, and no gateway at all. Gateway state, secure-login mode
 * and pending poll count are set per test, and tearDown restores them. Tests that log in twice
 * close the authenticators and clear notifications in between so each await sees only the new
 * result.
 */
package com.sollevel.auth.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.PortalDriver;
import com.sollevel.config.LogOffUrlStore;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.credentials.AuthMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PortalServer;
import standin.StandIns;

/** GIS (WISPr) login and logoff against the stand-in gateway, as LoggingInState/LoggingOutState run them. */
@RunWith(RobolectricTestRunner.class)
public class GisLoginTest {

    private static final String NAI = "traveller@hotspot.example";
    /**
     * Holds an '&', a character with meaning in form and query encoding, and the login with it
     * must still succeed.
     */
    private static final String PASSWORD = "s3cret&pass";

    private StandIns standIns;
    private PortalDriver.Notifications notifications;

    @Before
    public void setUp() throws Exception {
        standIns = PortalDriver.start();
        standIns.portal.setMethod(PortalServer.Method.GIS);
        standIns.portal.addAccount(NAI, PASSWORD);
        notifications = PortalDriver.listen();
    }

    @After
    public void tearDown() {
        PortalDriver.finish(notifications);
        standIns.portal.setGatewayState(PortalServer.GatewayState.NORMAL);
        standIns.portal.setSecureLogin(true);
        standIns.portal.setPendingAuthPolls(0);
    }

    @Test
    public void logsInThroughTheInterceptedCheckAndLogsOff() throws Exception {
        // The returned controller is kept because the logoff later runs on the same instance.
        AuthController auth = PortalDriver.gisLogin(AuthMethod.GIS, NAI, PASSWORD, false);

        GisAuthNotification login = notifications.await(GisAuthNotification.class, 10000);
        assertNotNull("no GIS result", login);
        assertEquals(17050, login.getResponseCode());
        assertTrue(standIns.portal.isOnline());
        // After login the internet probe gets 200; after logoff it gets 302 again.
        assertEquals(200, PortalDriver.probe().getResponseCode());

        // LoggingInState keeps the logoff URL per SSID; LoggingOutState logs off with it
        LogOffUrlStore store = new LogOffUrlStore();
        store.load(PortalDriver.context());
        // The controller is cast to LogOffUrlProvider to read the logoff URL the gateway gave,
        // stored under the SSID as LoggingInState does.
        store.add("StandinHotspot", ((LogOffUrlProvider) auth).getLogOffURL());
        // Cleared so the next await returns the logoff notification and not the login one.
        notifications.clear();
        auth.logoff(store.getLogOffUrl("StandinHotspot"));

        GisAuthNotification logoff = notifications.await(GisAuthNotification.class, 10000);
        assertNotNull("no logoff result", logoff);
        // 150 is the logoff success code, after which the portal is offline and the probe is
        // redirected again.
        assertEquals(150, logoff.getResponseCode());
        assertFalse(standIns.portal.isOnline());
        assertEquals(302, PortalDriver.probe().getResponseCode());
    }

    @Test
    public void wrongPasswordIsRejectedWith17100AndKeepsTheCredentialsTried() throws Exception {
        PortalDriver.gisLogin(AuthMethod.GIS, NAI, "wrong", false);

        GisAuthNotification result = notifications.await(GisAuthNotification.class, 10000);
        assertNotNull(result);
        assertEquals(17100, result.getResponseCode());
        // Even on rejection the notification carries the NAI that was tried.
        assertEquals(NAI, result.getNAIString());
        assertFalse(standIns.portal.isOnline());
    }

    @Test
    public void gatewayFaultsMapToTheirCodes() throws Exception {
        // no authentication server: the redirect itself carries 105
        standIns.portal.setGatewayState(PortalServer.GatewayState.AUTH_SERVER_DISABLED);
        PortalDriver.gisLogin(AuthMethod.GIS, NAI, PASSWORD, false);
        // A missing authentication server maps to 17105, that is 17000 plus the 105 in the
        // redirect.
        assertEquals(17105, notifications.await(GisAuthNotification.class, 10000).getResponseCode());
        // Closed and cleared so the second login below starts fresh and its await cannot return
        // this result.
        AuthenticatorFactory.closeAuthenticators();
        notifications.clear();

        // the AAA server does not answer: the login reply carries 102
        standIns.portal.setGatewayState(PortalServer.GatewayState.AAA_TIMEOUT);
        PortalDriver.gisLogin(AuthMethod.GIS, NAI, PASSWORD, false);
        // 17102, from the 102 in the login reply; the portal stays offline.
        assertEquals(17102, notifications.await(GisAuthNotification.class, 10000).getResponseCode());
        assertFalse(standIns.portal.isOnline());
    }

    @Test
    public void plainHttpLoginUrlIsRefusedUnlessThePolicyAllowsIt() throws Exception {
        // The gateway now gives a plain-HTTP login URL.
        standIns.portal.setSecureLogin(false);
        PortalDriver.gisLogin(AuthMethod.GIS, NAI, PASSWORD, false);
        // With the last argument false, the plain-HTTP login URL is refused with 17503 and nothing
        // is sent.
        assertEquals(17503, notifications.await(GisAuthNotification.class, 10000).getResponseCode());
        assertFalse(standIns.portal.isOnline());
        AuthenticatorFactory.closeAuthenticators();
        notifications.clear();

        // The same login with the last argument true goes through over plain HTTP and succeeds.
        PortalDriver.gisLogin(AuthMethod.GIS, NAI, PASSWORD, true);
        assertEquals(17050, notifications.await(GisAuthNotification.class, 10000).getResponseCode());
        assertTrue(standIns.portal.isOnline());
    }

    @Test
    public void pendingReplyIsPolledUntilTheGatewayDecides() throws Exception {
        // The gateway answers pending twice before deciding; the single 17050 shows the client
        // polled on instead of reporting the pending state.
        standIns.portal.setPendingAuthPolls(2);
        PortalDriver.gisLogin(AuthMethod.GIS, NAI, PASSWORD, false);

        assertEquals(17050, notifications.await(GisAuthNotification.class, 10000).getResponseCode());
        assertTrue(standIns.portal.isOnline());
    }

    @Test
    public void alreadyOnlineCheckIsReportedAs14407WithoutLogin() throws Exception {
        // With no gateway set, the internet check is not intercepted, so the client reports 14407
        // and never posts credentials.
        standIns.amIOn.setGateway(null);
        PortalDriver.gisLogin(AuthMethod.GIS, NAI, PASSWORD, false);

        assertEquals(14407, notifications.await(GisAuthNotification.class, 10000).getResponseCode());
        assertFalse(standIns.portal.isOnline());
    }
}
