/*
 * A state machine event with no payload, identified only by the fixed tag it passes to the base
 * constructor.
 */
package com.sollevel.themis.probe.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Posted when probing of a candidate is done, successful or not, so the probe state machine
 * returns to idle.
 */
public class StopProbeEvent extends StateMachineEvent
{
    public StopProbeEvent() {
        super("themis.probe.StopProbeEvent"); // tag
    }
}
