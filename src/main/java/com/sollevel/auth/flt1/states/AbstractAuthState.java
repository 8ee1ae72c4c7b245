/*
 * Base class for the authentication states, adding one helper that writes the outcome of an
 * attempt into the inherited accumulator.
 */
package com.sollevel.auth.flt1.states;

import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.device.Logger2;
import com.sollevel.device.TimeUtils;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public abstract class AbstractAuthState extends State {
    protected static final String STATUS_SUCCESS = "1";
    protected static final String STATUS_FAILURE = "0";

    public AbstractAuthState(String name, StateMachine stateMachine) {
        super(name, stateMachine);
    }

    /**
     * Adds connectionStatusCode as the code's decimal text, connectionStatus ("1" success, "0"
     * failure), and the end time both formatted by TimeUtils and as epoch milliseconds; callers
     * run it just before posting their result event.
     */
    protected void addAuthenticationResult(int code, String connectionStatus) {
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", code + ""));
        Logger2.info(label, "SQM_CODE: ", code);
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", connectionStatus));
        // authentication end time
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
    }
}
