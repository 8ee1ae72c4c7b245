package com.sollevel.demeter;

/**
 * Perceptron decisions carried by OMDemeterPerceptronEvent: START begins a new network snapshot,
 * MERGE adds to the current one, RESTART replaces it after the surroundings changed, STOP ends
 * it.
 */
public enum EventType
{
	START, MERGE, RESTART, STOP;
}
