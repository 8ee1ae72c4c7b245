/*
 * Immutable pairing of a state with its timeout in seconds, stored exactly as given with no range
 * check.
 */
package com.sollevel.statemachine;

/**
 * The timeout, in seconds, configured for one state.
 */
final class StateTimeout {
  private final int timeout;

  private final State state;

  public StateTimeout(int seconds, State state) {
    this.timeout = seconds;
    this.state = state;
  }

  public State getState() {
    return state;
  }

  public int getTimeout() {
    return timeout;
  }
}
