package com.sollevel.events;

/**
 * The device is shutting down. It carries no data.
 */
public class OMShutdownEvent extends OMEvent
{
}
