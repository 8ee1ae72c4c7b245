package com.sollevel.events;

/**
 * An authentication check has been done; SQM records it. It carries no data.
 */
public class OMAuthCheckedEvent extends OMEvent
{
}
