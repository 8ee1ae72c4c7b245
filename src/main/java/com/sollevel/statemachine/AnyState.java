package com.sollevel.statemachine;

/**
 * AnyState class. Helps by defining the lowest precedence in the transition
 * table.
 */
public final class AnyState extends State {

  /**
   * Class Constructor
   *
   * @param stateMachine The state machine to which this state belongs
   */
  public AnyState(StateMachine stateMachine) {
    // The transition table falls back to the key built from this name, so a transition from an
    // AnyState fires for the event in any state lacking its own entry.
    super("AnyState", stateMachine);
  }

  @Override
  public void onEnter() {}

  @Override
  public void onExit() {}
}
