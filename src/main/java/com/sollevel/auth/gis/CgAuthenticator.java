package com.sollevel.auth.gis;

import android.content.Context;

import com.sollevel.auth.AmIOnResponse;
import com.sollevel.auth.cg.captcha.CGCaptchaLaunchState;
import com.sollevel.auth.cg.captcha.CGCaptchaPollingState;
import com.sollevel.auth.cg.captcha.CGLookupState;
import com.sollevel.auth.cg.events.CGCaptchaLaunchEvt;
import com.sollevel.auth.cg.events.CGCaptchaPollEvt;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.state.CaptchaDoneState;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * GIS authenticator that adds a captcha detour after lookup and retries the login once the captcha
 * passes.
 */
public class CgAuthenticator extends GisAuthenticator implements GisAuthenticatorType
{
    /**
     * A captcha success restarts login at most this many times per login; the fourth success ends
     * with code 20001 instead.
     */
    private final int maxRedirects;
    private int       redirectCount;

    protected CGCaptchaLaunchState captchaLaunchedState;
    protected CGCaptchaPollingState captchaPollingState;
    protected CaptchaDoneState   captchaResultState;

    public CgAuthenticator(Context appContext)
    {
        super(appContext, "CGAuthenticator", "OM.CGAuthenticator");

        maxRedirects  = 3;
        redirectCount = 0;
    }

    @Override
    protected void createStates()
    {
        super.createStates();
        // Replaces the base lookup state so lookup can raise the captcha launch event.
        lookupResultState   = new CGLookupState(this);
        captchaLaunchedState = new CGCaptchaLaunchState(this);
        captchaPollingState  = new CGCaptchaPollingState(this);
        captchaResultState   = new CaptchaDoneState(this);
    }

    /**
     * Define transition table
     */
    @Override
    protected void initializeTransitionTable()
    {
        // Keeps the base transitions and only adds the captcha path on top of them.
        super.initializeTransitionTable();

    	addTransition(CGCaptchaLaunchEvt.class, lookupResultState, captchaLaunchedState);
    	addTransition(CGCaptchaPollEvt.class, captchaLaunchedState, captchaPollingState);

    	// Both captcha outcomes return to the idle state; success then starts a fresh login from
    	// there.
    	addTransition(CaptchaFailureEvt.class, captchaPollingState, initialState);
    	addTransition(CaptchaSuccessEvt.class, captchaPollingState, initialState);

    	// The user gets 300 seconds to solve the captcha before the polling state times out.
    	setStateTimeout(captchaPollingState, 300);
    }

    /**
     * A login asked for from outside starts a fresh count of captcha redirects, here and in the
     * polling state; the retries after a captcha call the base login directly and keep counting.
     */
    @Override
    public void login(AmIOnResponse base)
    {
        redirectCount = 0;
        captchaPollingState.resetRedirectCount();
        super.login(base);
    }

    /**
     * Captcha authentication failure - forward notification to the connection manager
     * @param evt CaptchaFailureEvt
     * @return boolean
     */
    protected boolean onCaptchaFailure(CaptchaFailureEvt evt)
    {
    	CaptchaNotification.CaptchaState state = CaptchaNotification.CaptchaState.CloseCaptcha;

    	// Error code 20003 maps to GatewayReject and 20002 to Timeout; any other code closes the
    	// captcha.
    	if (evt.getErrorCode() == 20003)
    		state = CaptchaNotification.CaptchaState.GatewayReject;
    	else if (evt.getErrorCode() == 20002)
    	    state = CaptchaNotification.CaptchaState.Timeout;

    	// The captcha notification goes first so the page closes before the auth result arrives.
    	notifyConnectionManager(new CaptchaNotification(state));
    	notifyConnectionManager(new GisAuthNotification(evt.getErrorCode()));

    	return true;
    }

    /**
     * The captcha landing page has been launched - notify connection manager about that
     * @param evt CGCaptchaLaunchEvt
     * @return boolean
     */
    protected boolean onCaptchaLaunch(CGCaptchaLaunchEvt evt)
    {
    	ConnectionLogger.logDiagInfoEx("OM.CGAuthenticator", String.format("Captcha landing page: %s", evt.getCaptchaURL()));
    	CaptchaNotification notification = new CaptchaNotification(CaptchaNotification.CaptchaState.DisplayCaptcha);
    	notification.setCaptchaUrl(evt.getCaptchaURL());

    	notifyConnectionManager(notification);
        return true;
    }

    /** Captcha poll started */
    protected boolean onCaptchaPoll(CGCaptchaPollEvt evt)
    {
    	ConnectionLogger.logDiagInfoEx("OM.CGAuthenticator", "Starting Captcha poll");
    	return true;
    }

    /**
     * Captcha page input has succeeded - start the login again
     * @param evt CaptchaSuccessEvt
     * @return boolean
     */
    protected boolean onCaptchaSuccess(CaptchaSuccessEvt evt)
    {
    	ConnectionLogger.logDiagInfoEx("OM.CGAuthenticator", "Captcha page validation success");
    	notifyConnectionManager(new CaptchaNotification(CaptchaNotification.CaptchaState.CaptchaSuccess));

    	// The pre-increment counts this success before the check, so logins are retried on the
    	// first three successes of one login.
    	if (++redirectCount <= maxRedirects) {

    	    // A null response makes the base login use the first AmIOn entry from the
    	    // configuration.
    	    super.login(null);
    	}
    	else
    	{
    		// Too many captcha redirects, notify connection manager
    		ConnectionLogger.logDiagInfoEx("OM.CGAuthenticator", "Exceeded captcha redirects");
    		notifyConnectionManager(new GisAuthNotification(20001));
    	}
    	return true;
    }

    @Override
    protected boolean onEvent(StateMachineEvent evt)
    {
    	// An exact class match is used, so subclasses of these events fall through to the base
    	// handler.
    	Class<?> evtClass = evt.getClass();

        if (evtClass.equals(CGCaptchaLaunchEvt.class))
        	return onCaptchaLaunch((CGCaptchaLaunchEvt) evt);

        if (evtClass.equals(CGCaptchaPollEvt.class))
        	return onCaptchaPoll((CGCaptchaPollEvt) evt);

        if (evtClass.equals(CaptchaSuccessEvt.class))
        	return onCaptchaSuccess((CaptchaSuccessEvt) evt);

        if (evtClass.equals(CaptchaFailureEvt.class))
            return onCaptchaFailure((CaptchaFailureEvt) evt);

        return super.onEvent(evt);
    }
}
