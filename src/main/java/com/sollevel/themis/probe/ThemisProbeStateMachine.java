/*
 * Drives one captive-portal probe of a Wi-Fi network through idle, AmIOn check, login and
 * disassociate states, sharing the probed network, auth method and accumulator with them. A
 * LINK_CONNECTED status passed to postThemisProbeEvent starts the sequence by moving idle to the
 * AmIOn state. A StartLoginEvent moves on to login, and a DisassociateEvent leads to the
 * disassociate state, whose StopProbeEvent returns the machine to idle. Shutdown broadcasts an
 * ABORTED or FAILED completion only if no DisassociateEvent has been handled.
 */
package com.sollevel.themis.probe;

import android.content.Context;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.events.StartAmiOnEvent;
import com.sollevel.themis.probe.events.StartLoginEvent;
import com.sollevel.themis.probe.events.StopProbeEvent;
import com.sollevel.themis.probe.state.AmIOnState;
import com.sollevel.themis.probe.state.DisassociateState;
import com.sollevel.themis.probe.state.ExitState;
import com.sollevel.themis.probe.state.IdleState;
import com.sollevel.themis.probe.state.LoggingInState;

public class ThemisProbeStateMachine extends StateMachine {
    private IdleState idleState;
    private DisassociateState disassociateState;
    private LoggingInState loginState;
    private AmIOnState amIOnState;
    private ExitState exitState;
    private AnyState connectedState;

    private WifiNetwork probingNetwork = null;
    private CompositeAccumulator accumulator;
    private AuthMethod authMethod;
    /**
     * Cleared by onDisassociate; while it stays true, shutdown broadcasts an ABORTED or FAILED
     * completion.
     */
    private boolean shouldBroadcastCompletion = true;
    /**
     * Set by setAbortingThemisProbe and read through isThemisProbeAborted; no logic in this class
     * branches on it.
     */
    private boolean themisProbeAborted = false;

    /**
     * Set to true by DisassociateState just before it removes or disables the probed network's
     * configuration.
     */
    private boolean disconnectInitiatedByProbe;

    public ThemisProbeStateMachine(Context context, WifiNetwork probingNetwork, CompositeAccumulator accumulator,
            AuthMethod authMethod) {
        super(context, "ThemisProbeSM", "OM.ThemisProbeSM");

        this.probingNetwork = probingNetwork;
        this.accumulator = accumulator;
        this.authMethod = authMethod;
    }

    /**
     * Shutdown in any state other than idle reports ABORTED, and shutdown while idle reports
     * FAILED. Example: shutting down during the AmIOn check gives ABORTED.
     */
    private void broadcastCompletion() {
        OMThemisProbeEvent event = new OMThemisProbeEvent(probingNetwork, authMethod, accumulator);
        OMThemisProbeEvent.CompletionType completionType;
        if (super.getCurrentState() != idleState)
            completionType = OMThemisProbeEvent.CompletionType.ABORTED;
        else
            completionType = OMThemisProbeEvent.CompletionType.FAILED;

        event.setCompletionType(completionType);

        EventCenter.getInstance().broadcast(event);

    }

    /**
     * Returning true marks the event as handled. Clearing the flag means shutdown will not
     * broadcast an ABORTED or FAILED completion for this probe.
     */
    private boolean onDisassociate(DisassociateEvent event) {
        shouldBroadcastCompletion = false;

        return true;
    }

    @Override
    protected void createStates() {
        idleState = new IdleState(this);
        amIOnState = new AmIOnState(this);
        loginState = new LoggingInState(this);
        disassociateState = new DisassociateState(this);
        exitState = new ExitState(this);
        // Used only as the source of the DisassociateEvent transition; no other transition starts
        // from it.
        connectedState = new AnyState(this);

    }

    @Override
    public com.sollevel.statemachine.State getFinalState() {
        return exitState;
    }

    @Override
    public com.sollevel.statemachine.State getInitialState() {
        return idleState;
    }

    @Override
    protected void initializeTransitionTable() {
        // The transitions run idle to AmIOn to login, DisassociateEvent from the AnyState instance
        // to the disassociate state, and disassociate back to idle on StopProbeEvent. None of them
        // leads into exitState.
        addTransition(DisassociateEvent.class, connectedState, disassociateState);
        addTransition(StartAmiOnEvent.class, idleState, amIOnState);
        addTransition(StartLoginEvent.class, amIOnState, loginState);
        addTransition(StopProbeEvent.class, disassociateState, idleState);

    }

    /**
     * @return the disconnectInitiatedByProbe
     */
    public boolean isDisconnectInitiatedByProbe() {
        return disconnectInitiatedByProbe;
    }

    public boolean isThemisProbeAborted() {
        return themisProbeAborted;
    }

    /**
     * Accepts the four event types used in the transition table and rejects every other type. Only
     * DisassociateEvent has a side effect.
     */
    @Override
    protected boolean onEvent(StateMachineEvent event) {
        if (event instanceof StartAmiOnEvent) {
            return true;
        }
        if (event instanceof StartLoginEvent) {
            return true;

        }
        if (event instanceof DisassociateEvent) {
            return onDisassociate((DisassociateEvent) event);
        }
        if (event instanceof StopProbeEvent)
            return true;

        return false;

    }

    /**
     * Starts the AmIOn check once the probed link is connected.
     * 
     * @param event
     */
    public void postThemisProbeEvent(ThemisProbeEvent event) {
        // Only LINK_CONNECTED is acted on, and other statuses are ignored. The StartAmiOnEvent
        // takes its network from the incoming event but this machine's auth method and
        // accumulator.
        switch (event.getStatus()) {
            case LINK_CONNECTED:
                StartAmiOnEvent amiOnEvent = new StartAmiOnEvent((WifiNetwork) event.getNetwork(), authMethod);
                amiOnEvent.setAccumulator(accumulator);
                super.postEvent(amiOnEvent);
                break;

        }

    }

    public void setAbortingThemisProbe() {

        themisProbeAborted = true;
    }

    /**
     * @param disconnectInitiatedByProbe
     *            the disconnectInitiatedByProbe to set
     */
    public void setDisconnectInitiatedByProbe(boolean disconnectInitiatedByProbe) {
        this.disconnectInitiatedByProbe = disconnectInitiatedByProbe;
    }

    @Override
    public void shutdown() {

        // The completion type is chosen from the current state at this point, before the base
        // class shuts down.
        if (shouldBroadcastCompletion)
            broadcastCompletion();

        super.shutdown();
    }
}
