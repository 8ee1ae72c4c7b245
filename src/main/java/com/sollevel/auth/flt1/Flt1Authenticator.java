package com.sollevel.auth.flt1;

import android.content.Context;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.ActivationUrls;
import com.sollevel.auth.AmIOnResponse;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.flt1.events.AuthFailureEvt;
import com.sollevel.auth.flt1.events.AuthSuccessEvt;
import com.sollevel.auth.flt1.events.AuthenticateEvent;
import com.sollevel.auth.flt1.events.ExitEvt;
import com.sollevel.auth.flt1.payload.FltAuthPayload;
import com.sollevel.auth.flt1.states.AuthenticateState;
import com.sollevel.auth.flt1.states.DoneAuthenticatingState;
import com.sollevel.auth.flt1.states.ExitState;
import com.sollevel.auth.flt1.states.IdleState;
import com.sollevel.config.PolicyUrl;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * FLT1 authentication method specific state machine. The main job is to
 * define transitions from one state to another.
 */
public class Flt1Authenticator extends StateMachine implements AuthController {

    protected IdleState initialState;
    protected AuthenticateState authenticatingState;
    protected DoneAuthenticatingState connectedState;
    protected ExitState finalState;
    protected AnyState exitingState;

    protected String userName;
    protected String password;
    protected CompositeAccumulator accumulator;

    private String[] tlsProtocols;

    public Flt1Authenticator(Context context) {
        this(context, "OM.FLT1Authenticator", "OM.FLT1Authenticator");
    }

    protected Flt1Authenticator(Context context, String name, String logTag) {
        super(context, name, logTag);
    }

    /**
     * This is called when initializing all the states.
     */
    @Override
    protected void createStates() {
        initialState = new IdleState(this);
        authenticatingState = new AuthenticateState(this);
        connectedState = new DoneAuthenticatingState (this);
        finalState = new ExitState(this);
        exitingState = new AnyState(this);
    }

    /**
     * Returns the final state of this state machine.
     */
    @Override
    public com.sollevel.statemachine.State getFinalState() {
        return finalState;
    }

    /**
     * Returns the initial state of this state machine.
     */
    @Override
    public com.sollevel.statemachine.State getInitialState() {
        return initialState;
    }

    @Override
    public void initialize() {
        super.start();
    }

    /**
     * Adds the transitions of the state machine, i.e. which event moves
     * it from one state to another.
     */
    @Override
    protected void initializeTransitionTable() {
        addTransition(AuthenticateEvent.class, initialState, authenticatingState);
        addTransition(AuthSuccessEvt.class, authenticatingState, connectedState);
        addTransition(AuthFailureEvt.class, authenticatingState, initialState);
        // The exiting state stands for every state, so ExitEvt can stop the machine from any
        // state.
        addTransition(ExitEvt.class, exitingState, finalState); // an exit event from any state stops the state machine
        // Time limit for the authenticating state; setAuthTimeout may only raise it.
        setStateTimeout(authenticatingState, 40); // this is the timeout

    }

    @Override
    public void login(AmIOnResponse amIOnResponse) {
        ConnectionLogger.info("OM.FLT1Authenticator", "******** LOGIN ********" );

        // The cast throws unless the response is an ActivationUrls.
        ActivationUrls activationUrls = (ActivationUrls) amIOnResponse;
        // TLS protocols are read here, so setTLSProtocols must come before login to apply.
        AuthenticateEvent authenticateEvent = new AuthenticateEvent(activationUrls.getActivateDeviceUrl(), activationUrls.getActivationStateUrl(), tlsProtocols);
        authenticateEvent.setAccumulator(accumulator);
        super.postEvent(authenticateEvent);

    }

    @Override
    public void logoff(String logoutUrl) {

        // Logging is the only effect here; no logout request is sent in either case.
        if (logoutUrl == null || logoutUrl.length() <= 0) {
            ConnectionLogger.info("OM.FLT1Authenticator", ": logoff URL not available");
            return;
        }
        ConnectionLogger.info("OM.FLT1Authenticator", " logOut URL: ", logoutUrl);
        return;
    }

    /**
     * Broadcasts the authentication result to the connection manager.
     * Classes extending this class can modify this method to send
     * different messages or extra messages if desired.
     * @param obj contains the authentication result
     */
    protected void notifyConnectionManager(AuthNotification obj) {
        OMAuthenticatorEvent evt = new OMAuthenticatorEvent(obj);
        EventCenter.getInstance().broadcast(evt);

    }

    /**
     * This is called when an AuthenticateEvent is consumed.
     * @param evt the AuthenticateEvent that was consumed
     * @return true if this event has finished processing, false otherwise.
     */
    protected boolean onAuthenticate(AuthenticateEvent evt) {
        // Credentials are put into the payload when the event is consumed, so setUserCreds must
        // come before login.
        FltAuthPayload flt1AuthPayload = (FltAuthPayload)evt.getPayload();

        PolicyUrl policyUrl = flt1AuthPayload.getActivateDeviceUrl();
        if (policyUrl != null) {
            String url = policyUrl.getUrl();
            CompositeAccumulator authLoginURLAcc = new CompositeAccumulator("AuthLoginURLTrace");
            // The login URL trace is built even when there is no accumulator, and is then not
            // kept.
            authLoginURLAcc.addLeafAccumulator(new LeafAccumulator("URL", url));
            if (accumulator != null)
                accumulator.addAccumulator(authLoginURLAcc);
        }

        flt1AuthPayload.setUserCreds(userName, password);;

        return true;
    }

    /**
     * This is called when an AuthFailureEvt is consumed.
     * @param evt the AuthFailureEvt that was consumed
     * @return true if this event has finished processing, false otherwise.
     */
    protected boolean onAuthenticationFailure(AuthFailureEvt evt) {
        notifyConnectionManager(new FLT1AuthNotification(evt.getErrorCode()));
        return true;
    }

    /**
     * This is called when an AuthSuccessEvt is consumed.
     * @param evt the AuthSuccessEvt that was consumed
     * @return true if this event has finished processing, false otherwise.
     */
    protected boolean onAuthenticationSuccess(AuthSuccessEvt evt) {
        notifyConnectionManager(new FLT1AuthNotification(evt.getConnectCode()));
        return true;
    }

    /**
     * Dispatches a consumed event to its handler.
     * @param event the event that was consumed
     * @return true if this event has finished processing, false otherwise.
     */
    @Override
    protected boolean onEvent(StateMachineEvent event) {
        Class eventClass = event.getClass();
        boolean result = false;
        // Events are matched by exact class, so subclasses of these events are not handled and
        // return false.
        if (eventClass.equals(AuthenticateEvent.class)) {
            result = onAuthenticate( (AuthenticateEvent) event);
        }
        else if (eventClass.equals(AuthSuccessEvt.class)) {
            result = onAuthenticationSuccess( (AuthSuccessEvt) event);
        }
        else if (eventClass.equals(AuthFailureEvt.class)) {
            result = onAuthenticationFailure( (AuthFailureEvt) event);
        }
        return result;
    }

    @Override
    public void setAccumulator(CompositeAccumulator accumulator) {
        this.accumulator = accumulator;
    }

    @Override
    public void setAllowedInSecureLogin(boolean allow) {
    	
    }

    @Override
    public void setAuthRetryEnabled(boolean state) {

    }

    /**
     * A timeout of 40 or less leaves the current limit unchanged.
     */
    @Override
    public void setAuthTimeout(int timeout) {
        // only timeouts longer than the default of 40 are applied
        if (timeout > 40)
            setStateTimeout(authenticatingState, timeout);
    }

    @Override
    public void setTLSProtocols(String[] TLSProtocols) {
        this.tlsProtocols = TLSProtocols;
    }

    @Override
    public void setUserCreds(String userName, String password, boolean isUserProvided) {
        this.userName = userName;
        this.password = password;

    }

    @Override
    public void uninitialize() {
        super.shutdown();
    }

}
