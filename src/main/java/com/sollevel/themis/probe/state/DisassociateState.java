/*
 * Ends a probe. It reports success when the payload asks for it, and removes or disables the
 * probed network if the connection manager allows that. It always posts StopProbeEvent, which
 * returns the probe machine to idle. The payload must be a ThemisDonePayload, because it is cast
 * without a check.
 */
package com.sollevel.themis.probe.state;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.conn.ConnectionManager;
import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.themis.probe.ThemisProbeStateMachine;
import com.sollevel.themis.probe.events.StopProbeEvent;
import com.sollevel.themis.probe.payload.ThemisDonePayload;
import com.sollevel.ticket.activation.ActivationLogger;

public class DisassociateState extends State {

    public DisassociateState(StateMachine themisProbe) {
        super("themis.probe.DisassociateState", themisProbe);
    }

    @Override
    public void onEnter() {

        super.onEnter();
        ThemisDonePayload themisDonePayload = (ThemisDonePayload) super.getPayload();
        WifiNetwork probingNetwork = themisDonePayload.getProbingNetwork();
        // Only when the payload asks for it is ProbeEndTime recorded and a SUCCESSFUL event
        // carrying the session id sent. That event uses broadcastOnCurrentThread, not the
        // broadcast call the machine uses for ABORTED or FAILED.
        if (themisDonePayload.getIsSendThemisDone()) {
            CompositeAccumulator accumulator = super.getAccumulator();

            accumulator.addLeafAccumulator(new LeafAccumulator("ProbeEndTime", Long.toString(System
                .currentTimeMillis())));

            OMThemisProbeEvent themisProbeEvent = new OMThemisProbeEvent(probingNetwork, themisDonePayload
                    .getAuthMethod(), accumulator, themisDonePayload.getSessionId());

            themisProbeEvent.setCompletionType(OMThemisProbeEvent.CompletionType.SUCCESSFUL);
            EventCenter.getInstance().broadcastOnCurrentThread(themisProbeEvent);
        }

        ConnectionManager connMgr = ConnectionManager.getInstance(appContext);

        if (connMgr.removeNetworkConfigAllowed(probingNetwork)) {

            // we disconnect from this network
            ActivationLogger.i(label, "Disconnect initiated from ThemisProbeSM");

            // Set before the configuration is removed, so code that reads
            // isDisconnectInitiatedByProbe during the removal already sees true. The instanceof
            // check skips the flag for other machine types.
            if (stateMachine instanceof ThemisProbeStateMachine)
                ((ThemisProbeStateMachine) stateMachine).setDisconnectInitiatedByProbe(true);
            WifiStateMachine wifiSM = connMgr.getWifiSM();
            wifiSM.removeNetworkConfigOrDisable(probingNetwork);
        }

        // regardless of whether we succeeded or not, we are done probing. let
        // the state machine know.

        StopProbeEvent stopProbeEvent = new StopProbeEvent();
        // The stop event carries the state's accumulator onward, as the other events posted by
        // these states do.
        stopProbeEvent.setAccumulator(super.getAccumulator());
        super.postEvent(stopProbeEvent);

    }

    @Override
    public void onExit() {
        super.onExit();
    }
}
