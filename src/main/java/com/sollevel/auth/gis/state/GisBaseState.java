/*
 * Shared base for the GIS states: it records authentication outcomes and error details as
 * accumulator entries on the state and offers blocking delays counted in seconds. Subclasses call
 * these helpers from their HTTP callbacks before posting their own events.
 */
package com.sollevel.auth.gis.state;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.device.TimeUtils;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

public abstract class GisBaseState extends State
{
    public GisBaseState(String name, StateMachine sm)
    {
        super(name, sm);
    }

    /**
     * Blocks the calling thread for whole seconds, and zero or negative values return at once. An
     * interruption ends the wait early and is logged, not rethrown.
     */
    private void sleepSeconds(int sleepTime)
    {
        if (sleepTime > 0) {
            try
            {
                ConnectionLogger.info(label, "Sleeping for ", sleepTime);
                Thread.sleep(sleepTime * 1000);
            } catch (InterruptedException e)
            {
                ConnectionLogger.error(label, e.getMessage());
            }
        }
    }

    /**
     * add authentication results to the current accumulators
     */
    protected void addAuthenticationResult(int resultCode, String resultMessage)
    {
        // The result code is stored as text, and the end time is recorded twice, once from
        // TimeUtils and once as epoch milliseconds.
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", "" + resultCode));
        ConnectionLogger.info(label, "SQM_CODE: ", resultCode);
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", resultMessage));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
    }

    protected void addErrorTrace(String code, String detail)
    {
        // Code and detail are grouped under one ErrorTrace node, so each call adds its own node
        // holding both values.
        CompositeAccumulator errorAcc = new CompositeAccumulator("ErrorTrace");
        errorAcc.addLeafAccumulator(new LeafAccumulator("Code", code));
        errorAcc.addLeafAccumulator(new LeafAccumulator("Detail", detail));
        super.addAccumulator(errorAcc);
    }

    protected void handleDelay(int seconds)
    {
        sleepSeconds(seconds);
    }

    protected void handleDelay(int seconds, int defaultDelay)
    {
        ConnectionLogger.info(label, "handleDelay : messageDelay = ", seconds, ", default = ", defaultDelay);
        int delay = seconds;
        // The wait is the larger of the two values: a message delay of 2 with a default of 5
        // sleeps 5 seconds, while a delay of 8 sleeps 8.
        if (seconds < defaultDelay) delay = defaultDelay;
        sleepSeconds(delay);
    }

}
