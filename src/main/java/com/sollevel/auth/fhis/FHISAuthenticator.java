/*
 * Drives the login for one network as a state machine. login() unpacks the FhisAuthResult, keeps
 * its network data, AmIOn list and resolved lookup URL, creates a fresh per-attempt accumulator
 * and posts a LookupEvt. The transition table then moves the machine from idle through lookup to
 * authenticate, AmIOn test or failure. onEvent dispatches each event to a handler, and the failure
 * and result handlers attach the per-attempt accumulator to the main one and broadcast an
 * OMAuthenticatorEvent. setAccumulator must be called before any notification can be sent.
 */
package com.sollevel.auth.fhis;

import android.content.Context;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AmIOnResponse;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.FhisAuthResult;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.data.FhisNetwork;
import com.sollevel.auth.fhis.events.AuthenticateEvt;
import com.sollevel.auth.fhis.events.AuthenticationFailedEvt;
import com.sollevel.auth.fhis.events.ExitEvt;
import com.sollevel.auth.fhis.events.LookupEvt;
import com.sollevel.auth.fhis.events.LookupFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.events.TestAmIOnResultEvt;
import com.sollevel.auth.fhis.testamion.DoneState;
import com.sollevel.auth.fhis.testamion.ExitState;
import com.sollevel.auth.fhis.testamion.FhisAuthenticateState;
import com.sollevel.auth.fhis.testamion.FhisLookupState;
import com.sollevel.auth.fhis.testamion.IdleState;
import com.sollevel.auth.fhis.testamion.TestAmIOnState;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.ArrayList;

/**
 * Most AuthController setters are no-ops here; only setAccumulator, login and logoff have effect.
 */
public class FHISAuthenticator extends StateMachine implements AuthController
{
    private static final String TAG = "OM.FHISAuthenticator";

    /**
     * Returned from getInitialState; it is the only source state of LookupEvt.
     */
    protected IdleState initialState; // The initial state of this authenticator.
    protected FhisLookupState lookupState; // State for covering all lookup activities.
    protected FhisAuthenticateState authenticateState; // State for covering all Login activities.
    protected TestAmIOnState testAmIOnState; // State for covering test AmI on activities.
    /**
     * Shared target of LookupFailedEvt, AuthenticationFailedEvt and TestAmIOnResultEvt, so every
     * completed attempt ends here.
     */
    protected DoneState failedState; // State for covering all failed activities.
    protected ExitState finalState; // The final state for this authenticator.
    /**
     * Used only as the source of the ExitEvt transition, which leads to finalState.
     */
    protected AnyState exitState; // Place State for the ExitEvt.

    /*
     * AccumulatorManager Composite Accumulators for reporting
     */
    protected CompositeAccumulator mainAccumulator; // main accum reporting to ConnectionManager.
    /**
     * Replaced on every login() and attached to mainAccumulator each time a notification is sent.
     */
    private CompositeAccumulator fhisAccumulator; // fhis accum reporting to mainAccumulator.

    /**
     * Taken from the last login() result and may be null; resolveSniffUrl falls back to the
     * configured URL in that case.
     */
    private ArrayList<AmIOnEntry> amIOnList;

    /**
     * Null when the SSID was not found in the database; login() only logs this and still posts the
     * LookupEvt.
     */
    private FhisData fhisData;
    private String lookUpUrl;

    public FHISAuthenticator(Context context)
    {
        // Uses the same value as TAG for the tag.
        this(context, "FHISAuthenticator", "OM.FHISAuthenticator");
    }

    protected FHISAuthenticator(Context context, String id, String tag)
    {
        // Call the base class constructor.
        super(context, id, tag);
    }

    /**
     * Create the StateMachine states.
     */
    @Override
    protected void createStates()
    {
        // Create the states.
        initialState = new IdleState(this);
        // The lookup state is the only one given the Android context.
        lookupState = new FhisLookupState(mContext, this);
        authenticateState = new FhisAuthenticateState(this);
        testAmIOnState = new TestAmIOnState(this);
        failedState = new DoneState(this);
        finalState = new ExitState(this);
        exitState = new AnyState(this);
    }

    /**
     * Get the accumulator for this StateMachine.
     *
     * @return CompositeAccumulator for this Authenticator.
     */
    public final CompositeAccumulator getMainAccumulator()
    {
        return mainAccumulator;
    }

    public ArrayList<AmIOnEntry> getAmIOnList()
    {
        return amIOnList;
    }

    /**
     * Get the fhis accumulator for this StateMachine.
     *
     * @return CompositeAccumulator for this Authenticator.
     */
    public final CompositeAccumulator getFhisAccumulator()
    {
        return fhisAccumulator;
    }

    public FhisData getFhisData()
    {
        return fhisData;
    }

    public String getLookUpUrl()
    {
        return lookUpUrl;
    }

    /**
     * Get the FHIS initial state.
     *
     * @return The FHIS initial state.
     */
    @Override
    public com.sollevel.statemachine.State getInitialState()
    {
        return initialState;
    }

    /**
     * Get the FHIS final state.
     *
     * @return The FHIS final State.
     */
    @Override
    public com.sollevel.statemachine.State getFinalState()
    {
        return finalState;
    }

    /**
     * Initialize the StateMachine, and begin its execution.
     */
    @Override
    public void initialize()
    {
        // Call the base class method.
        super.start();
    }

    /**
     * Shutdown this StateMachine, by terminating execution and cleanup.
     */
    @Override
    public void uninitialize()
    {
        // Call the base class method.
        super.shutdown();
    }

    /**
     * Create the transition table.
     */
    @Override
    protected void initializeTransitionTable()
    {
        // Add the transitions.
        addTransition(LookupEvt.class, initialState, lookupState);
        // These transitions read the state fields, so createStates must have filled them first or
        // the table holds null states.
        addTransition(LookupFailedEvt.class, lookupState, failedState);
        // TestAmIOnReqEvt is accepted from both lookup and authenticate, so both can switch to the
        // AmIOn test.
        addTransition(TestAmIOnReqEvt.class, lookupState, testAmIOnState);
        addTransition(AuthenticateEvt.class, lookupState, authenticateState);
        addTransition(AuthenticationFailedEvt.class, authenticateState, failedState);
        addTransition(TestAmIOnReqEvt.class, authenticateState, testAmIOnState);
        // The test result always moves to failedState whatever its code; the code itself is
        // reported through onTestAmIOnResult.
        addTransition(TestAmIOnResultEvt.class, testAmIOnState, failedState);
        addTransition(ExitEvt.class, exitState, finalState);
        // Add the timeout for the FhisLookupState to it
        setStateTimeout(lookupState, 300);
    }

    /**
     * Process a received Event.
     *
     * @param operation The StateMachineEvent to process.
     * @return When true, indicates data has been consumed. When false, indicates data has not_been consumed.
     */
    @Override
    protected boolean onEvent(StateMachineEvent operation)
    {
        // Matching uses equals on the exact class, so a subclass of one of these events falls
        // through to return false.
        Class eventClass = operation.getClass();

        if (eventClass.equals(LookupEvt.class))
        {
            return onLookup();
        }
        else if (eventClass.equals(LookupFailedEvt.class))
        {
            return onLookupFailed((LookupFailedEvt) operation);
        }
        else if (eventClass.equals(TestAmIOnReqEvt.class))
        {
            return onTestAmIOnReq();
        }
        else if (eventClass.equals(TestAmIOnResultEvt.class))
        {
            return onTestAmIOnResult((TestAmIOnResultEvt) operation);
        }
        else if (eventClass.equals(AuthenticateEvt.class))
        {
            return onAuthenticate((AuthenticateEvt) operation);
        }
        else if (eventClass.equals(AuthenticationFailedEvt.class))
        {
            return onAuthenticationFailed((AuthenticationFailedEvt) operation);
        }
        // Unhandled events, ExitEvt included, report that nothing was consumed.
        return false;
    }

    /*
     * Takes the FhisAuthResult from the passed in response and posts a LookupEvt for its SSID and BSSID.
     */
    @Override
    public void login(AmIOnResponse authResult)
    {
        String ssid;
        String bssid;
        ConnectionLogger.i(TAG, new Object[]{"******** FHISAuthenticator LOGIN ********"});

        // A response that is not a FhisAuthResult throws ClassCastException here, before any state
        // changes.
        FhisAuthResult fhisAuthResult = (FhisAuthResult) authResult;
        FhisNetwork data = fhisAuthResult.getFhisLoginData();
        // Overwrites the data of any earlier login, even with null.
        fhisData = data.getFhisData();
        ssid = data.getSsid();
        bssid = data.getBssid();

        if (fhisData != null)
            ConnectionLogger.i(TAG, new Object[]{ssid, " is found in FHISDatabse file"});
        else
            ConnectionLogger.e(TAG, ssid, " does not exist in fhis database!");

        amIOnList = fhisAuthResult.getAmIOnList();
        // The first AmIOn entry's URL wins; see resolveSniffUrl.
        lookUpUrl = resolveSniffUrl(amIOnList);

        // A new accumulator per login keeps each attempt's report separate; it travels with the
        // LookupEvt, which moves the machine from initialState to lookupState.
        fhisAccumulator = new CompositeAccumulator("FhisLoginInfo");

        LookupEvt lookupEvent = new LookupEvt(ssid, bssid);
        lookupEvent.setAccumulator(fhisAccumulator);
        super.postEvent(lookupEvent);
    }

    @Override
    public void logoff(String reasonStr)
    {
        // Only logs; it neither posts events nor changes state.
        ConnectionLogger.i(TAG, new Object[]{"******** LOGOUT ********"});
    }

    /**
     * Set the accumulator reporting to the Connection Manager.
     *
     * @param accumulator The parent accumulator for the authentication to report to.
     */
    @Override
    public void setAccumulator(CompositeAccumulator accumulator)
    {
        // Must be set before any failure or result event is handled, because
        // notifyConnectionManager dereferences it.
        mainAccumulator = accumulator;
    }

    /**
     * Sets the authentication timeout value.
     *
     * @param authTimeout The timeout for authentication.
     */
    @Override
    public void setAuthTimeout(int authTimeout)
    {
        // nothing....
    }

    /**
     * Sets whether authentication retries is enabled.
     *
     * @param enable true if authentication retries is enabled.
     */
    @Override
    public void setAuthRetryEnabled(boolean enable)
    {
        // nothing....
    }

    /**
     * Set the TLS protocols supported by the auth authenticator.
     *
     * @param tlsProtocols - an array of TLS protocols
     */
    @Override
    public void setTLSProtocols(String[] tlsProtocols)
    {
        // nothing....
    }

    /**
     * Set the user credential properties, including whether they should be remembered.
     *
     * @param username - user login name
     * @param password - user login password
     * @param saveCredential - whether the credentials should be remembered
     */
    @Override
    public void setUserCreds(String username, String password, boolean saveCredential)
    {
        // no-op.
    }

    /**
     * Set whether to enable secure login.
     *
     * @param allowed - whether secure login should be enabled
     */
    @Override
    public void setAllowedInSecureLogin(boolean allowed)
    {
        // no-op.
    }

    /**
     * Handles a LookupEvt.
     */
    protected boolean onLookup()
    {
        // The work belongs to the lookup state; returning true only marks the event consumed.
        return true;
    }

    /**
     * Notifies the connection manager with the lookup error code.
     */
    protected boolean onLookupFailed(LookupFailedEvt event)
    {
        // The failure code travels inside an FHISAuthNotification to whoever listens for
        // OMAuthenticatorEvent.
        notifyConnectionManager(new FHISAuthNotification(event.getErrorCode()));
        return true;
    }

    private boolean onAuthenticate(AuthenticateEvt event)
    {
        return true;
    }

    /**
     * Notifies the connection manager with the authentication error code.
     */
    private boolean onAuthenticationFailed(AuthenticationFailedEvt event)
    {
        // Reports the failure in the same way as onLookupFailed, with the authentication error
        // code.
        notifyConnectionManager(new FHISAuthNotification(event.getErrorCode()));
        return true;
    }

    protected boolean onTestAmIOnReq()
    {
        return true;
    }

    /**
     * Notifies the connection manager with the result code of the AmIOn test.
     */
    protected boolean onTestAmIOnResult(TestAmIOnResultEvt event)
    {
        // Reported on every test result, success or not, since the transition goes to failedState
        // either way.
        notifyConnectionManager(new FHISAuthNotification(event.getCode()));
        return true;
    }

    /**
     * Notify the connection manager by broadcasting an OMAuthenticatorEvent.
     *
     * @param authNotification the notification to broadcast
     */
    protected void notifyConnectionManager(AuthNotification authNotification)
    {
        // Throws NullPointerException if setAccumulator was never called; each notification adds
        // the same per-attempt accumulator again.
        mainAccumulator.addAccumulator(fhisAccumulator);

        OMAuthenticatorEvent outEvent = new OMAuthenticatorEvent(authNotification);
        EventCenter.getInstance().broadcast(outEvent);
    }

    private String resolveSniffUrl(ArrayList<AmIOnEntry> amIOnList)
    {
        // The configured AmIOn URL is the fallback for both a null and an empty list.
        String defaultSnifferUrl = ConfigManager.getInstance(mContext).getAmIOnUrl();
        if (amIOnList != null)
        {
            // Only entry 0 is used. A list of two entries yields the first entry's URL, while an
            // empty list logs an error and keeps the configured URL.
            if (amIOnList.size() == 0)
            {
                ConnectionLogger.e(TAG, String.format("No sniff URL configured, using default: %s", defaultSnifferUrl));
            }
            else
                defaultSnifferUrl = amIOnList.get(0).getUrl();

        }
        else
            ConnectionLogger.e(TAG, "AmIOnList is null. So returning DEFAULT_SNIFF_URL");

        return defaultSnifferUrl;
    }
}
