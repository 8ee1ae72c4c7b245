/*
 * Shared base for states that work with authenticators. onEnter subscribes an AuthEventListener to
 * OMAuthenticatorEvent on the EventCenter. onExit unsubscribes it and closes authenticators
 * through AuthenticatorFactory. Each received event is wrapped in a Runnable passed to execute,
 * which unpacks its AuthNotification and routes it by concrete type to one of five abstract
 * handlers that subclasses implement.
 */
package com.sollevel.conn.states;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.gis.CaptchaNotification;
import com.sollevel.auth.gis.DSAuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.receivers.EventReceiver;

/**
 * This is the Base state class for all authenticator related activity. All states concerned
 * with authenticator will extend from this class, aggregating functionality for authenticator
 */
public abstract class AuthState extends BaseConnectionState
{

    /**
     * Non-null exactly while subscribed; it also serves as the guard that keeps registration to a
     * single listener.
     */
    protected AuthEventListener authEventListener;

    public AuthState(String name, ConnectionManager connMgr)
    {
        super(name, connMgr);
    }

    protected abstract void onGisAuthNotification (GisAuthNotification notification);
    protected abstract void onCaptchaNotification (CaptchaNotification notification);
    protected abstract void onDSAuthNotification (DSAuthNotification notification);  
    protected abstract void onFLT1AuthNotification(FLT1AuthNotification notification);
    protected abstract void onFHISAuthNotification(FHISAuthNotification notification);

    @Override
    public void onEnter()
    {
        super.onEnter();
        registerAuthenticatorEvents(); // auth events needed in all states
    }

    @Override
    public void onExit()
    {
        // Listening stops before the authenticators are closed, and super.onExit runs last, after
        // both.
        unregisterAuthenticatorEvents();
        closeAuthenticators();
        super.onExit();
    }

    /**
     * Receiver for the authenticator events.
     */
    private class AuthEventListener extends EventReceiver<OMAuthenticatorEvent>
    {
        @Override
        public void onEvent(final OMAuthenticatorEvent event)
        {
            // dispatch the notification through execute()
            AuthState.this.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    AuthNotification notification = event.getAuthNotification();
                    dispatchAuthResult(notification);
                }
            });
        }
    }

    /**
     * Dispatch the auth result to the sub-class by making a call on the matching authenticator notification   
     * @param notification the authentication notification from authenticator
     */
    private void dispatchAuthResult (AuthNotification notification)
    {   
        // A null notification is only logged. It fails every instanceof check below, so no handler
        // is called.
        if (notification == null)
        {
            ConnectionLogger.error(label, "error processing auth result");
        }

        // The first matching type wins, so if one notification class extends another, the branch
        // order decides which handler receives it. A notification of any other type is dropped
        // without a log.
        if (notification instanceof GisAuthNotification)
        {
            onGisAuthNotification((GisAuthNotification)notification);
        }
        else if (notification instanceof DSAuthNotification)
        {
            onDSAuthNotification((DSAuthNotification)notification);
        }
        else if (notification instanceof CaptchaNotification)
        {
            onCaptchaNotification((CaptchaNotification)notification);                   
        }
        else if (notification instanceof FHISAuthNotification)
        {
            onFHISAuthNotification((FHISAuthNotification)notification);
        }
        else if (notification instanceof FLT1AuthNotification)
        {
            onFLT1AuthNotification((FLT1AuthNotification)notification);
        }        
    }
    
    /**
     * Registers for authenticator events if not already registered.
     */
    protected final void registerAuthenticatorEvents()
    {
        // Repeated calls while subscribed do nothing, so the listener is never subscribed twice.
        if (authEventListener == null)
        {
            authEventListener = new AuthEventListener();
            EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, authEventListener);
            ConnectionLogger.info(label, "registered for authenticator events");
        }
    }

    protected final void unregisterAuthenticatorEvents()
    {
        if (authEventListener != null)
        {
            EventCenter.getInstance().unsubscribe(authEventListener);
            // Cleared so that a later registerAuthenticatorEvents call subscribes a new listener.
            authEventListener = null;
            ConnectionLogger.info(label, "unregistered for authenticator events");
        }
    }
    
    protected void closeAuthenticators()
    {
        AuthenticatorFactory.closeAuthenticators();
    }

}
