/*
 * Pairs an event class with the transition it triggers, so the transition table can hold one entry
 * per event-and-state key and print each entry with its event.
 */
package com.sollevel.statemachine;

/**
 * A helper class that bundles the transition and the event class together
 */
final class TransitionEntry {
  final Class<? extends StateMachineEvent> eventClass;

  final Transition transition;

  public TransitionEntry(Class<? extends StateMachineEvent> eventClass, Transition transition) {
    this.eventClass = eventClass;
    this.transition = transition;
  }

  public Transition getTransition() {
    return transition;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // Prints the fully qualified event class name, then the transition's own text.
    sb.append("Evt: ").append(eventClass.getName()).append(" ").append(transition.toString());
    return sb.toString();
  }
}
