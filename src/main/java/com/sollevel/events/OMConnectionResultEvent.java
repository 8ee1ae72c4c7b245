/*
 * Subtype of OMConnectionEvent that adds no state and forwards all seven arguments to the parent
 * in the same order. OMEvent.getIntent uses the class name as the intent action, so this subtype
 * alone marks the event as a result.
 */
package com.sollevel.events;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.conn.ConnectionInfo;
import com.sollevel.credentials.ConnectionEvent;
import com.sollevel.credentials.ConnectionTrigger;

public class OMConnectionResultEvent extends OMConnectionEvent
{

    public OMConnectionResultEvent(ConnectionEvent status, ConnectionInfo network, ConnectionTrigger connectionMode,
                                   int statusCode, CompositeAccumulator accumulator, String currentSessionId, Object extras)
    {
        super(status, network, connectionMode, statusCode, accumulator, currentSessionId, extras);
    }
}
