package com.sollevel.statemachine;

/**
 * The base class for all context objects an event carries into the state it leads to.
 */
public abstract class StateContext {}
