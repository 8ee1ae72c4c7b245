package com.sollevel.events;

/**
 * The active SmartConnect preference profile has changed. It carries no data.
 */
public class OMPreferenceProfileChangeEvent extends OMEvent
{
}
