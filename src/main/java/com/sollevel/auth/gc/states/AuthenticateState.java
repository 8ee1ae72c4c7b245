package com.sollevel.auth.gc.states;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sollevel.auth.gc.events.GCCaptchaLaunchEvt;
import com.sollevel.auth.gis.message.GisMessage;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.StateMachine;

/**
 * GC authentication state.
 */
public class AuthenticateState extends com.sollevel.auth.gis.state.AuthenticateState
{
    /**
     * Constructs the GC authentication state.
     * @param p reference to the parent state machine.
     */
    public AuthenticateState(StateMachine p)
    {
        super("GCAuthenticateState", p);
    }

    /**
     * Sets up the cookie for the login URL before the parent state's entry handling.
     */
    @Override
    public void onEnter()
    {
        // Cookies are prepared before the parent's entry handling, which may start the login
        // request.
        setupCookie();
        super.onEnter();
    }
    
    /**
     * Processes the GIS information received from the Access Point. A captcha
     * redirect launches the captcha; any other message is handled by the parent.
     *
     * @param msg  gis message
     */
    @Override
    protected void processGISInfo(GisMessage msg)
    {
        ConnectionLogger.logDiagInfoEx(label,"processGISInfo started with GIS Message: " + msg.toString());
        int encType = msg.getMessageType();
        int responseCode = msg.getResponseCode();
        // Only message type 120 with response code 201 launches the captcha; every other
        // combination, including type 120 with another code, goes to the parent.
        if(encType != 120 ||
           responseCode != 201)
        {
            super.processGISInfo(msg);
            return;
        }
        // Any delay the server asks for is honoured before the captcha is launched.
        super.handleDelay(msg.getDelay());

        super.addLeafAccumulator(new LeafAccumulator("GISMessage", msg.toString()));
        super.addLeafAccumulator(new LeafAccumulator("CaptchaURL", msg.getRedirectionURL()));

        GCCaptchaLaunchEvt captchaLaunchEvt = new GCCaptchaLaunchEvt(msg);
        // The launch event shares this state's accumulator so the records added above travel with
        // it.
        captchaLaunchEvt.setAccumulator(accumulator);
        super.postEvent(captchaLaunchEvt);
    }
    
    /**
     * Syncs the WebKit cookie store, enables cookies, reads the cookie stored for the login URL,
     * clears the store and then sets that cookie back on the URL.
     */
    protected void setupCookie()
    {
        // Requires a LoginPayload; any other payload type throws ClassCastException.
        String url = ((LoginPayload)getPayload()).getLoginURL();
        CookieSyncManager.createInstance(appContext).sync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The login URL's cookie is read before all cookies are removed, so it alone is kept.
        String cookie = cookieManager.getCookie(url);
        cookieManager.removeAllCookie();
        // The platform's WebView ignores a null cookie value; not every CookieManager does.
        if (cookie != null)
            cookieManager.setCookie(url, cookie);
    }
}
