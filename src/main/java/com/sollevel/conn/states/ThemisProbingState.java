/*
 * Runs Themis probing over a set of probe candidates taken from the entry payload, one candidate
 * at a time, in the set's iteration order. A candidate is started only if NetworkService knows an
 * "Open" network for its SSID with a BSSID. Starting a candidate means new accounting data, a new
 * prober state machine, a Wi-Fi connect request and a STARTED broadcast. ThemisProbeEvents from
 * the event bus either move on to the next candidate (THEMIS_CONTINUE_PROBING) or are forwarded to
 * the live prober. When no candidates remain, an AbortThemisProbeEvent is posted. The prober and
 * the exited flag are shared between the probing path and onExit under one lock.
 */
package com.sollevel.conn.states;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.event.ProbeObjectsEvent;
import com.sollevel.conn.events.AbortThemisProbeEvent;
import com.sollevel.conn.util.ConnectionAccumulatorHelper;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;
import com.sollevel.device.StringUtils;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.network.NetworkService;
import com.sollevel.receivers.EventReceiver;
import com.sollevel.themis.ThemisApResponse;
import com.sollevel.themis.probe.ProbeCandidate;
import com.sollevel.themis.probe.ThemisProbeStateMachine;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class ThemisProbingState extends BaseConnectionState
{
    /**
     * The state machine for the candidate being probed. startProbe replaces it for each candidate
     * and onExit shuts it down; both do so while holding lock.
     */
    private ThemisProbeStateMachine prober;
    private ConnectionManager connectionManager;
    /**
     * Walks the payload's candidate set. onExit sets it to null, and a null iterator is handled
     * the same as an exhausted one, which leads to the abort path.
     */
    private Iterator<ProbeCandidate> probeIterator;
    /**
     * A fresh accumulator is made for each started candidate. The prober and every
     * OMThemisProbeEvent for that candidate share it.
     */
    CompositeAccumulator startProbe;
    private WifiNetwork probingNetwork;
    /**
     * Set to false in onEnter and true in onExit. It is read under lock so that no prober can be
     * started once the state has exited.
     */
    private boolean exited;
    private AuthMethod accessType;
    private ThemisApResponse apResponse;

    private ThemisProbeSubscriber probeListener = new ThemisProbeSubscriber();
    private final Object lock = new Object();
    /**
     * When true, onExit removes or disables the probing network's configuration. It is cleared
     * when the candidates run out and can be set through shouldDisconnect. onEnter and onExit both
     * reset it to true.
     */
    private boolean disconnectOnExit = true;

    public ThemisProbingState(ConnectionManager connectionManager)
    {
        super("ThemisProbingState", connectionManager);
    }

    /**
     * A candidate that fails hasOpenBssid is skipped by pulling the next one and calling back
     * through probeCandidate, so a run of unusable candidates is passed over in one call chain.
     * For example, with A (no BSSID) then B (has one), A is rejected, B comes from next(), and B
     * is started.
     */
    private void startProbe(WifiNetwork network, AuthMethod authMethod, ThemisApResponse apResponse)
    {
        if (hasOpenBssid(network))
        {
            // These fields are set before broadcastProbeEvent runs so the STARTED event describes
            // this candidate and not the previous one.
            this.probingNetwork = network;
            this.accessType = authMethod;
            this.apResponse = apResponse;
            startProbe = new CompositeAccumulator("ThemisProbingInfo");

            // The connection info is recorded with the THEMIS_PROBE trigger against the current
            // session id, in the accumulator just created.
            ConnectionAccumulatorHelper.getInstance(appContext).setConnectionInfo(probingNetwork,
                ConnectionTrigger.THEMIS_PROBE, appContext, startProbe, connManager.getCurrentSessionId());
            // The prober is replaced and the exited check runs under the same lock that onExit
            // uses, so onExit cannot clear the prober while it is shut down here, and a candidate
            // advanced from an event after exit cannot start a prober that nothing would shut down.
            synchronized(lock)
            {
                if(prober != null)
                {
                    // The previous candidate's prober is shut down before the new one is built, so
                    // at most one prober runs.
                    prober.shutdown();
                    prober = null;
                }
                if (!exited)
                {
                    prober = new ThemisProbeStateMachine(appContext, probingNetwork, startProbe, authMethod);
                    prober.start();

                    Credentials credentials = new Credentials("", "dummy", "dummy", "dummy", false);
                    ConnectionLogger.i("OM.ThemisProbingState", new Object[]{"Initiating connection for Themis probe on :",
                        probingNetwork.getSSID()});
                    // This uses connectionManager, which onEnter sets before any candidate is
                    // started.
                    connectionManager.getWifiSM().connect(probingNetwork, credentials);

                    broadcastProbeEvent(OMThemisProbeEvent.CompletionType.STARTED);
                }
            }
        }
        else
        {
            if (probeIterator != null && probeIterator.hasNext())
                probeCandidate(probeIterator.next());
            else
            {
                // The flag is cleared before the abort is posted, so the next onExit skips
                // removeNetworkConfigOrDisable.
                disconnectOnExit = false;
                super.postEvent(new AbortThemisProbeEvent());
            }
        }
    }

    /**
     * The event is built from the fields of the most recently started candidate, so any completion
     * type reported here refers to that candidate.
     */
    private void broadcastProbeEvent(OMThemisProbeEvent.CompletionType completionType)
    {
        OMThemisProbeEvent eventProbeStarted = new OMThemisProbeEvent(probingNetwork,
                accessType, startProbe);
        eventProbeStarted.setThemisAPResponse(apResponse);
        eventProbeStarted.setCompletionType(completionType);
        EventCenter.getInstance().broadcast(eventProbeStarted);
    }

    private void probeCandidate(ProbeCandidate candidate)
    {
        startProbe(candidate.getWiFiNetwork(), candidate.getAuthMethod(), candidate.getThemisAPResponse());
    }

    /**
     * Returns true only when NetworkService returns a network for this SSID with "Open" and that
     * network's BSSID is neither null nor empty.
     */
    private boolean hasOpenBssid(WifiNetwork network)
    {
        NetworkService networkService = NetworkService.getInstance(appContext);
        WifiNetwork result = networkService.getNetwork(network.getSSID(), "Open");
        return (result != null && !StringUtils.isNullOrEmpty(result.getBSSID()));
    }

    /**
     * Returns true only while a prober exists and reports that it started the disconnect itself.
     * After onExit the prober is null, so this returns false.
     */
    public boolean canProcessDisconnect()
    {
        if (prober != null && prober.isDisconnectInitiatedByProbe())
        {
            return true;
        }
        return false;
    }
    
    public WifiNetwork getProbingNetwork()
    {
        return probingNetwork;
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // This must be set before the first candidate starts, because startProbe issues the
        // connect through it.
        connectionManager = ConnectionManager.getInstance(appContext);
        exited = false;
        disconnectOnExit = true;

        // The subscription is made before the first candidate starts, so events raised by that
        // probe reach probeListener.
        EventCenter.getInstance().subscribe(ThemisProbeEvent.class, probeListener);

        // The payload must be a ProbeObjectsEvent or the cast throws. A null or empty set starts
        // nothing, and the state then waits with no prober.
        LinkedHashSet<ProbeCandidate> probeCandidates = ((ProbeObjectsEvent)super.getPayload()).getProbeObjects();
        if (probeCandidates != null)
        {
            probeIterator = probeCandidates.iterator();
            if (probeIterator.hasNext())
            {
                probeCandidate(probeIterator.next());
            }
        }
    }

    @Override
    public void onExit()
    {
        super.onExit();
        probeIterator = null;

        if (disconnectOnExit)
            ConnectionManager.getInstance(appContext).getWifiSM().removeNetworkConfigOrDisable(probingNetwork);
        // This resets the flag so that the next visit removes the configuration by default.
        disconnectOnExit = true;

        EventCenter.getInstance().unsubscribe(probeListener);
        synchronized (lock)
        {
            exited = true;
            if (prober != null)
            {
                prober.shutdown();
                prober = null;
            }
        }
    }

    /**
     * The call is passed on only while the prober is alive. Otherwise it does nothing.
     */
    public void setAbortingThemisProbe()
    {
        if (prober != null && prober.isAlive())
            prober.setAbortingThemisProbe();
    }

    /**
     * Overrides disconnectOnExit for the next onExit only. onExit resets it to true afterwards.
     */
    public void shouldDisconnect(boolean shouldDisconnect)
    {
        disconnectOnExit = shouldDisconnect;
    }

    private class ThemisProbeSubscriber extends EventReceiver<ThemisProbeEvent>
    {
        @Override
        public void onEvent(final ThemisProbeEvent event)
        {
            ConnectionEvent status = event.getStatus();
            // Continue-probing events are not forwarded to the prober. startProbe shuts the old
            // prober down when it starts the next candidate.
            if (status == ConnectionEvent.THEMIS_CONTINUE_PROBING)
            {
                if (probeIterator != null && probeIterator.hasNext())
                    probeCandidate(probeIterator.next());
                else //No more APs to probe
                {
                    disconnectOnExit = false;
                    ThemisProbingState.super.postEvent(new AbortThemisProbeEvent());
                }

                return;
            }
            // LINK_CONNECTED is also forwarded to the prober below, after the ASSOCIATED
            // broadcast.
            if (status == ConnectionEvent.LINK_CONNECTED)
                broadcastProbeEvent(OMThemisProbeEvent.CompletionType.ASSOCIATED);
            // Read once, as onExit may clear the field on another thread.
            ThemisProbeStateMachine current = prober;
            if(current != null && current.isAlive())
            {
                current.postThemisProbeEvent(event);
            }
        }
    }
}
