/*
 * Immutable pair of source and target states. Neither state is checked, so either may be null, in
 * which case it prints as null.
 */
package com.sollevel.statemachine;

/**
 * A transition from one state to another, the value side of a transition table entry.
 */
final class Transition {
  private final State fromState;

  private final State toState;

  public Transition(State from, State to) {
    this.fromState = from;
    this.toState = to;
  }

  public State getFromState() {
    return fromState;
  }

  public State getToState() {
    return toState;
  }

  @Override
  public String toString() {
    // Prints the state names, e.g. "Idle => Connecting", as State.toString returns the name.
    return String.format("%s => %s", fromState, toState);
  }
}
