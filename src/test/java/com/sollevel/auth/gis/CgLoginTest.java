/*
 * Tests the captcha-then-GIS login path (AuthMethod.CG) against a PortalServer set to CG. setUp
 * starts the portal through PortalDriver, switches it to CG, registers one account and starts
 * listening for notifications, and tearDown ends the listening. Each test starts a login and waits
 * for a CaptchaNotification, then answers the captcha or ends the gateway sessions. It then waits
 * for the GisAuthNotification and checks its response code and whether the portal is online. Login
 * runs off the test thread, so every result is awaited with a timeout.
 */
package com.sollevel.auth.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sollevel.auth.PortalDriver;
import com.sollevel.credentials.AuthMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PortalServer;
import standin.StandIns;

/** CG: a captcha before the GIS login, against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class CgLoginTest {

    /**
     * The only account registered on the portal in setUp; any other password is refused.
     */
    private static final String NAI = "traveller@hotspot.example";
    private static final String PASSWORD = "s3cret";

    private StandIns standIns;
    private PortalDriver.Notifications notifications;

    /**
     * The portal's method and account are set before listening begins, so no notification from a
     * login can be missed.
     */
    @Before
    public void setUp() throws Exception {
        standIns = PortalDriver.start();
        standIns.portal.setMethod(PortalServer.Method.CG);
        standIns.portal.addAccount(NAI, PASSWORD);
        notifications = PortalDriver.listen();
    }

    @After
    public void tearDown() {
        PortalDriver.finish(notifications);
    }

    @Test
    public void answeredCaptchaLeadsToTheGisLogin() throws Exception {
        PortalDriver.gisLogin(AuthMethod.CG, NAI, PASSWORD, false);

        CaptchaNotification shown = notifications.await(CaptchaNotification.class, 10000);
        assertNotNull("no captcha shown", shown);
        assertEquals(CaptchaNotification.CaptchaState.DisplayCaptcha, shown.getCaptchaState());
        // While the captcha is unanswered, the portal must not be online yet.
        assertFalse(standIns.portal.isOnline());
        // Answering correctly lets the login go on to the GIS credential step.
        PortalDriver.answerCaptcha(shown.getCaptchaUrl(), true);

        GisAuthNotification result = notifications.await(GisAuthNotification.class, 20000);
        assertNotNull("no login result", result);
        // 17050 is the code asserted together with the portal going online.
        assertEquals(17050, result.getResponseCode());
        assertTrue(standIns.portal.isOnline());
    }

    /**
     * Four separate logins by the same authenticator run one after another; each must get its own
     * captcha and reach a result, so retries are not shared between logins.
     */
    @Test
    public void eachLoginOfTheSameAuthenticatorGetsItsOwnCaptchaRetries() throws Exception {
        // Three logins refused after their captcha, then a fourth with the right password.
        for (int attempt = 1; attempt <= 4; attempt++) {
            // Clearing old notifications and ending gateway sessions gives each attempt a fresh
            // start, so await only sees this attempt's captcha.
            notifications.clear();
            standIns.portal.endSessions();
            PortalDriver.gisLogin(AuthMethod.CG, NAI, attempt < 4 ? "wrong" : PASSWORD, false);
            CaptchaNotification shown = notifications.await(CaptchaNotification.class, 10000);
            assertNotNull("no captcha shown", shown);
            PortalDriver.answerCaptcha(shown.getCaptchaUrl(), true);
            GisAuthNotification result = notifications.await(GisAuthNotification.class, 20000);
            assertNotNull("no login result", result);
            // Attempts 1 to 3 use "wrong" and expect 17100; attempt 4 uses the right password and
            // expects 17050.
            assertEquals(attempt < 4 ? 17100 : 17050, result.getResponseCode());
        }
        assertTrue(standIns.portal.isOnline());
    }

    @Test
    public void wrongAnswersBeyondTheGatewayLimitAreRejectedWith20003() throws Exception {
        // With a limit of 1, a single wrong answer already exceeds what the gateway allows.
        standIns.portal.setCaptchaRetryLimit(1);
        PortalDriver.gisLogin(AuthMethod.CG, NAI, PASSWORD, false);

        CaptchaNotification shown = notifications.await(CaptchaNotification.class, 10000);
        PortalDriver.answerCaptcha(shown.getCaptchaUrl(), false);

        GisAuthNotification result = notifications.await(GisAuthNotification.class, 20000);
        assertNotNull("no result", result);
        assertEquals(20003, result.getResponseCode());
        // The gateway's rejection also shows up as a GatewayReject captcha notification among
        // everything received.
        assertTrue(notifications.received.stream().anyMatch(n -> n instanceof CaptchaNotification
                && ((CaptchaNotification) n).getCaptchaState() == CaptchaNotification.CaptchaState.GatewayReject));
        assertFalse(standIns.portal.isOnline());
    }

    @Test
    public void captchaSessionEndedByTheGatewayFailsWith20001() throws Exception {
        PortalDriver.gisLogin(AuthMethod.CG, NAI, PASSWORD, false);

        CaptchaNotification shown = notifications.await(CaptchaNotification.class, 10000);
        assertNotNull("no captcha shown", shown);
        // The sessions are ended while the captcha is still pending, so it is never answered.
        standIns.portal.endSessions();

        GisAuthNotification result = notifications.await(GisAuthNotification.class, 20000);
        assertNotNull("no result", result);
        assertEquals(20001, result.getResponseCode());
        assertFalse(standIns.portal.isOnline());
    }
}
