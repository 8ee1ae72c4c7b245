/*
 * Base for probe states that react to authenticator notifications. While such a state is active it
 * listens for OMAuthenticatorEvent and passes each event to the owning ThemisProbeStateMachine's
 * execute method. From there the notification is routed by type to one of four abstract handlers
 * that subclasses implement. Entering registers the listener; exiting unregisters it and closes
 * authenticators through AuthenticatorFactory.
 */
package com.sollevel.themis.probe.state;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.gis.CaptchaNotification;
import com.sollevel.auth.gis.DSAuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.conn.AuthenticatorFactory;
import com.sollevel.device.Logger2;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.statemachine.State;
import com.sollevel.themis.probe.ThemisProbeStateMachine;

/**
 * State which adds support for asynchronous authentication/authorization and events.
 * 
 */
public abstract class AuthState extends State {

    /**
     * Non-null exactly while subscribed, and the register and unregister methods use it as their
     * flag.
     */
    protected AuthEventListener authEventListener;

    private ThemisProbeStateMachine themisProbe;

    public AuthState(String label, ThemisProbeStateMachine themisProbe) {
        super(label, themisProbe);

        this.themisProbe = themisProbe;
    }

    private class AuthEventListener extends EventReceiver<OMAuthenticatorEvent> {

        @Override
        public void onEvent(final OMAuthenticatorEvent event) {
            // Reading and dispatching the notification are passed through the state machine's
            // execute instead of running inline in the event callback.
            execute(new Runnable() {
                @Override
                public void run() {
                    AuthNotification authNotification = event.getAuthNotification();
                    handleAuthNotification(authNotification);
                }
            });
        }
    }

    /**
     * A null notification is logged and then matches none of the instanceof checks, so no handler
     * runs. A notification of any other type is ignored as well. The first matching check wins.
     */
    private void handleAuthNotification(AuthNotification authNotification) {
        if (authNotification == null) {
            Logger2.e(label, "error processing auth result");
        }

        if (authNotification instanceof GisAuthNotification) {
            onGisAuthNotification((GisAuthNotification) authNotification);
            return;
        }

        if (authNotification instanceof DSAuthNotification) {
            onDSAuthNotification((DSAuthNotification) authNotification);
            return;
        }

        if (authNotification instanceof CaptchaNotification) {
            onCaptchaNotification((CaptchaNotification) authNotification);
            return;
        }

        if (authNotification instanceof FHISAuthNotification) {
            onFHISAuthNotification((FHISAuthNotification) authNotification);
            return;
        }
    }

    protected abstract void onGisAuthNotification(GisAuthNotification authNotification);

    protected abstract void onDSAuthNotification(DSAuthNotification authNotification);

    protected abstract void onCaptchaNotification(CaptchaNotification authNotification);

    protected abstract void onFHISAuthNotification(FHISAuthNotification authNotification);

    protected void closeAuthenticators() {
        AuthenticatorFactory.closeAuthenticators();
    }

    /**
     * Delegates to the owning probe machine, which is why the constructor takes a
     * ThemisProbeStateMachine and not just any StateMachine.
     */
    public void execute(Runnable runner) {
        themisProbe.execute(runner);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        registerAuthenticatorEvents();
    }

    @Override
    public void onExit() {
        // The listener is removed before the authenticators are closed, and both steps run before
        // the base class exit.
        unregisterAuthenticatorEvents();
        closeAuthenticators();
        super.onExit();
    }

    /**
     * Register for authenticator events. If they are already registered then this call does nothing.
     */
    protected final void registerAuthenticatorEvents() {
        if (authEventListener == null) {
            authEventListener = new AuthEventListener();
            EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, authEventListener);
            Logger2.i(label, "registered for authenticator events");
        }
    }

    /**
     * Unregister for authenticator events. If they are already unregistered then this call does nothing.
     */
    protected final void unregisterAuthenticatorEvents() {
        if (authEventListener != null) {
            EventCenter.getInstance().unsubscribe(authEventListener);
            authEventListener = null;
            Logger2.i(label, "unregistered for authenticator events");
        }
    }

}
