package com.sollevel.statemachine;

import android.content.Context;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;

/**
 * Abstract class for all states
 */
public abstract class State {

  protected final Context appContext;

  protected final String name;

  protected final String label;

  protected final StateMachine stateMachine;

  private boolean active; // the state is current state of state machine

  protected Payload payload;

  protected StateContext context;

  protected CompositeAccumulator accumulator;

  /**
   * State constructor
   *
   * @param name The name of the state
   * @param stateMachine The state machine to which this state belongs
   */
  public State(String name, StateMachine stateMachine) {
    // Reads the context from the machine before the field is stored, so a null stateMachine throws
    // here; the later null checks in postEvent can never see null.
    this.appContext = stateMachine.getAppContext();
    this.name = name;
    // The label is always the name; no constructor takes a separate label.
    this.label = this.name;
    this.stateMachine = stateMachine;
  }

  /**
   * Package-private so only StateMachine flips the flag, around onExit of the old state and
   * onEnter of the new one.
   */
  final void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Add a given accumulator to the present accumulator
   * @param a CompositeAccumulator to be added
   * @return true on success false otherwise
   */
  protected boolean addAccumulator(CompositeAccumulator a) {
    // Returns false rather than creating an accumulator; one must first arrive via setAccumulator,
    // normally from the event that caused entry.
    if (accumulator == null || a == null) {
      return false;
    }

    accumulator.addAccumulator(a);
    return true;
  }

  /**
   * Add a leaf Accumulator
   * @param a LeafAccumulator to be added
   * @return true on success false otherwise
   */
  protected boolean addLeafAccumulator(LeafAccumulator a) {
    if (accumulator == null || a == null) {
      return false;
    }
    accumulator.addLeafAccumulator(a);
    return true;
  }

  @Override
  public boolean equals(Object object) {
    // The cast runs before any check, so comparing with a non-State throws ClassCastException; two
    // states are equal when their names match.
    State aState = (State)object;

    if (aState == null) {
      return false;
    }

    // States compare by name only and hashCode is not overridden, so name-equal instances act as
    // different keys in the timeout map.
    if (name.equals(aState.name)) {
      return true;
    }

    return false;
  }

  /**
   * @return the accumulator associated with this state
   */
  public CompositeAccumulator getAccumulator() {
    return this.accumulator;
  }

  /**
   * @return the name of the state
   */
  public final String getName() {
    return this.name;
  }

  /**
   * @return the payload object associated with this state
   */
  public Payload getPayload() {
    return payload;
  }

  /**
   * @return true of this state is current, otherwise it returns false
   */
  public boolean isActive() {
    return active;
  }

  /**
   * This method is called when this state is entered.
   */
  public void onEnter() {}

  /**
   * This method is called when this state is exited.
   */
  public void onExit() {}

  /**
   * This method is called when the state timer times out
   */
  public void onTimeout() {}

  /**
   * Post an event to the state machine
   *
   * @param e The event to post
   * @return true if the event was successfully posted, otherwise false.
   */
  protected boolean postEvent(StateMachineEvent e) {
    if (stateMachine == null) {
      return false;
    }
    return stateMachine.postEvent(e);
  }

  /**
   * Post an event to the state machine after a delay
   *
   * @param e The event to post
   * @param millis The time to wait before posting the event
   * @return true if the event was successfully posted, otherwise false.
   */
  protected boolean postEvent(StateMachineEvent e, long millis) {
    if (stateMachine == null) {
      return false;
    }
    return stateMachine.postEvent(e, millis);
  }

  public void setAccumulator(CompositeAccumulator accumulator) {
    this.accumulator = accumulator;
  }

  public void setContext(StateContext context) {
    this.context = context;
  }

  public void setPayload(Payload payload) {
    this.payload = payload;
  }

  @Override
  public String toString() {
    return name;
  }
}
