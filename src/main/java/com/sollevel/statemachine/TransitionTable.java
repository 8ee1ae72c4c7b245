package com.sollevel.statemachine;

import com.sollevel.l.logging.ConnectionLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for looking up the next transition based on the given state and an event
 */
final class TransitionTable {
  /**
   * Keys are "<event class name>.<state name>", for example "a.b.Evt.Idle"; state names containing
   * a dot could collide.
   */
  final String keyFormat = "%s.%s";

  private final String logTag = "OM.TransitionTable";

  protected HashMap<String, TransitionEntry> transitions;

  protected List<Class<? extends StateMachineEvent>> eventClasses;

  public TransitionTable() {
    transitions = new HashMap<String, TransitionEntry>();
    eventClasses = new ArrayList<Class<? extends StateMachineEvent>>();
  }

  /**
   * Looks up the transition for the event in the given state, falling back to AnyState
   *
   * @param currentState the current state
   * @param event the received event
   * @return the matching transition, or null if there is none
   */
  private Transition findTransition(State currentState, StateMachineEvent event) {
    TransitionEntry entry;
    // String.format uses State.toString, which returns the state name.
    String key = String.format(keyFormat, event.getClass().getName(), currentState);

    entry = transitions.get(key);

    if (entry == null) {
      // Fallback key uses the literal "AnyState", matching the name AnyState passes to its
      // constructor.
      key = String.format(keyFormat, event.getClass().getName(), AnyState.class.getSimpleName());

      entry = transitions.get(key);
    }

    if (entry != null) {
      return entry.getTransition();
    }
    return null;
  }

  /**
   * Add a new entry in the transition table
   * 
   * @param transition
   *          - Transition object containing fromState and toState
   * @param eventClass
   *          - Event Class
   */
  public void addTransitionForEvent(Transition transition, Class<? extends StateMachineEvent> eventClass) {
    String key = String.format(keyFormat, eventClass.getName(), transition.getFromState());

    // First transition for an event and from-state pair wins; a later duplicate is logged and
    // dropped.
    if (transitions.containsKey(key)) {
      ConnectionLogger.e(logTag, String.format("ignoring duplicate transition: key %s exists already", key));
      return;
    }

    TransitionEntry entry = new TransitionEntry(eventClass, transition);

    transitions.put(key, entry);

    if (!eventClasses.contains(eventClass)) {
      eventClasses.add(eventClass);
    }
  }

  /**
   * Returns the next transition for current state and event
   * 
   * @param currentState
   *          - current state
   * @param event
   *          - the received event
   * @return - the transition (if no transition is present returns null)
   */
  public Transition getNextTransition(State currentState, StateMachineEvent event) {
    // An empty table yields null without logging.
    if (transitions.isEmpty()) {
      return null;
    }

    Transition trans = findTransition(currentState, event);

    if (trans == null) {
      ConnectionLogger.i(logTag, String.format("no transition from current state: %s for event %s", currentState
          .getName(), event.getName()));
    }

    return trans;
  }

  /**
   * We will have events from other state machines that we should not be paying attention to. For any
   * event that we put within the transition table, should evaluate to true otherwise false.
   * 
   * @param event the received event
   * @return true if and only if the event is part of the transition table otherwise false
   */
  public boolean isMyEvent(StateMachineEvent event) {
    // Exact class match only; subclasses of a registered event class are not counted as this
    // machine's events.
    if (eventClasses.contains(event.getClass())) {
      return true;
    }

    return false;
  }

  /*
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    TransitionEntry entry;
    StringBuffer sb = new StringBuffer();

    // HashMap order, so the dump lists transitions in no fixed order.
    Iterator stateIterator = transitions.keySet().iterator();

    while (stateIterator.hasNext()) {
      String state = (String)stateIterator.next();

      entry = transitions.get(state);
      sb.append((entry != null) ? entry.toString() : "\n MISSING EVENT-TRANSITION PAIR");
      sb.append("\n");
    }

    return sb.toString();
  }
}
