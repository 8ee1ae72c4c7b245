/*
 * Drives login and logoff through a state machine. login posts a LookupEvt built from a config
 * auth result or from the first configured AmIOn entry; lookup leads to authenticating, and the
 * success or failure events send results back to listeners. Credentials, TLS protocols, the
 * secure-login flag, the retry flag and the accumulator are stored by setters and read when events
 * are built or handled, so they need to be set before login. onEvent routes each event to a
 * handler that either fills the LoginPayload or broadcasts a GisAuthNotification. The logoff URL
 * captured on success is what getLogOffURL later returns.
 */
package com.sollevel.auth.gis;

import android.content.Context;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.AmIOnResponse;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.ConfigAuthResult;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.ExitEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.auth.gis.state.AuthenticateState;
import com.sollevel.auth.gis.state.DoneAuthenticatingState;
import com.sollevel.auth.gis.state.ExitState;
import com.sollevel.auth.gis.state.IdleState;
import com.sollevel.auth.gis.state.LoggingOutState;
import com.sollevel.auth.gis.state.LookupState;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.device.StringUtils;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.sqm.RecordMarker;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * State machine for Gateway Identification Service (GIS) authentication: lookup, login and logoff.
 * Results are broadcast to the connection manager as notifications.
 */
public class GisAuthenticator extends StateMachine implements LogOffUrlProvider
{
	/**
	 * Attached to every LookupEvt and LogoffEvt, and it receives the login URL trace in
	 * onAuthenticate, which dereferences it, so setAccumulator must run before an AuthenticateEvt
	 * arrives.
	 */
	protected CompositeAccumulator accumulator;
    protected RecordMarker 	connectionHelper = null;
    private boolean       authRetryEnabled;
    protected String loginUrl;
    /**
     * Null until the first AuthSuccessEvt, then replaced by each success.
     */
    protected String        logOffUrl;
    private boolean       allowedInSecureLogin;
    protected String        userName;
    protected String        password;
    /**
     * Passed into the LoginPayload, and GcAuthenticator copies it onto its captcha success event.
     */
    protected boolean 		hasDynPassword;
    protected IdleState initialState;
    protected LookupState lookupResultState;
    protected AuthenticateState authenticatingState;
    protected DoneAuthenticatingState authenticatedState;
    protected LoggingOutState loggingOffState;
    protected ExitState finalState;
    protected AnyState exitState;
    private String[] tlsProtocols;

    public GisAuthenticator(Context appContext)
    {
        this(appContext, "GISAuthenticator", "OM.GISAuthenticator");
    }

    /**
     * Lets subclasses choose their own thread name and log tag.
     */
    protected GisAuthenticator(Context appContext, String threadName, String TAG)
    {
        super(appContext, threadName, TAG);
    }


    @Override
    protected void createStates()
    {
        initialState = new IdleState(this);
        lookupResultState = new LookupState(this);
        authenticatingState = new AuthenticateState(this);
        authenticatedState = new DoneAuthenticatingState(this);
        loggingOffState = new LoggingOutState(this);
        finalState = new ExitState(this);
        exitState = new AnyState(this);
    }

    @Override
    public com.sollevel.statemachine.State getFinalState()
    {
        return finalState;
    }

    @Override
    public com.sollevel.statemachine.State getInitialState()
    {
        return initialState;
    }

    @Override
    public String getLogOffURL()
    {
        return logOffUrl;
    }

    @Override
    public void initialize()
    {
        super.start();
    }

    /**
     * Define transition table
     */
    @Override
    protected void initializeTransitionTable() {
        addTransition(LookupEvt.class, initialState, lookupResultState);
        addTransition(LookupFailedEvt.class, lookupResultState, initialState);
        addTransition(AuthenticateEvt.class, lookupResultState, authenticatingState);
        addTransition(AuthSuccessEvt.class, lookupResultState, authenticatedState); // we already authenticated
       addTransition(AuthSuccessEvt.class, authenticatingState, authenticatedState);
        addTransition(AuthFailureEvt.class, authenticatingState, initialState);
        addTransition(LogoffEvt.class, authenticatedState, loggingOffState);
        addTransition(LogoffDoneEvt.class, loggingOffState, initialState);
        addTransition(ExitEvt.class, exitState, finalState);
        addTransition(LogoffEvt.class, exitState, loggingOffState); // Cancel current activity if LogoffEvt occurs
        // This 40 is the default; setAuthTimeout can only replace it with a larger value.
        setStateTimeout(authenticatingState, 40);
    }

    @Override
    public void login(AmIOnResponse base)
    {

        LookupEvt evt = null;
        ConnectionLogger.logDiagInfoEx("OM.GISAuthenticator", "******** LOGIN ********");
        // A ConfigAuthResult supplies both the response and the config response; any other input,
        // null included, falls back to the configured AmIOn list.
        if(base !=null && base instanceof ConfigAuthResult)
        {
            ConfigAuthResult authBase = (ConfigAuthResult) base;
            evt = new LookupEvt(authBase.getResponse(), authBase.getConfigResponse(), tlsProtocols,
                                allowedInSecureLogin);
        }
        else
        {
            // Takes the first entry only, so at least one entry must be configured.
            AmIOnEntry entry = ConfigManager.getInstance(mContext).getAmIOnList().get(0);
            evt = new LookupEvt(entry.getUrl(),entry.getResponse(), tlsProtocols,
                                allowedInSecureLogin);
        }
        evt.setAccumulator(accumulator);
        super.postEvent(evt);
    }

    @Override
    public void logoff(String url)
    {
        ConnectionLogger.logDiagInfoEx("OM.GISAuthenticator", "******** LOGOUT ********");

        // A null or empty URL is only logged, and the LogoffEvt is still posted carrying it.
        if(url == null || url.length() <= 0)
        {
            ConnectionLogger.logDiagInfoEx("OM.GISAuthenticator", "WARNING: logoff URL not available");
        }
        else
        {
            ConnectionLogger.logDiagInfoEx("OM.GISAuthenticator" ,"logOut LogOut URL: " + url);
        }

        LogoffEvt evt = new LogoffEvt(url, tlsProtocols);
        evt.setAccumulator(accumulator);
        super.postEvent(evt);
    }

    /**
     * Every result leaves through this method, wrapped in an OMAuthenticatorEvent and broadcast on
     * the EventCenter singleton.
     */
    protected void notifyConnectionManager(AuthNotification notification)
    {
    	OMAuthenticatorEvent omAuthenticatorEvent = new OMAuthenticatorEvent(notification);
        EventCenter.getInstance().broadcast(omAuthenticatorEvent);
    }

    protected boolean onAuthenticate(AuthenticateEvt evt)
    {
        boolean status = false;
        StateMachineEvent payloadEvt = evt;

        // Only a LoginPayload is accepted; any other payload is logged and the method returns
        // false.
        if (payloadEvt.getPayload() instanceof LoginPayload)
        {
            LoginPayload loginPayload = (LoginPayload)payloadEvt.getPayload();
            // A null URL becomes empty, and surrounding spaces are trimmed before the URL is
            // stored and traced.
            loginUrl = StringUtils.null2Empty(loginPayload.getLoginURL()).trim();

	        CompositeAccumulator urlAccumulator = new CompositeAccumulator("AuthLoginURLTrace");
	        urlAccumulator.addLeafAccumulator(new LeafAccumulator("URL", loginUrl));
	        accumulator.addAccumulator(urlAccumulator);

            // The values come from setUserCreds and stay null if it was never called.
            loginPayload.setUserCreds(userName, password, hasDynPassword);
            loginPayload.setAuthRetry(authRetryEnabled);

            status = true;
        }
        else  // Invalid object or object of different type
        {
            ConnectionLogger.e("OM.GISAuthenticator", "invalid payload object received");
        }
        return status;
    }

    protected boolean onAuthenticationFailure(AuthFailureEvt evt)
    {
        GisAuthNotification notification = new GisAuthNotification(evt.getErrorCode());
        // The stored credentials are attached so the listener knows which ones failed.
        notification.setCreds(userName, password);

        notifyConnectionManager(notification);
        return true;
    }

    protected boolean onAuthenticationSuccess(AuthSuccessEvt evt)
    {
        // Saved so that getLogOffURL can supply it to a later logoff call.
        logOffUrl = evt.getLogoffURL();

    	GisAuthNotification gisNotification = new GisAuthNotification(evt.getConnectCode());
    	gisNotification.setRedirectionUrl(evt.getRedirectionURL());
    	notifyConnectionManager(gisNotification);

        return true;
    }

    @Override
    protected boolean onEvent(StateMachineEvent evt)
    {
    	// Stays false, so an event with no handler below returns false. Matching uses the exact
    	// class, so subclasses of these events are not dispatched.
    	boolean processed = false;
    	Class<?> evtClass = evt.getClass();

        if (evtClass.equals(LookupEvt.class))
        	return onLookup();

        if (evtClass.equals(LookupFailedEvt.class))
            return onLookupFailed((LookupFailedEvt) evt);

        if (evtClass.equals(AuthenticateEvt.class))
        	return onAuthenticate((AuthenticateEvt) evt);

        if (evtClass.equals(AuthSuccessEvt.class))
            return onAuthenticationSuccess((AuthSuccessEvt) evt);

        if (evtClass.equals(AuthFailureEvt.class))
        	return onAuthenticationFailure((AuthFailureEvt) evt);

        if (evtClass.equals(LogoffEvt.class))
            return onLogoff((LogoffEvt) evt);

        if (evtClass.equals(LogoffDoneEvt.class))
            return onLogoffDone();


        return processed;
    }

    protected boolean onLogoff(LogoffEvt evt)
    {
        return true;
    }

    protected boolean onLogoffDone()
    {
    	GisAuthNotification notification = null;

    	ConnectionLogger.logDiagInfoEx("OM.GISAuthenticator", "LogOff Success");
        ConnectionLogger.logDiagInfoEx("OM.GISAuthenticator", "***************************** LOGOFF END *****************************\n");

        // Sent with the fixed connect code 150 once logoff completes.
        notification = new GisAuthNotification(150);
        notifyConnectionManager(notification);
        return true;
    }

    protected boolean onLookup()
    {

        return true;
    }

    protected boolean onLookupFailed(LookupFailedEvt evt)
    {
        GisAuthNotification notification = new GisAuthNotification(evt.getErrorCode());

        notifyConnectionManager(notification);
        return true;
    }

    @Override
    public void setAccumulator(CompositeAccumulator accumulator)
    {
    	this.accumulator = accumulator;
    }

    @Override
    public void setAllowedInSecureLogin(boolean allowedInSecureLogin)
    {
        this.allowedInSecureLogin = allowedInSecureLogin;
    }

    @Override
    public void setAuthRetryEnabled(boolean authRetryEnabled)
    {
        this.authRetryEnabled = authRetryEnabled;
    }

    @Override
    public void setAuthTimeout(int timeout)
    {
        // Only values above 40 take effect; for example, 30 keeps the current timeout, while 60
        // sets 60.
        if (timeout > 40)
            setStateTimeout(authenticatingState, timeout);
    }

    @Override
    public void setTLSProtocols(String[] protocols)
    {
        this.tlsProtocols = protocols;
    }

    @Override
    public void setUserCreds(String u, String p, boolean hde)
    {
        userName = u;
        password = p;
        hasDynPassword = hde;
    }

    @Override
    public void uninitialize()
    {
        super.shutdown();
    }
}
