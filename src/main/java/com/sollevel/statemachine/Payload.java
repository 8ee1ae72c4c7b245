package com.sollevel.statemachine;

/**
 * The base class for all payload objects.
 */
public abstract class Payload {}
