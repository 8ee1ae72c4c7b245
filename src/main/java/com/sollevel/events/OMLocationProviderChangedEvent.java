package com.sollevel.events;

/**
 * The enabled location providers have changed. It carries no data.
 */
public class OMLocationProviderChangedEvent extends OMEvent
{
}
