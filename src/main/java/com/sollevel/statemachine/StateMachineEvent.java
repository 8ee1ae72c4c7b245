package com.sollevel.statemachine;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.events.OMEvent;

/**
 * The base class for all State Machine Events.
 */
public abstract class StateMachineEvent extends OMEvent {
  protected final String name;

  protected Payload payload;

  /**
   * Set by no code in this class; getContext returns null unless a subclass assigns it, and
   * StateMachine copies it onto the target state on every transition.
   */
  private StateContext context;

  private CompositeAccumulator accumulator;

  /**
   * Constructor
   * 
   * @param name
   *          The event name.
   */
  public StateMachineEvent(String name) {
    this.name = name;
  }

  /**
   * Copied onto the target state when a transition fires, so the accumulator travels with the
   * event into the next state.
   */
  public CompositeAccumulator getAccumulator() {
    return accumulator;
  }

  public StateContext getContext() {
    return context;
  }

  /**
   * @return The event name
   */
  public final String getName() {
    return name;
  }

  /**
   * @return The payload object associated with this event
   */
  public Payload getPayload() {
    return this.payload;
  }

  public void setAccumulator(CompositeAccumulator accumulator) {
    this.accumulator = accumulator;
  }
}
