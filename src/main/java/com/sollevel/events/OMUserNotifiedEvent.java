package com.sollevel.events;

/**
 * The user has responded to a connection notification. It carries no data.
 */
public class OMUserNotifiedEvent extends OMEvent
{
}
