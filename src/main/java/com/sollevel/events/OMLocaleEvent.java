package com.sollevel.events;

/**
 * The device locale has changed. It carries no data.
 */
public class OMLocaleEvent extends OMEvent
{
}
