/*
 * Runs the GIS login state machine with a captcha step after authentication. From the
 * authenticating state a captcha launch leads to polling, and a captcha success leads to a state
 * that waits for the final auth success or failure. createStates swaps in its own lookup and
 * authenticating states, and the transition table here replaces the base table instead of
 * extending it. Captcha events become CaptchaNotification broadcasts through the inherited
 * notifyConnectionManager. All other events fall through to the base handlers for lookup, login
 * and logoff results.
 */
package com.sollevel.auth.gis;

import android.content.Context;

import com.sollevel.auth.gc.events.GCCaptchaLaunchEvt;
import com.sollevel.auth.gc.events.GCCaptchaPollEvt;
import com.sollevel.auth.gc.events.GCCaptchaSuccessEvt;
import com.sollevel.auth.gc.states.AuthPollState;
import com.sollevel.auth.gc.states.AuthenticateState;
import com.sollevel.auth.gc.states.CaptchaLaunchState;
import com.sollevel.auth.gc.states.CaptchaPollingState;
import com.sollevel.auth.gc.states.LookupState;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.CaptchaFailureEvt;
import com.sollevel.auth.gis.events.CloseCaptchaEvent;
import com.sollevel.auth.gis.events.ExitEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.state.CaptchaDoneState;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.StateMachineEvent;

public class GcAuthenticator extends GisAuthenticator implements GisAuthenticatorType
{


    private static Context appContext;


    protected CaptchaLaunchState captchaLaunchedState;
    protected CaptchaPollingState captchaPollingState;
    protected CaptchaDoneState captchaRejectState;
    /**
     * Entered on captcha success and left only on AuthSuccessEvt, which goes to
     * authenticatedState, or on AuthFailureEvt, which goes to initialState, under a 40 timeout.
     */
    protected AuthPollState captchaSuccessState;

    public GcAuthenticator(Context appContext)
    {

        super(appContext, "GCAuthenticator", "OM.GCAuthenticator");

        GcAuthenticator.appContext = appContext;

    }

    /**
     * super runs first, so every base state exists before lookup and authenticating are replaced;
     * states the base creates and this method does not replace are kept.
     */
    @Override
    protected void createStates()
    {
        super.createStates();
        lookupResultState = new LookupState(this);
        authenticatingState = new AuthenticateState(this);
        captchaLaunchedState = new CaptchaLaunchState(this);
        captchaPollingState = new CaptchaPollingState (this);
        captchaRejectState = new CaptchaDoneState(this);
        captchaSuccessState = new AuthPollState (this);
    }

    /**
     * Define transition table
     */
    @Override
    protected void initializeTransitionTable()
    {

        // super.initializeTransitionTable is not called, so this list is the whole table and any
        // base transition still wanted must be repeated here.
        addTransition(LookupEvt.class, initialState, lookupResultState);
        addTransition(LookupFailedEvt.class, lookupResultState, initialState);

        addTransition(AuthenticateEvt.class, lookupResultState, authenticatingState);
        addTransition(AuthSuccessEvt.class, lookupResultState, authenticatedState);
        addTransition(AuthSuccessEvt.class, authenticatingState, authenticatedState);

        // A captcha can only be launched from the authenticating state and polled only after
        // launch; the same event in any other state has no entry here.
        addTransition(GCCaptchaLaunchEvt.class, authenticatingState, captchaLaunchedState);
        addTransition(GCCaptchaPollEvt.class, captchaLaunchedState, captchaPollingState);

        // Failure leaves polling only, and it returns to idle; onCaptchaFailure reports the
        // reason.
        addTransition(CaptchaFailureEvt.class, captchaPollingState, initialState);

        addTransition(GCCaptchaSuccessEvt.class, captchaPollingState, captchaSuccessState);
        addTransition(AuthSuccessEvt.class, captchaSuccessState, authenticatedState);

        addTransition(AuthFailureEvt.class, captchaSuccessState, initialState);

        addTransition(LogoffEvt.class, authenticatedState, loggingOffState);
        addTransition(LogoffDoneEvt.class, loggingOffState, initialState);

        addTransition(ExitEvt.class, exitState, finalState);
        // An auth failure from exitState goes back to idle rather than to finalState.
        addTransition(AuthFailureEvt.class, exitState, initialState);
        addTransition(LogoffEvt.class, exitState, loggingOffState);

        // The values use the same units as the base class's 40 for authenticating, so polling is
        // given far longer than the post-captcha wait.
        setStateTimeout(captchaSuccessState, 40);
        setStateTimeout(captchaPollingState, 300);

    }


    /**
     * Captcha authentication failure - forward notification to the connection manager
     * @param evt CaptchaFailureEvt
     * @return boolean
     */
    protected boolean onCaptchaFailure(CaptchaFailureEvt evt)
    {
    	// Every error code except 20002 maps to CloseCaptcha; for example, 20002 closes with
    	// Timeout and any other code closes with CloseCaptcha.
    	CaptchaNotification.CaptchaState state = CaptchaNotification.CaptchaState.CloseCaptcha;

    	if (evt.getErrorCode() == 20002)
    	    state = CaptchaNotification.CaptchaState.Timeout;

    	// The captcha state is broadcast first and then the raw error code, so listeners see the
    	// two in that order.
    	notifyConnectionManager(new CaptchaNotification(state));
    	notifyConnectionManager(new GisAuthNotification(evt.getErrorCode()));

    	return true;
    }

    /**
     * The captcha landing page has been launched - notify connection manager about that
     * @param evt GCCaptchaLaunchEvt
     * @return boolean
     */
    protected boolean onCaptchaLaunch(GCCaptchaLaunchEvt evt)
    {
        ConnectionLogger.logDiagInfoEx("OM.GCAuthenticator", String.format("Captcha landing page: %s", evt.getCaptchaURL()));
    	CaptchaNotification notification = new CaptchaNotification(CaptchaNotification.CaptchaState.DisplayCaptcha);
    	notification.setCaptchaUrl(evt.getCaptchaURL());

    	notifyConnectionManager(notification);
        return true;
    }

    /** Captcha poll started */
    protected boolean onCaptchaPoll(GCCaptchaPollEvt evt)
    {
    	ConnectionLogger.logDiagInfoEx("OM.GCAuthenticator", "Starting Captcha poll");
    	return true;
    }

    /**
     * Captcha page input has succeeded - notify connection manager about that
     * @param evt GCCaptchaSuccessEvt
     * @return boolean
     */
    protected boolean onCaptchaSuccess(GCCaptchaSuccessEvt evt)
    {
        ConnectionLogger.logDiagInfoEx("OM.GCAuthenticator", "Captcha page validation success");
        // Stamps the event with the dynamic-password flag saved by setUserCreds. Login is not
        // restarted here; the machine instead moves to captchaSuccessState and waits for the auth
        // result.
        evt.setHasDynPassword(hasDynPassword);

    	notifyConnectionManager(new CaptchaNotification(CaptchaNotification.CaptchaState.CaptchaSuccess));

    	return true;
    }

    protected boolean onCloseCaptchaEvent(CloseCaptchaEvent evt)
    {

        // Forwards the captcha state carried by the event unchanged. CloseCaptchaEvent has no
        // entry in this transition table.
        notifyConnectionManager (new CaptchaNotification(evt.getCaptchaState()));
        return true;


    }

    @Override
    protected boolean onEvent(StateMachineEvent evt)
    {
    	Class<?> evtClass = evt.getClass();

        // Matching uses the exact class, so a subclass of one of these events is not caught here
        // and goes to super.onEvent.
        if (evtClass.equals(GCCaptchaLaunchEvt.class))
        	return onCaptchaLaunch((GCCaptchaLaunchEvt) evt);

        if (evtClass.equals(GCCaptchaPollEvt.class))
        	return onCaptchaPoll((GCCaptchaPollEvt) evt);

        if (evtClass.equals(GCCaptchaSuccessEvt.class))
        	return onCaptchaSuccess((GCCaptchaSuccessEvt) evt);

        if (evtClass.equals(CaptchaFailureEvt.class))
            return onCaptchaFailure((CaptchaFailureEvt) evt);

        if (evtClass.equals(CloseCaptchaEvent.class))
            return onCloseCaptchaEvent((CloseCaptchaEvent) evt);


        return super.onEvent(evt);
    }
}
