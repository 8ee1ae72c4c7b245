/*
 * Tests the GC login path (AuthMethod.GC) against a PortalServer set to GC, where the credentials
 * are posted first, then a captcha is answered, then the result is polled. setUp starts the
 * portal, switches it to GC, registers one account and listens for notifications, and tearDown
 * ends the listening. One test follows the full path and also checks which cookies survive. The
 * other checks that wrong credentials end the login before any captcha is shown.
 */
package com.sollevel.auth.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.sollevel.auth.PortalDriver;
import com.sollevel.credentials.AuthMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PortalServer;
import standin.StandIns;

/** GC: the GIS credential POST, then a captcha, then the result poll, against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class GcLoginTest {

    private static final String NAI = "traveller@hotspot.example";
    private static final String PASSWORD = "s3cret";

    private StandIns standIns;
    private PortalDriver.Notifications notifications;

    @Before
    public void setUp() throws Exception {
        standIns = PortalDriver.start();
        standIns.portal.setMethod(PortalServer.Method.GC);
        standIns.portal.addAccount(NAI, PASSWORD);
        notifications = PortalDriver.listen();
    }

    @After
    public void tearDown() {
        PortalDriver.finish(notifications);
    }

    @Test
    public void captchaAfterTheCredentialsCompletesTheLogin() throws Exception {
        // The login page's cookie outlives the cookie store's clearing; others go.
        String loginUrl = standIns.portal.getHttpBase() + "/gc/login";
        // One cookie is set for the login page's URL and one for an unrelated host, to see which
        // of them the login keeps.
        CookieManager.getInstance().setCookie(loginUrl, "portal=kept");
        CookieManager.getInstance().setCookie("http://other.example/", "other=gone");
        PortalDriver.gisLogin(AuthMethod.GC, NAI, PASSWORD, false);

        CaptchaNotification shown = notifications.await(CaptchaNotification.class, 10000);
        assertNotNull("no captcha shown", shown);
        // By the time the captcha appears, the login page's cookie is still present and the other
        // host's cookie is gone.
        assertEquals("portal=kept", CookieManager.getInstance().getCookie(loginUrl));
        assertEquals(null, CookieManager.getInstance().getCookie("http://other.example/"));
        assertEquals(CaptchaNotification.CaptchaState.DisplayCaptcha, shown.getCaptchaState());
        assertFalse(standIns.portal.isOnline());
        PortalDriver.answerCaptcha(shown.getCaptchaUrl(), true);

        // 30000 ms is allowed because this path ends with a result poll.
        GisAuthNotification result = notifications.await(GisAuthNotification.class, 30000);
        assertNotNull("no login result", result);
        assertEquals(17050, result.getResponseCode());
        assertTrue(standIns.portal.isOnline());
    }

    @Test
    public void wrongCredentialsAreRejectedBeforeAnyCaptcha() throws Exception {
        // Wrong credentials fail at the first POST step, so no captcha should ever be shown.
        PortalDriver.gisLogin(AuthMethod.GC, NAI, "wrong", false);

        GisAuthNotification result = notifications.await(GisAuthNotification.class, 10000);
        assertNotNull(result);
        assertEquals(17100, result.getResponseCode());
        // first returns null here, which means no CaptchaNotification was received at all.
        assertEquals(null, notifications.first(CaptchaNotification.class));
    }
}
